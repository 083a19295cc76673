/*
 * Holds one page record: the ids of its header and body objects, response flags, visit statistics
 * and the set of privilege ids that grant access. The writeHeader and writeBody methods fetch the
 * PObject for each id from the instance and run it as a page root through execute. The execute
 * method either turns failures into written error output or lets them propagate, depending on the
 * instance setting. The canAccess method checks a session against accessPrivs, and
 * notifyObjectChanged resets the static-caching fields under pageLock when a relevant object
 * changes. Serialization is written by hand, and the lock and instance are set up again after
 * reading.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.MethodCaller;

public final class PPage implements Serializable, PElement
{
	private static final long serialVersionUID = -4991702791493737528L;

	private Instance instance;
	private Long ID;
	private Long typeID;
	private Long mimeTypeID;
	private Long headerID;
	private Long bodyID;
	private long visitedCount;
	private Date created;
	private Date lastUpdated;
	private Date lastVisited;
	private String name;
	private String code;
	private boolean isProtected;
	private boolean reqUniqueID;
	private boolean notBinary;
	private boolean noChecksum;
	/**
	 * Sorted privilege ids; an empty set means any logged-in user may access the page.
	 */
	private Set<Long> accessPrivs;
	private boolean langCategoryCode;

	// Statics caching
	private ReentrantReadWriteLock pageLock = new ReentrantReadWriteLock();
	private Boolean isStatic = false;
	private String cachedBody;
	private Collection<Long> dependentObjects;
	private String eTag;

	/**
	 * A null visitedCount starts at 0, isBinary is stored inverted as notBinary, and each row of
	 * privsFromSQL contributes its first column as a privilege id. Duplicate ids collapse in the
	 * TreeSet.
	 */
	public PPage(Instance instance, Long ID, Long typeID, Long mimeTypeID, Long headerID, Long bodyID, Date created,
			Date lastUpdated, Date lastVisited, Long visitedCount, String name, String code,
			boolean isProtected, boolean reqUniqueID, boolean isBinary, boolean noChecksum, boolean langCategoryCode,
			LinkedList privsFromSQL) throws PalioException
	{
		accessPrivs = new TreeSet<Long>();
		this.instance = instance;
		this.ID = ID;
		this.typeID = typeID;
		this.headerID = headerID;
		this.bodyID = bodyID;
		this.created = created;
		this.lastUpdated = lastUpdated;
		this.lastVisited = lastVisited;
		this.visitedCount = visitedCount != null ? visitedCount : 0;
		this.name = name;
		this.code = code;
		this.mimeTypeID = mimeTypeID;
		this.isProtected = isProtected;
		this.reqUniqueID = reqUniqueID;
		this.notBinary = !isBinary;
		this.noChecksum = noChecksum;
		this.langCategoryCode = langCategoryCode;
		{
			Iterator i = privsFromSQL.iterator();
			Object[] row;
			while (i.hasNext())
			{
				row = (Object[]) i.next();
				accessPrivs.add((Long) row[0]);
			}
		}
	}

	public final Long getID()
	{
		return ID;
	}

	public final Long getHeaderID()
	{
		return headerID;
	}

	public final Long getBodyID()
	{
		return bodyID;
	}

	public final String getName()
	{
		return name;
	}

	public final String getCode()
	{
		return code;
	}

	public final Long getMimeTypeID()
	{
		return mimeTypeID;
	}

	public final Date getCreated()
	{
		return created;
	}

	public final Date getLastUpdated()
	{
		return lastUpdated;
	}

	public final Date getLastVisited()
	{
		return lastVisited;
	}

	public final Long getVisitedCount()
	{
		return visitedCount;
	}

	public boolean isLangCategoryCode()
	{
		return langCategoryCode;
	}

	public final String getMimeType() throws PalioException
	{
		return mimeTypeID != null ? instance.getMimeType(mimeTypeID).getValue() : null;
	}

	public final boolean isNotBinary()
	{
		return notBinary;
	}

	public final boolean isProtected()
	{
		return isProtected;
	}

	public final boolean reqUniqueID()
	{
		return reqUniqueID;
	}

	public final boolean noChecksum()
	{
		return noChecksum;
	}

	/**
	 * Shared instances skip statistics. Otherwise the count and time are updated in memory first,
	 * and then both are persisted for this page id.
	 */
	private void visiting() throws PalioException
	{
		if (instance.isShared())
			return;
		visitedCount++;
		lastVisited = new Date();
		instance.getPalioConnector().visitingPage(ID, visitedCount, lastVisited);
	}

	public final void writeHeader() throws PalioException
	{
		if (headerID != null)
			execute(Instance.getCurrent(), instance.getObject(headerID));
	}

	/**
	 * Visits are counted only when a body exists and page statistics are enabled; writeHeader
	 * never counts them.
	 */
	public final void writeBody() throws PalioException
	{
		if (bodyID != null)
		{
			if (instance.isPageStatistic())
				visiting();
			Current current = Instance.getCurrent();
			execute(current, instance.getObject(bodyID));
		}
	}

	/**
	 * With restricted exceptions, try handling is enabled on MethodCaller for the run and always
	 * disabled again afterwards. Any throwable is caught and written as the last error instead of
	 * being rethrown.
	 */
	private void execute(Current current, PObject obj) throws PalioException
	{
		if (instance.getRestrictExceptions())
		{
			MethodCaller.enableTryHandling();
			try
			{
				current.fireExecutionStarted();
				obj.executeAsRoot(current.getParams());
			}
			catch (Throwable t)
			{
				Throwable ex = current.getLastException();
				// An exception already recorded during the run takes precedence over the one that
				// escaped.
				if (ex == null)
					current.setLastException(t);
				current.writeLastError();
			}
			finally
			{
				MethodCaller.disableTryHandling();
			}
		}
		else
		{
			current.fireExecutionStarted();
			obj.executeAsRoot(current.getParams());
		}
	}

	public final void addAccessPriv(Long id)
	{
		accessPrivs.add(id);
	}

	public final void delAccessPriv(Long id)
	{
		accessPrivs.remove(id);
	}

	/**
	 * A missing session or user is always denied. When the instance stores regions in sessions and
	 * the session has a region, each privilege is checked within that region; otherwise the check
	 * ignores regions. For example, with privileges {5, 7}, a user holding only 7 passes.
	 */
	public final boolean canAccess(PSession ses) throws PalioException
	{
		if (ses == null || ses.getUser() == null)
			return false;
		if (accessPrivs.size() == 0)
			return true;
		Long regionID = ses.getRegionID();
		if (instance.isSessionStoreRegion() && regionID != null)
		{
			Iterator i = accessPrivs.iterator();
			while (i.hasNext())
			{
				if (ses.hasPriv((Long) i.next(), regionID))
					return true;
			}
		}
		else
		{
			Iterator i = accessPrivs.iterator();
			while (i.hasNext())
			{
				if (ses.hasPriv((Long) i.next()))
					return true;
			}
		}
		return false;
	}

	/**
	 * A null objectID invalidates the cache unconditionally; otherwise it only invalidates when
	 * the body or a recorded dependent object changed.
	 */
	public void notifyObjectChanged(Long objectID)
	{
		pageLock.readLock().lock();
		try
		{
			if (objectID == null || objectID.equals(bodyID) || dependentObjects != null && dependentObjects.contains(
					objectID))
			{
				// ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read
				// lock is released first. It is taken again afterwards so that the outer finally's
				// unlock stays balanced.
				pageLock.readLock().unlock();
				pageLock.writeLock().lock();
				try
				{
					isStatic = null;
					cachedBody = null;
					dependentObjects = null;
				}
				finally
				{
					pageLock.writeLock().unlock();
					pageLock.readLock().lock();
				}
			}
		}
		finally
		{
			pageLock.readLock().unlock();
		}
	}

	/**
	 * Returns the body's update date only when the body object is of type STATIC; otherwise it
	 * returns null, as it also does when there is no body.
	 */
	public Date getLastBodyUpdated() throws PalioException
	{
		if(null == bodyID)
			return null;
		PObject bodyObject = instance.getObject(bodyID);
		return bodyObject.getType() == PObject.Type.STATIC ? bodyObject.getLastUpdated() : null;
	}

	private void writeObject(ObjectOutputStream stream)
			throws IOException
	{
		// The order must match readObject. instance is not in the stream.
		stream.writeObject(ID);
		stream.writeObject(typeID);
		stream.writeObject(mimeTypeID);
		stream.writeObject(headerID);
		stream.writeObject(bodyID);
		stream.writeObject(created);
		stream.writeObject(lastUpdated);
		stream.writeObject(lastVisited);
		stream.writeObject(visitedCount);
		stream.writeObject(name);
		stream.writeObject(code);
		stream.writeBoolean(isProtected);
		stream.writeBoolean(reqUniqueID);
		stream.writeBoolean(notBinary);
		stream.writeBoolean(langCategoryCode);
		stream.writeBoolean(noChecksum);
		stream.writeObject(accessPrivs);
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException
	{
		ID = (Long) stream.readObject();
		typeID = (Long) stream.readObject();
		mimeTypeID = (Long) stream.readObject();
		headerID = (Long) stream.readObject();
		bodyID = (Long) stream.readObject();
		created = (Date) stream.readObject();
		lastUpdated = (Date) stream.readObject();
		lastVisited = (Date) stream.readObject();
		// The Long written from the primitive visitedCount is unboxed here. A stream written in a
		// different order would throw ClassCastException on these casts.
		visitedCount = (Long) stream.readObject();
		name = (String) stream.readObject();
		code = (String) stream.readObject();
		isProtected = stream.readBoolean();
		reqUniqueID = stream.readBoolean();
		notBinary = stream.readBoolean();
		langCategoryCode = stream.readBoolean();
		noChecksum = stream.readBoolean();
		accessPrivs = (Set) stream.readObject();
		// The lock is created again because writeObject leaves it out of the stream.
		pageLock = new ReentrantReadWriteLock();
	}

	public void setInstance(Instance instance)
	{
		this.instance = instance;
	}

	public String getETag()
	{
		return eTag;
	}

	public Long getTypeID()
	{
		return typeID;
	}
}
