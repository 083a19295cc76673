package palio.pelements;

import java.io.Serializable;

/**
 * A MIME type of the instance (a row of P_MIME_TYPES): its name and its value, such as
 * "text/html", sent as the content type of pages and media.
 */
public final class PMimeType implements Serializable, PElement
{
	private static final long serialVersionUID = 5204512371859612364L;

	private final Long ID;
	private final String name;
	private final String value;

	public PMimeType(Long ID, String name, String value)
	{
		this.ID = ID;
		this.name = name;
		this.value = value;
	}

	public final Long getID()
	{
		return ID;
	}

	public final String getName()
	{
		return name;
	}

	/**
	 * @return the MIME type, such as "image/png"
	 */
	public final String getValue()
	{
		return value;
	}
}
