package palio.pelements;

import java.io.Serializable;

import palio.Instance;

/**
 * A catalogue of the instance's tree (a row of P_TREE_TYPES): pages, objects, media and
 * privileges are grouped in these catalogues. The instance is not serialized; a copy received
 * from a remote connector is bound again with setInstance.
 */
public final class PTreeType implements Serializable, PElement
{
	private static final long serialVersionUID = -2305913412883071146L;

	private transient Instance instance;
	private final Long ID;
	private final Long parentID;
	private final String name;
	private final String code;

	public PTreeType(Instance instance, Long ID, Long parentID, String name, String code)
	{
		this.instance = instance;
		this.ID = ID;
		this.parentID = parentID;
		this.name = name;
		this.code = code;
	}

	public final Long getID()
	{
		return ID;
	}

	/**
	 * @return ID of the parent catalogue, or null for a root catalogue
	 */
	public final Long getParentID()
	{
		return parentID;
	}

	public final String getName()
	{
		return name;
	}

	public final String getCode()
	{
		return code;
	}

	public void setInstance(Instance instance)
	{
		this.instance = instance;
	}
}
