/*
 * Holds one organisational region record together with the connector that stores it. A null
 * connectorName means the instance's default users org connector. One constructor wraps a loaded
 * row, and the other creates the region through the chosen connector and registers it in the
 * instance cache under its id, name and connector name. Regions are indexed by name.
 */
package palio.pelements;

import java.io.Serializable;

import palio.Instance;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;

public final class PRegion implements Serializable, PIndexedElement
{
	private static final long serialVersionUID = 7067061350920662574L;

	private final Long ID;

	private Long parentID;
	private String name;
	private String displayName;
	private final Instance instance;
	private final String connectorName;
	private final Connector connector;

	public PRegion(Instance instance, Connector conn, Long ID, Long parentID, String name, String displayName)
	{
		this.instance = instance;
		this.ID = ID;
		this.parentID = parentID;
		this.name = name;
		this.displayName = displayName;
		connector = conn;
		// This is a reference comparison with the instance's default connector; only a different
		// connector has its name stored.
		if (conn != instance.getPusersOrgConnector())
			this.connectorName = conn.getName();
		else
			connectorName = null;
	}

	// new region
	public PRegion(Instance instance, Long parentID, String name, String displayName) throws PalioException
	{
		this(instance, parentID, name, displayName, null);
	}

	// new region
	public PRegion(Instance instance, Long parentID, String name, String displayName, String connectorName) throws PalioException
	{
		if (connectorName == null)
			connectorName = Instance.getCurrent().getUserMap();
		if (connectorName != null)
			connector = instance.getOrgConnector(connectorName);
		else
			connector = instance.getPusersOrgConnector();
		this.connectorName = connectorName;
		this.instance = instance;
		this.parentID = parentID;
		this.name = name;
		this.displayName = displayName;
		PalioConnectable conn = connector.getAsPalioConnector();
		// The free id is taken from the same connector that then creates the region, so the id and
		// the row come from one store.
		ID = conn.getFreeRegionID();
		conn.createRegion(ID, name, displayName, parentID);
		instance.addToCache(this, ID, name, connectorName);
	}

	public final Long getID()
	{
		return ID;
	}

	public final Long getParentID()
	{
		return parentID;
	}

	public final String getName()
	{
		return name;
	}

	public final String getDisplayName()
	{
		return displayName;
	}

	public String getConnectorName()
	{
		return connectorName;
	}

	public Connector getConnector()
	{
		return connector;
	}

	public String getIndexedValue()
	{
		return name;
	}
}
