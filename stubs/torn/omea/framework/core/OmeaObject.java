/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * State of one object: its id, the values of its slots and whether it exists. An object read from
 * a context is a copy; changes made to it reach the context only through a transaction
 * (updateObjects). wasPermanent tells whether the object existed when it was read or built,
 * isPermanent whether it is to exist after the update: an object built new and made permanent is
 * created, one read and made not permanent is deleted.
 */
public class OmeaObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final OmeaObjectId id;
	private final boolean wasPermanent;
	private boolean permanent;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, OmeaObjectId> references = new HashMap<String, OmeaObjectId>();

	public OmeaObject(OmeaObjectId id, boolean permanent) {
		this.id = id;
		this.wasPermanent = permanent;
		this.permanent = permanent;
	}

	public OmeaObjectId getId() {
		return id;
	}

	public OmeaPool getPool() {
		return id.getPool();
	}

	public Object getAttribute(String slot) {
		return attributes.get(slot);
	}

	public void setAttribute(String slot, Object value) {
		if (!getPool().isAttribute(slot)) throw new IllegalArgumentException("No attribute " + slot + " in pool " + getPool().getId());
		attributes.put(slot, value);
	}

	public OmeaObjectId getReference(String slot) {
		return references.get(slot);
	}

	public void setReference(String slot, OmeaObjectId target) {
		if (!getPool().isReference(slot)) throw new IllegalArgumentException("No reference " + slot + " in pool " + getPool().getId());
		references.put(slot, target);
	}

	public boolean isPermanent() {
		return permanent;
	}

	/**
	 * Makes the object one to exist (true) or to be deleted (false) at the next update.
	 */
	public void setPermanent(boolean permanent) {
		this.permanent = permanent;
	}

	public boolean wasPermanent() {
		return wasPermanent;
	}

	public String toString() {
		return id + (permanent ? "" : " (not permanent)") + " " + attributes + " " + references;
	}
}
