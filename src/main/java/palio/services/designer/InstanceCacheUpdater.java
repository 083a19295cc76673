/*
 * Invalidates an Instance's cached elements after a transaction commits, using the ids the notice
 * lists as changed, deleted or created. transactionCommited first forwards the notice to the
 * cluster when one is configured and then applies it locally through performUpdate. performUpdate
 * first collects the affected Long keys per kind of element and clears the by-code cache and the
 * general cache for them. It then clears the whole privileges-to-roles hierarchy when roles or
 * privileges were touched.
 */
package palio.services.designer;

import java.util.Set;
import java.util.TreeSet;

import palio.Instance;
import palio.cluster.Cluster;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Updates caches of the instance when transactions are committed.
 */
public class InstanceCacheUpdater implements ContextListener {
	private final Instance instance;

	public InstanceCacheUpdater(Instance instance) {
		this.instance = instance;
	}
	
	/**
	 * Sends the changes to the cluster (if any) and clears the cached
	 * elements matching the changed objects.
	 */
	public void transactionCommited(TransactionNotice notice) {
    	Cluster cluster = instance.getCluster();
		if (cluster != null) cluster.sendDesignerChanges(notice);
    	performUpdate(instance, notice);
	}
	
    /**
     * Public and static, so a notice can be applied to any Instance without a listener object.
     */
    public static void performUpdate(Instance instance, TransactionNotice notice) {
        updateGeneralAndCodeCaches(instance, notice);
    	updatePrivsToRolesHierarchy(instance, notice);
    }

	/**
	 * A changed role, or a created or deleted role or priv, clears the whole hierarchy; a changed
	 * priv alone does not. The first match returns at once, since one full clear covers every
	 * later id.
	 */
	private static void updatePrivsToRolesHierarchy(Instance instance, TransactionNotice notice) {
		for (OmeaObjectId id : notice.getChangedObjects()) {
    		String poolId = id.getPool().getId();
    		if (poolId.equals("roles")) {
	    		instance.clearPrivsToRolesHierarchyAll();
	    		return;
    		}
    	}
    	for (OmeaObjectId id : notice.getCreatedObjects()) {
    		String poolId = id.getPool().getId();
    		if (poolId.equals("roles") ||
    			poolId.equals("privs")    
    		) {
	    		instance.clearPrivsToRolesHierarchyAll();
	    		return;
    		} 
    	}
    	for (OmeaObjectId id : notice.getDeletedObjects()) {
    		String poolId = id.getPool().getId();
    		if (poolId.equals("roles") ||
    			poolId.equals("privs")    
    		) {
	    		instance.clearPrivsToRolesHierarchyAll();
	    		return;
    		}
    	}
	}
	
	@SuppressWarnings({ "cast", "unchecked" })
	private static void updateGeneralAndCodeCaches(Instance instance, TransactionNotice notice) {
		// update general cache
		Set<Long> types = null;
		Set<Long> pages = null;
		Set<Long> objects = null;
		Set<Long> media = null;
		Set<Long> mimeTypes = null;
		Set<Long> privs = null;
		Set<Long> roles = null;
    	for (OmeaObjectId id : notice.getChangedObjects()) {
    		String poolId = id.getPool().getId();
    		if (poolId.equals("types")) {
				(types != null ? types : (types = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("pages")) {
				(pages != null ? pages : (pages = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("pages privs")) {
				(pages != null ? pages : (pages = new TreeSet<Long>())).add(
						((Long) ((SimplePool.Id)((PairPool.Id) id).getLeft()).getKey())
				);
    		} else if (poolId.equals("objects") || poolId.equals("object tags")) {
				(objects != null ? objects : (objects = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("mime types")) {
				(mimeTypes != null ? mimeTypes : (mimeTypes = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("media") || poolId.equals("media contents")) {
				(media != null ? media : (media = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("privs")) {
    			(privs != null ? privs : (privs = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("roles")) {
    			(roles != null ? roles : (roles = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("privs roles")) {
    			(roles != null ? roles : (roles = new TreeSet<Long>())).add(
						((Long) ((SimplePool.Id)((PairPool.Id) id).getRight()).getKey())
				);
    		}
    	}
    	// Deleted ids follow the same mapping as changed ids.
    	for (OmeaObjectId id : notice.getDeletedObjects()) {
    		String poolId = id.getPool().getId();
    		if (poolId.equals("types")) {
				(types != null ? types : (types = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("pages")) {
				(pages != null ? pages : (pages = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("pages privs")) {
				(pages != null ? pages : (pages = new TreeSet<Long>())).add(
						((Long) ((SimplePool.Id)((PairPool.Id) id).getLeft()).getKey())
				);
    		} else if (poolId.equals("objects") || poolId.equals("object tags")) {
				(objects != null ? objects : (objects = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("mime types")) {
				(mimeTypes != null ? mimeTypes : (mimeTypes = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("media") || poolId.equals("media contents")) {
				(media != null ? media : (media = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("privs")) {
    			(privs != null ? privs : (privs = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("roles")) {
    			(roles != null ? roles : (roles = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		} else if (poolId.equals("privs roles")) {
    			(roles != null ? roles : (roles = new TreeSet<Long>())).add(
						((Long) ((SimplePool.Id)((PairPool.Id) id).getRight()).getKey())
				);
    		}
    	}
    	// Among created ids, only the link pools and objects or object tags add keys; a newly
    	// created type, page, media item, mime type, priv or role adds nothing here.
    	for (OmeaObjectId id : notice.getCreatedObjects()) {
    		String poolId = id.getPool().getId();
    		if (poolId.equals("pages privs")) {
				(pages != null ? pages : (pages = new TreeSet<Long>())).add(
						((Long) ((SimplePool.Id)((PairPool.Id) id).getLeft()).getKey())
				);
    		} else if (poolId.equals("privs roles")) {
    			(roles != null ? roles : (roles = new TreeSet<Long>())).add(
						((Long) ((SimplePool.Id)((PairPool.Id) id).getRight()).getKey())
				);
    		} else if (poolId.equals("objects") || poolId.equals("object tags")) {
				(objects != null ? objects : (objects = new TreeSet<Long>())).add(((Long) ((SimplePool.Id) id).getKey()));
    		}
    	}
    	
    	// The by-code cache is cleared only for objects, types, media and pages.
    	if (objects != null) instance.getElementByCodeCache().clearCache(Instance.OBJECT, objects);
    	if (types != null) instance.getElementByCodeCache().clearCache(Instance.TREE_TYPE, types);
    	if (media != null) instance.getElementByCodeCache().clearCache(Instance.MEDIA, media);
    	if (pages != null) instance.getElementByCodeCache().clearCache(Instance.PAGE, pages);

    	// Mime types, privs and roles are cleared only from the general cache.
    	if (types != null) instance.clear(Instance.TREE_TYPE, types);
    	if (pages != null) instance.clear(Instance.PAGE, pages);
    	if (objects != null) instance.clear(Instance.OBJECT, objects);
    	if (media != null) instance.clear(Instance.MEDIA, media);
    	if (mimeTypes != null) instance.clear(Instance.MIME_TYPE, mimeTypes);
    	if (privs != null) instance.clear(Instance.PRIV, privs);
    	if (roles != null) instance.clear(Instance.ROLE, roles);
	}

	public void contextOpened() {/* do nothing */}
	public void contextClosed() {/* do nothing */}
}
