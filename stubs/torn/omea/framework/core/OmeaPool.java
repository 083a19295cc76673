/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.framework.core;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A kind of objects of a metadata: its id and its slots. A slot is either an attribute (a value
 * of a given class) or a reference (the id of an object of another pool). A pool travels through
 * streams by name and resolves to the pool of the same metadata in the reading JVM.
 */
public abstract class OmeaPool implements Serializable {
	private static final long serialVersionUID = 1L;

	private final transient OmeaMetaData metaData;
	private final transient String id;
	private final transient Map<String, Slot> slots = new LinkedHashMap<String, Slot>();

	protected OmeaPool(OmeaMetaData metaData, String id) {
		this.metaData = metaData;
		this.id = id;
		metaData.addPool(this);
	}

	public String getId() {
		return id;
	}

	public OmeaMetaData getMetaData() {
		return metaData;
	}

	/**
	 * Defines an attribute slot.
	 */
	public OmeaPool addAttribute(String slot, Class type) {
		return addAttribute(slot, type, false, null);
	}

	/**
	 * Defines an attribute slot. A readonly slot is kept by the server and not written from
	 * objects; the default value is given to new objects signed by the pool's factory.
	 */
	public synchronized OmeaPool addAttribute(String slot, Class type, boolean readonly, Object defaultValue) {
		slots.put(slot, new Slot(type, null, readonly, defaultValue));
		return this;
	}

	/**
	 * Defines a reference slot to objects of the target pool.
	 */
	public synchronized OmeaPool addReference(String slot, OmeaPool target) {
		slots.put(slot, new Slot(null, target, false, null));
		return this;
	}

	public synchronized boolean isAttribute(String slot) {
		Slot s = slots.get(slot);
		return s != null && s.target == null;
	}

	public synchronized boolean isReference(String slot) {
		Slot s = slots.get(slot);
		return s != null && s.target != null;
	}

	public synchronized boolean isSlotReadonly(String slot) {
		Slot s = slots.get(slot);
		return s != null && s.readonly;
	}

	/**
	 * Class of the attribute's values, null for a slot that is no attribute.
	 */
	public synchronized Class getAttributeClass(String slot) {
		Slot s = slots.get(slot);
		return s == null ? null : s.type;
	}

	/**
	 * Pool the reference points to, null for a slot that is no reference.
	 */
	public synchronized OmeaPool getReferencedPool(String slot) {
		Slot s = slots.get(slot);
		return s == null ? null : s.target;
	}

	public synchronized Object getDefaultValue(String slot) {
		Slot s = slots.get(slot);
		return s == null ? null : s.defaultValue;
	}

	/**
	 * The slot names in the order of their definition.
	 */
	public synchronized Collection<String> getSlotCollection() {
		return Collections.unmodifiableList(new ArrayList<String>(slots.keySet()));
	}

	/**
	 * The factory making the objects of this pool.
	 */
	public abstract OmeaObjectFactory getFactory();

	public String toString() {
		return id;
	}

	protected Object writeReplace() throws ObjectStreamException {
		return new Reference(metaData.getName(), metaData.getClass().getName(), id);
	}

	private static final class Slot {
		final Class type;
		final OmeaPool target;
		final boolean readonly;
		final Object defaultValue;

		Slot(Class type, OmeaPool target, boolean readonly, Object defaultValue) {
			this.type = type;
			this.target = target;
			this.readonly = readonly;
			this.defaultValue = defaultValue;
		}
	}

	/**
	 * Stream form of a pool: the names of its metadata and its id.
	 */
	private static final class Reference implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String metaData;
		private final String metaDataClass;
		private final String pool;

		Reference(String metaData, String metaDataClass, String pool) {
			this.metaData = metaData;
			this.metaDataClass = metaDataClass;
			this.pool = pool;
		}

		private Object readResolve() throws ObjectStreamException {
			OmeaMetaData resolved = OmeaMetaData.forName(metaData, metaDataClass);
			OmeaPool result = resolved == null ? null : resolved.getPool(pool);
			if (result == null) throw new InvalidObjectException("Unknown pool " + pool + " of " + metaData);
			return result;
		}
	}
}
