/*
 * A SQL connector context for the designer database that, after each transaction, writes one
 * DS_HISTORY row for each created, deleted and updated non-admin object. Each row carries the
 * object's code, parent id, properties text and content bytes, and is tagged with the current
 * designer user and that user's open patch. createRevision groups the newest history row of each
 * given object under a new DS_REVISIONS row and then notifies the version control service. That
 * service is created and registered as a context listener in the constructor. getHistory,
 * getArchive and getArchiveState read the rows back, turning the parent id into a types id, the
 * properties text into Properties and the content of "objects" entries into a UTF-8 string.
 */
package palio.services;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLTransaction;
import palio.designer.portal.versionControl.VersionControlServicePerInstance;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.services.portal.exporting.PortalExportUtils;
import palio.services.users.DesignerUser;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.ServerUtils;
import torn.omea.net.User;
import torn.omea.utils.JavaUtils;

public class PalioConnectorContext extends SQLConnectorContext {

  private final VersionControlServicePerInstance versionControl;
  /**
   * Designer metadata view connected to this context in the constructor.
   */
  private final ConnectableContext designerConnectable = new ConnectableContext(PalioMetaData.getInstance());

  private static final String REVISION_CREATE = "insert into DS_REVISIONS (ID, USER_ID, CREATE_DATE, DESCRIPTION) values (?, ?, ?, ?)";
  private static final String REVISION_ASSIGN = "update DS_HISTORY set REVISION_ID = ? where ID = ?";

  /**
   * The three inserts differ only in the operation_type letter C, U or D; performLog tells deletes
   * apart by comparing with SQL_LOG_OPERATION_DELETED.
   */
  private static final String SQL_LOG_OPERATION_CREATED = "insert into DS_HISTORY(id, object_pool, object_id, object_code, object_parent_id, operation_type, operation_date, user_id, patch_id, object_properties, object_content) values (?, ?, ?, ?, ?, 'C', ?, ?, ?, ?, ?)";
  private static final String SQL_LOG_OPERATION_UPDATED = "insert into DS_HISTORY(id, object_pool, object_id, object_code, object_parent_id, operation_type, operation_date, user_id, patch_id, object_properties, object_content) values (?, ?, ?, ?, ?, 'U', ?, ?, ?, ?, ?)";
  private static final String SQL_LOG_OPERATION_DELETED = "insert into DS_HISTORY(id, object_pool, object_id, object_code, object_parent_id, operation_type, operation_date, user_id, patch_id, object_properties, object_content) values (?, ?, ?, ?, ?, 'D', ?, ?, ?, ?, ?)";

  /**
   * Column 5 is the history row id that createRevision uses, and the last column flags whether
   * content was stored; rows without properties are left out.
   */
  private static final String GET_HISTORY = "select DSH.OPERATION_TYPE, DSH.OPERATION_DATE, DSU.LOGIN, DSR.ID, DSR.DESCRIPTION, DSH.ID, case when DSH.OBJECT_CONTENT is null then 'N' else 'Y' end from DS_HISTORY DSH join DS_USERS DSU on DSU.ID = DSH.USER_ID left outer join DS_REVISIONS DSR on DSR.ID = DSH.REVISION_ID where DSH.OBJECT_POOL = ? and DSH.OBJECT_ID = ? and DSH.OBJECT_PROPERTIES is not null";

  private static final String GET_ARCHIVE = "select DSH.OPERATION_TYPE, DSH.OPERATION_DATE, DSH.REVISION_ID, DSH.OBJECT_CODE, DSH.OBJECT_PARENT_ID, DSH.OBJECT_PROPERTIES, DSH.OBJECT_CONTENT from DS_HISTORY DSH where DSH.ID=?";

  /**
   * Picks, for one object, the entry with the latest operation date at or before the given
   * timestamp.
   */
  private static final String GET_ARCHIVE_STATE = "select DSH.OPERATION_TYPE, DSH.OPERATION_DATE, DSH.REVISION_ID, DSH.OBJECT_CODE, DSH.OBJECT_PARENT_ID, DSH.OBJECT_PROPERTIES, DSH.OBJECT_CONTENT from DS_HISTORY DSH join (select OBJECT_POOL, OBJECT_ID, max(OPERATION_DATE) as MAX_DATE from DS_HISTORY where OPERATION_DATE <= ? group by OBJECT_POOL, OBJECT_ID) DSH2 on DSH2.OBJECT_POOL = DSH.OBJECT_POOL and DSH2.OBJECT_ID = DSH.OBJECT_ID and DSH2.MAX_DATE = DSH.OPERATION_DATE where DSH.OBJECT_POOL = ? and DSH.OBJECT_ID = ? and DSH.OBJECT_PROPERTIES is not null";

