/*
 * Holds one privilege record, indexed by its code. One constructor wraps an existing row, and the
 * other allocates a free id from the instance's connector, writes the new row and adds the object
 * to the instance cache under its id and name.
 */
package palio.pelements;

import java.io.Serializable;

import palio.Instance;
import palio.PalioException;
import palio.connectors.PalioConnectable;

public final class PPriv implements Serializable, PIndexedElement
{
	private static final long serialVersionUID = 9123193167925689273L;

	private final Long ID;
	private final Long typeID;
	private String name;
	private String code;
	private String description;

	public PPriv(Long ID, Long typeID, String name, String code, String description)
	{
		this.ID = ID;
		this.typeID = typeID;
		this.name = name;
		this.code = code;
		this.description = description;
	}

	// new priv
	public PPriv(Instance instance, Long typeID, String name, String code, String description) throws PalioException
	{
		PalioConnectable server = instance.getPalioConnector();
		ID = server.getFreePrivID();
		this.typeID = typeID;
		this.name = name;
		this.code = code;
		this.description = description;
		server.createPriv(ID, typeID, name, code, description);
		instance.addToCache(this, ID, name);
	}

	public final Long getID()
	{
		return ID;
	}

	public final Long getTypeID()
	{
		return typeID;
	}

	public final String getName()
	{
		return name;
	}

	public final String getCode()
	{
		return code;
	}

	public final String getDescription()
	{
		return description;
	}

	/**
	 * Pages and sessions index privileges by code rather than by name.
	 */
	public String getIndexedValue()
	{
		return code;
	}
}