  public PalioConnectorContext(SQLConnectorDatabase database) {
    super(database);
    designerConnectable.connect(this);
    versionControl = new VersionControlServicePerInstance(connector.getInstance(), this);
    addContextListener(versionControl);
  }

  public ConnectableContext getDesignerConnectable() {
    return designerConnectable;
  }

  public VersionControlServicePerInstance getVersionControlService() {
    return versionControl;
  }

  protected void postTransactionAction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted) throws PalioException {
    logOperations(created, changed, deleted);
  }

  public void logOperations(Set<OmeaObjectId> created, Set<OmeaObjectId> updated, Set<OmeaObjectId> deleted) throws PalioException {
    // Tag and media-content updates are first turned into updates of their owning object.
    updated = removePhantomTablesFromHistory(created, updated, deleted);
    // Nothing is logged when every set is null or holds only admin-pool ids.
    if (containsOnlyAdminObjects(created) && containsOnlyAdminObjects(updated) && containsOnlyAdminObjects(deleted)) {
      return;
    }

    User user = ServerUtils.getUser();
    // Only designer users are logged; for any other user the transaction leaves no history.
    if (user instanceof DesignerUser) {
      Long userId = ((DesignerUser)user).getId();
      Timestamp now = new Timestamp(System.currentTimeMillis());
      Object[] patch;

      patch = connector.readLine("select ID, END_DATE from DS_PATCHES where ID = (select CURRENT_PATCH_ID from DS_USERS where ID = " + userId + ")");

      Long patchId;
      // Without a current patch the rows get a null patch id; a patch that already has an END_DATE
      // rejects the whole transaction.
      if (patch == null) {
        patchId = null;
      } else {
        if (patch[1] != null) {
          throw new PalioException("Cannot perform transaction: Patch process, that you had selected, have been completed");
        }
        patchId = (Long)patch[0];
      }

      // All rows of one transaction share the same timestamp, user and patch.
      performLogs(created, SQL_LOG_OPERATION_CREATED, now, userId, patchId);
      performLogs(deleted, SQL_LOG_OPERATION_DELETED, now, userId, patchId);
      performLogs(updated, SQL_LOG_OPERATION_UPDATED, now, userId, patchId);
    }
  }

  /**
   * Replaces each updated "media contents" or "object tags" id with the matching media or objects
   * id, unless that id is already among the created, updated or deleted ids. For example, updated
   * = {object tags#7} gives {objects#7}, but if objects#7 is also in created the tag update is
   * simply dropped. The copy is made lazily, so the caller's set is left untouched and is returned
   * as is when nothing is rewritten.
   */
  private Set<OmeaObjectId> removePhantomTablesFromHistory(Set<OmeaObjectId> created, Set<OmeaObjectId> updated, Set<OmeaObjectId> deleted) {
    if (updated != null) {
      Set<OmeaObjectId> copyOfUpdated = null;
      for (OmeaObjectId updateId : updated) {
        OmeaObjectId correlatedId;
        if (updateId.getPool().getId().equals("media contents")) {
          correlatedId = PalioMetaData.media().getObjectId(((SimplePool.Id)updateId).getKey());
        } else if (updateId.getPool().getId().equals("object tags")) {
          correlatedId = PalioMetaData.objects().getObjectId(((SimplePool.Id)updateId).getKey());
        } else {
          correlatedId = null;
        }
        if (correlatedId != null) {
          if (copyOfUpdated == null) {
            copyOfUpdated = new HashSet(updated);
          }
          copyOfUpdated.remove(updateId);
          if (!((created != null && created.contains(correlatedId)) || (updated != null && updated.contains(correlatedId)) || (deleted != null && deleted.contains(correlatedId)))) {
            copyOfUpdated.add(correlatedId);
          }
        }
      }
      return copyOfUpdated != null ? copyOfUpdated : updated;
    } else {
      return null;
    }
  }

  /**
   * A null set counts as admin-only, so a missing set never forces logging.
   */
  private static boolean containsOnlyAdminObjects(Set objects) {
    if (objects == null) {
      return true;
    }
    Iterator it = objects.iterator();
    while (it.hasNext()) {
      OmeaObjectId id = (OmeaObjectId)it.next();
      if (!DesignerServices.isAdminPool(id.getPool().getId())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Admin-pool ids are skipped one by one, so a mixed set logs only its non-admin objects.
   */
  private void performLogs(Set<OmeaObjectId> objects, String sqlLogOperation, Date now, Long userId, Long patchId) throws PalioException {
    if (objects != null && !objects.isEmpty()) {
      Iterator<OmeaObjectId> it = objects.iterator();
      while (it.hasNext()) {
        OmeaObjectId id = it.next();
        if (!DesignerServices.isAdminPool(id.getPool().getId())) {
          performLog(sqlLogOperation, now, userId, patchId, id);
        }
      }
    }
  }

  private void performLog(String sqlLogOperation, Date now, Long userId, Long patchId, OmeaObjectId id) throws PalioException {
    String code = null;
    Long parentId = null;
    String properties = null;
    String objectPool = id.getPool().getId();
    byte[] content = null;

    // Deletes, and ids that are not SimplePool.Id, store only pool and id; code, parent,
    // properties and content stay null.
    if (!SQL_LOG_OPERATION_DELETED.equals(sqlLogOperation) && (id instanceof SimplePool.Id)) {
      // UPDATE && CREATE

      SimplePool.Id match = null;
      // An object's text comes from its tag row and is stored as UTF-8 bytes; getArchive decodes
      // it the same way.
      if (objectPool.equals("objects") || objectPool.equals("object tags")) {
        match = PalioMetaData.objects().getObjectId(((SimplePool.Id)id).getKey());
        try {
          String text = (String)get(PalioMetaData.objectTags().getObjectId(((SimplePool.Id)id).getKey())).getAttribute("content");
          content = text != null ? text.getBytes("UTF-8") : null;
        } catch (Exception e) {
          throw new PalioException(e);
        }
      } else if (objectPool.equals("media") || objectPool.equals("media contents")) {
        match = PalioMetaData.media().getObjectId(((SimplePool.Id)id).getKey());
        try {
          content = (byte[])get(PalioMetaData.mediaContents().getObjectId(((SimplePool.Id)id).getKey())).getAttribute("content");
        } catch (Exception e) {
          throw new PalioException(e);
        }
      } else if (objectPool.equals("types")) {
        match = (SimplePool.Id)id;
      } else if (id.getPool().isAttribute("code") && id.getPool().isReference("type")) {
        match = (SimplePool.Id)id;
      }

      if (match != null) {
        try {
          OmeaObject object = get(match);
          code = (String)object.getAttribute("code");
          // The parent reference is used when the pool has one, otherwise the type reference; its
          // key is stored as a Long.
          parentId = object.getReference(match.getPool().isReference("parent") ? "parent" : "type") == null ? null : (Long)((SimplePool.Id)object.getReference(match.getPool().isReference("parent") ? "parent" : "type")).getKey();
          properties = extractProperties(object);
        } catch (OmeaException e) {
          throw new PalioException("Cannot load information about saved element " + match, e);
        }
      }
    }

    // Each row gets a fresh id from DS_HISTORY_S, and the object id is written in the same
    // JavaUtils.format form that the history queries look up.
    connector.write(
        sqlLogOperation,
        new Object[] {
            connector.getSequence("DS_HISTORY_S"),
            id.getPool().getId(),
            JavaUtils.format(id),
            code,
            parentId,
            now,
            userId,
            patchId,
            properties,
            content
    });
  }

  /**
   * Code, type and parent are skipped because they have their own columns, as are read-only slots.
   * Null attributes and references are stored as empty strings, and references are formatted as
   * SimplePool.Id.
   */
  private static String extractProperties(OmeaObject element) {
    OmeaPool pool = element.getPool();
    Collection<String> slots = pool.getSlotCollection();
    Properties properties = new Properties();

    for (String slot : slots) {
      if (pool.isSlotReadonly(slot) || slot.equals("code") || slot.equals("type") || slot.equals("parent")) {
        continue;
      }

      if (pool.isAttribute(slot)) {
        Object value = element.getAttribute(slot);
        properties.setProperty(slot, value == null ? "" : PortalExportUtils.format(pool.getAttributeClass(slot), value));
      } else {
        SimplePool.Id ref = (SimplePool.Id)element.getReference(slot);
        properties.setProperty(slot, ref == null ? "" : PortalExportUtils.format(SimplePool.Id.class, ref));
      }
    }

    StringWriter writer = new StringWriter();
    try {
      properties.store(writer, null);
    } catch (IOException e) {/* never thrown */}
    return writer.toString();
  }

  /**
   * Null or empty text yields an empty Properties.
   */
  private static Properties loadProperties(String text) {
    Properties properties = new Properties();
    if (!JavaUtils.isEmpty(text))
    try {
      properties.load(new StringReader(text));
    } catch (IOException e) {/* never thrown */}
    return properties;
  }

  /**
   * Rows are returned as the query yields them, each in GET_HISTORY column order.
   */
  public Collection<Object[]> getHistory(OmeaObjectId id) throws PalioException {
    final List<Object[]> result = new ArrayList();
    connector.fastRead(
      new SQLConnectable.QueryReader() {
        public void read(Object[] row) throws PalioException {
          result.add(row);
        }
      },
      GET_HISTORY,
      id.getPool().getId(),
      JavaUtils.format(id)
    );
    return result;
  }

  public void createRevision(String comment, Collection<OmeaObjectId> objects) throws PalioException {
    SQLTransaction transaction = SQLTransaction.start(connector);
    try {
      // Maps each object to the largest history id among its entries; for example, entries 12, 40
      // and 33 give 40. Objects without history contribute nothing.
      Map<OmeaObjectId, Long> archivedEntries = new HashMap();
      // the newest history entry of each object (history ids grow with DS_HISTORY_S)
      for (OmeaObjectId id : objects)
        for (Object[] entry : getHistory(id))
          archivedEntries.merge(id, ((Number) entry[5]).longValue(), Math::max);
      Long revisionId = connector.getSequence("DS_REVISIONS_S");

      connector.write(
        REVISION_CREATE,
        new Object[] {
          revisionId,
          ((DesignerUser)ServerUtils.getUser()).getId(),
          new Date(),
          comment
      });

      // Assigning a row overwrites any revision it was already linked to.
      for (Long historyEntryId : archivedEntries.values()) {
        connector.write(REVISION_ASSIGN, new Object[] {revisionId, historyEntryId});
      }
      transaction.commit();
    } catch(PalioException ex) {
      transaction.rollback();
      throw ex;
    } finally {
      SQLTransaction.stop();
    }
    versionControl.revisionCreated(objects);
  }

  private String getLastTransactionUser(OmeaObjectId id) throws PalioException {
    return versionControl.getLastTransactionUser(id);
  }

  public Object[] getArchive(OmeaObjectId id, Long historyID) throws PalioException {
    // Result columns: 0 operation type, 1 date, 2 revision id, 3 code, 4 parent id, 5 properties,
    // 6 content.
    Object[] result = connector.readLine(GET_ARCHIVE, new Object[] {historyID});
    if (result != null) {
      Long parentId = (Long)result[4];
      if (parentId != null) {
        result[4] = PalioMetaData.types().getObjectId(parentId);
      }
      result[5] = loadProperties((String)result[5]);
      if (id.getPool().getId().equals("objects")) {
        // An "objects" entry with no content is deleted from DS_HISTORY before the exception is
        // thrown.
        if (result[6] == null) {
          connector.write("delete from DS_HISTORY where ID="+historyID);
          throw new PalioException("This history record was empty. It was removed.");
        }
        try {
          result[6] = new String((byte[])result[6], "UTF-8");
        } catch (UnsupportedEncodingException e) {}
      }
    }
    return result;
  }

  public Object[] getArchiveState(OmeaObjectId id, Date timestamp) throws PalioException {
    // Converts the row the same way as getArchive, but on missing content it throws without
    // deleting anything.
    Object[] result = connector.readLine(GET_ARCHIVE_STATE, new Object[] {timestamp, id.getPool().getId(), JavaUtils.format(id)});
    if (result != null) {
      Long parentId = (Long)result[4];
      if (parentId != null) {
        result[4] = PalioMetaData.types().getObjectId(parentId);
      }
      result[5] = loadProperties((String)result[5]);
      if (id.getPool().getId().equals("objects")) {
        if (result[6] == null) {
          throw new PalioException("This history record was empty. It was removed.");
        }
        try {
          result[6] = new String((byte[])result[6], "UTF-8");
        } catch (UnsupportedEncodingException e) {}
      }
    }
    return result;
  }
}
