/*
 * Gives page code administrative access to a running instance: server and page times, version
 * strings, cache and client counts, creation, update and visit data for objects and pages, default
 * and checksum-error page ids, page privileges, user messages, connectors, Palio tables, patch
 * installs, and copying code tables between two SQL connectors. Nearly all methods delegate to the
 * instance field inherited from Module, or to Instance.getCurrent() for the request being served.
 * synchronizeCode reads every source table first. Then, inside one transaction on the target, it
 * deletes, merges privileges, orders tree types parent-first and inserts, using writeAll for plain
 * row inserts. The static block registers the class with ModuleManager under the name "admin" when
 * the class loads.
 */
package palio.modules;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import jpalio.modules.PalioMethod;
import jpalio.modules.PalioParam;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.Version;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.connectors.PooledConnector;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.modules.core.Module;
import palio.pelements.PMedia;
import palio.pelements.PObject;
import palio.services.portal.importing.PortalImport;
import palio.services.portal.importing.PortalImportOptions;
import palio.services.users.DesignerUser;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

import torn.omea.net.ServerUtils;
import torn.omea.net.User;

/**
 * Module registered as "admin"; its methods act on the instance given to the constructor, which
 * they reach through the inherited instance field.
 */
public class Admin extends Module {

    /**
     * Returned by getVersion, so getModulesInfo lists this string for the admin module.
     */
    private static final String VERSION = "1.9.0";

    static {
        // Runs once, when the class is first loaded, so the module is known by name before any
        // instance asks for it; the third argument is passed on as given.
        ModuleManager.registerModule("admin", Admin.class, 2);
    }

    /**
     * Przekazuje instancję i parametry do klasy bazowej.
     */

    public Admin(Instance instance, Properties properties) {
        super(instance, properties);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Runs query once per element of list, passing the element as the parameter array. Each
     * element must therefore be an Object[] whose values match the placeholders of query in order.
     * When out is non-null it prints a line break first and then one dot per row. An empty list
     * writes nothing but still prints the break. An exception from write stops the loop and
     * propagates, so rows already written stay pending in the caller's transaction.
     */
    private void writeAll(
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnector connTo,
            @PalioParam(language = PalioParamLanguage.SQL) String query,
            List list, PrintWriter out)
            throws PalioException {

        if (out != null) {
            out.print("<br>");
        }
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            // Elements are the rows returned by a connector read, with values in the order of the
            // select's columns.
            Object[] row = (Object[]) (Object[]) iter.next();
            connTo.write(query, row);
            if (out != null) {
                out.print('.');
            }
        }
    }

    /**
     * Zwraca datę startu serwera.
     */
    public Date getStartedDate() {
        // Static field of PalioServer, so the value is the same whichever instance the module
        // belongs to.
        return PalioServer.StartedDate;
    }

    public Date getPageStartedDate() {
        // Uses the Instance returned by Instance.getCurrent(), not this module's instance field.
        return Instance.getCurrent().getStartTime();
    }

    /**
     * Static, so it can be called without a module object; it also reads from
     * Instance.getCurrent().
     */
    public static String getStackTrace() {
        return Instance.getCurrent().getStackTrace();
    }

    /**
     * Zwraca defaultPageID zdefiniowany w serwerze.
     */
    public Long getDefaultPageID() {
        return instance.getDefaultPageID();
    }

    /**
     * Modyfikuje istniejace defaultPageID zdefiniowane dla portalu.
     */
    @PalioMethod(meaning = PalioParamMeaning.PAGE_ID)
    public void setDefaultPageID(Long newDefaultPage)
            throws PalioException {
        // Only delegates; whether and where the new id is stored is decided by Instance.
        instance.setDefaultPageID(newDefaultPage);
    }

    /**
     * Zwraca errorCheckSumPageID zdefiniowany w serwerze.
     */
    public Long getErrorCheckSumPageID() {
        return instance.getErrorCheckSumPageID();
    }

    /**
     * Modyfikuje istniejace errorCheckSumPageID zdefiniowane dla portalu.
     */
    @PalioMethod(meaning = PalioParamMeaning.PAGE_ID)
    public void setErrorCheckSumPageID(Long newErrorCheckSumPage)
            throws PalioException {
        instance.setErrorCheckSumPageID(newErrorCheckSumPage);
    }

    /**
     * Uaktualnia wartosc MD5 obiektu
     *
     * @param objectID identyfikator obiektu
     */
    @PalioMethod(meaning = PalioParamMeaning.OBJECT_ID)
    public void updateObjectMD5(Long objectID)
            throws PalioException {
        // Loads the object by id through the instance and asks it to recompute its own MD5.
        instance.getObject(objectID).updateMD5();
    }

    /**
     * Kopiuje przywileje, typy drzewa, typy MIME, media, obiekty i strony
     * z jednego konektora do drugiego.
     */
    public final void synchronizeCode(String connectorFrom, String connectorTo,
            Boolean printProgress)
            throws PalioException {
        // Both named connectors are cast to SQLPalioConnector, so a connector of any other type
        // fails here with ClassCastException before anything is read or written.
        SQLPalioConnector connFrom =
                (SQLPalioConnector) instance.getConnector(connectorFrom);
        SQLPalioConnector connTo =
                (SQLPalioConnector) instance.getConnector(connectorTo);
        PrintWriter out = null;
        // printProgress is unboxed, so passing null throws NullPointerException; with false, out
        // stays null and every progress print below is skipped.
        if (printProgress) {
            out = Instance.getCurrent().getWriter();
        }
        if (out != null) {
            out.print("Reading: .");
        }
        // All source data and the target's privileges are read before the transaction starts and
        // kept in memory for the writes below. Both privilege lists are ordered by id because the
        // merge further down walks them side by side.
        Iterator fromPrivs = connFrom.read(
                "select id, name, description from P_PRIVS order by id").iterator();
        if (out != null) {
            out.print('.');
        }
        // Target privileges are read rather than deleted: they are merged with the source below,
        // so privileges that exist only on the target are kept.
        Iterator toPrivs = connTo.read(
                "select id, name, description from P_PRIVS order by id").iterator();
        if (out != null) {
            out.print('.');
        }
        // nvl, an Oracle SQL function, sorts rows with no parent first, then by parent id; the
        // reordering loop below still makes the final parent-first order.
        LinkedList treeTypes = connFrom.read(
                "select id, parent_id, number_from, number_count, name, description from P_TREE_TYPES order by nvl(parent_id, -9999999), id");
        if (out != null) {
            out.print('.');
        }
        LinkedList mimeTypes = connFrom.read(
                "select ID, NAME, VALUE from P_MIME_TYPES");
        if (out != null) {
            out.print('.');
        }
        LinkedList media = connFrom.read(
                "select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION from P_MEDIA");
        if (out != null) {
            out.print('.');
        }
        // Column positions in this select fix the row indexes used when building PObject below.
        LinkedList objects = connFrom.read(
                "select ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, COMPRESSION, CODE, TYPE_ID, COMPATIBLE, CREATED, LAST_UPDATED, MD5 from P_OBJECTS");
        if (out != null) {
            out.print('.');
        }
        // Column order here must match the P_PAGES insert below, because writeAll passes each row
        // unchanged as its parameters.
        LinkedList pages = connFrom.read(
                "select ID, P_TREE_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, P_MIME_TYPE_ID, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM, LANG_CATEGORY_CODE, NAME from P_PAGES");
        if (out != null) {
            out.print('.');
        }
        LinkedList pagesPrivs = connFrom.read(
                "select P_PRIV_ID, P_PAGE_ID from P_PAGES_PRIVS");
        if (out != null) {
            out.print('.');
        }
        if (out != null) {
            out.print("<br>");
        }
        // Every delete, insert and update from here on runs in one transaction on the target
        // connector.
        try {
            connTo.transactionStart();
            if (out != null) {
                out.print("Deleting: .");
            }
            // Tables are cleared dependents first (page privileges, pages, objects, media, MIME
            // types, tree types), so no row is deleted while rows that point to it are still
            // present; P_PRIVS is not cleared.
            connTo.write("delete from p_pages_privs");
            if (out != null) {
                out.print('.');
            }
            connTo.write("delete from p_pages");
            if (out != null) {
                out.print('.');
            }
            connTo.write("delete from p_objects");
            if (out != null) {
                out.print('.');
            }
            connTo.write("delete from p_media");
            if (out != null) {
                out.print('.');
            }
            connTo.write("delete from p_mime_types");
            if (out != null) {
                out.print('.');
            }
            connTo.write("delete from p_tree_types");
            if (out != null) {
                out.print('.');
            }

            if (out != null) {
                out.print("<br>");
            }
            if (out != null) {
                out.print("Writing: .");
            }
            // tmp is the current target privilege in the merge walk; null means the target list is
            // used up, so every remaining source privilege is inserted.
            Object[] tmp = toPrivs.hasNext() ? (Object[]) (Object[]) toPrivs.
                    next() : null;
            // Sorted merge by id. Example: source ids 1, 3, 5 and target ids 1, 2, 5. Id 1 matches
            // and is compared field by field. For 3 the cursor skips 2 and stops at 5; compare <
            // 0, so 3 is inserted. Id 5 matches and is compared. Target id 2 is left untouched.
            while (fromPrivs.hasNext()) {
                Object[] row = (Object[]) (Object[]) fromPrivs.next();
                if (tmp == null) {
                    connTo.write(
                            "insert into P_PRIVS (id, name, description) values (?, ?, ?)",
                            new Object[]{row[0], row[1], row[2]});
                    if (out != null) {
                        out.print('.');
                    }
                } else {
                    // Ids are cast to Long, so the id column must come back as Long from both
                    // connectors.
                    int compare = ((Long) row[0]).compareTo((Long) tmp[0]);
                    // Advances past target privileges with smaller ids; they have no source
                    // counterpart and are kept as they are.
                    while (compare > 0) {
                        tmp = toPrivs.hasNext() ? (Object[]) (Object[]) toPrivs.
                                next() : null;
                        if (tmp == null) {
                            break;
                        }
                        compare = ((Long) row[0]).compareTo((Long) tmp[0]);
                    }
                    // The source id is missing on the target, either because the target is
                    // exhausted or because the next target id is larger, so it is inserted.
                    if (tmp == null || compare < 0) {
                        connTo.write(
                                "insert into P_PRIVS (id, name, description) values (?, ?, ?)",
                                new Object[]{row[0], row[1], row[2]});
                        if (out != null) {
                            out.print('.');
                        }
                    } else if (compare == 0) {
                        // Updates only when the names differ or the descriptions differ, with two
                        // null descriptions counted as equal. The source name is dereferenced, so
                        // a null name throws NullPointerException.
                        if (!row[1].equals(tmp[1])
                                || (row[2] != null
                                || tmp[2] != null) && (row[2] == null || !row[2].equals(tmp[2]))) {
                            // Parameter order matches the placeholders: name, description, then id
                            // for the where clause.
                            connTo.write(
                                    "update P_PRIVS set name=?, description=? where id=?",
                                    new Object[]{row[1], row[2], row[0]});
                            if (out != null) {
                                out.print('.');
                            }
                        }
                    }
                }
            }
            // Receives the tree types in an order where each row comes after its parent, so the
            // P_TREE_TYPES inserts never reference a parent that has not been written yet.
            LinkedList sortedTypes = new LinkedList();
            int i = 1;
            // Each pass moves every row whose parent is already placed. Rows whose parent is still
            // waiting stay for a later pass. Example: A (id 5, root), C (id 4, parent 3), B (id 3,
            // parent 5) arrive in that order. Pass 1 places A, skips C, then places B after A.
            // Pass 2 places C after B.
            while (treeTypes.size() > 0) {
                // The reordering is limited to 100 passes. Reaching the limit throws from inside
                // the try, so the catch rolls back and transactionStop in finally still runs.
                if (i > 100) {
                    throw new PalioException("Tree types could not be ordered by parent");
                }
                ListIterator typesIter = treeTypes.listIterator();
                ListIterator sortedIter;
                while (typesIter.hasNext()) {
                    Object[] row = (Object[]) (Object[]) typesIter.next();
                    if (row[1] == null) { // root types go to the front
                        sortedTypes.addFirst(row);
                        typesIter.remove();
                    } else {
                        Object parentID = row[1];
                        sortedIter = sortedTypes.listIterator();
                        while (sortedIter.hasNext()) {
                            // On a match the row is not put directly after its parent. If the
                            // parent has a successor, the row goes after that successor; otherwise
                            // it goes at the end. Either way it follows its parent, which is all
                            // the inserts need.
                            if (parentID.equals(
                                    ((Object[]) (Object[]) sortedIter.next())[0])) {
                                if (sortedIter.hasNext()) {
                                    sortedIter.next();
                                    sortedIter.add(row);
                                } else {
                                    sortedTypes.addLast(row);
                                }
                                // The row is removed through typesIter so the outer iteration
                                // stays valid, and break stops the scan because sortedIter has
                                // just been modified.
                                typesIter.remove();
                                break;
                            }
                        }
                    }
                }
                i++;
            }

            // Inserts run parents first (tree types, MIME types, media, objects, pages, page
            // privileges), the reverse of the delete order above.
            writeAll(connTo,
                    "insert into P_TREE_TYPES (id, parent_id, number_from, number_count, name, description) values(?, ?, ?, ?, ?, ?)",
                    sortedTypes, out);
            writeAll(connTo,
                    "insert into P_MIME_TYPES (ID, NAME, VALUE) values(?, ?, ?)",
                    mimeTypes, out);

            if (out != null) {
                out.print("<br>");
            }
            Iterator iter = media.iterator();
            while (iter.hasNext()) {
                Object[] row = (Object[]) (Object[]) iter.next();
                // Row indexes follow the P_MEDIA select: 0 id, 1 tree type, 2 MIME type, 5 name, 6
                // file name, 3 last updated, 4 size, 7 content, 8 description, rearranged into the
                // PMedia constructor's order.
                connTo.putMedia(new PMedia(
                        instance,
                        (Long) row[0],
                        (Long) row[1],
                        (Long) row[2],
                        (String) row[5],
                        (String) row[6],
                        (Date) row[3],
                        (Long) row[4],
                        (byte[]) (byte[]) row[7],
                        (String) row[8]));
                if (out != null) {
                    out.print('.');
                }
            }

            if (out != null) {
                out.print("<br>");
            }
            iter = objects.iterator();
            while (iter.hasNext()) {
                Object[] row = (Object[]) (Object[]) iter.next();
                // Row indexes follow the P_OBJECTS select: 9 created, 10 last updated, 2 name, 3
                // tag, 4 description, 6 code, 5 compression turned into a boolean by
                // Utils.getBoolean, 7 type id, 8 compatible, 11 MD5.
                connTo.putObject(new PObject(instance, (Long) row[0], (Long) row[1], // id, idTree
                        (java.util.Date) row[9],
                        (java.util.Date) row[10],
                        (String) row[2],
                        (String) row[3],
                        (String) row[4],
                        (String) row[6],
                        Utils.getBoolean(row[5]),
                        (Long) row[7],
                        (Long) row[8],
                        (String) row[11])); // md5
                if (out != null) {
                    out.print('.');
                }
            }
            writeAll(connTo,
                    "insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, P_MIME_TYPE_ID, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM, LANG_CATEGORY_CODE, NAME) values(?, ?, ?, ?, ?, ?, ?, ?, ? ,?, ?)",
                    pages, out);
            writeAll(connTo,
                    "insert into P_PAGES_PRIVS (P_PRIV_ID, P_PAGE_ID) values(?, ?)",
                    pagesPrivs, out);
            // Commits only after every write has succeeded; a PalioException anywhere above rolls
            // back the deletes, the privilege merge and the inserts together.
            connTo.commit();
        } catch (PalioException e) {
            // Only PalioException is caught and rolled back, then logged and rethrown; other
            // exceptions pass straight through, with only the finally block running.
            connTo.rollback();
            Logger.error(instance, "Synchronization Exception", e);
            throw e;
        } finally {
            // Runs on success and on failure alike, ending the transaction started above.
            connTo.transactionStop();
        }
    }

    /**
     * Czyści cache instancji wskazanego typu.
     */
    public final void cacheClear(String cacheType,
                                 Long ID) {
        // The match is exact and case-sensitive. A null cacheType throws NullPointerException, and
        // an unknown value clears nothing, without error. "ALL" ignores ID; every other type
        // passes ID on unchanged.
        if (cacheType.equals("ALL")) {
            instance.clear();
        } else if (cacheType.equals("OBJECT")) {
            instance.clear(Instance.OBJECT, ID);
        } else if (cacheType.equals("PAGE")) {
            instance.clear(Instance.PAGE, ID);
        } else if (cacheType.equals("TREE_TYPE")) {
            instance.clear(Instance.TREE_TYPE, ID);
        } else if (cacheType.equals("MEDIA")) {
            instance.clear(Instance.MEDIA, ID);
        } else if (cacheType.equals("MIME_TYPE")) {
            instance.clear(Instance.MIME_TYPE, ID);
        } else if (cacheType.equals("ROLE")) {
            instance.clear(Instance.ROLE, ID);
        } else if (cacheType.equals("PRIV")) {
            instance.clear(Instance.PRIV, ID);
        } else if (cacheType.equals("REGION")) {
            instance.clear(Instance.REGION, ID);
        }
    }

    /**
     * Zwraca liczbę sesji w cachu.
     */
    public Long countSessions() {
        // Same count as getCachedSessions; the argument is passed to getCacheSize as given.
        return new Long(instance.getCacheSize(13));
    }
    /**
     * Zwraca liczbę użytkowników w cachu.
     */
    public Long countUsers() {
        // Same count as getCachedUsers.
        return new Long(instance.getCacheSize(11));
    }

    /**
     * Zwraca datę utworzenia bieżącego obiektu
     *
     * @return Data utworzenia obiektu
     */
    public Date getObjectCreatedDate() {
        // Works only while an object is executing, since the object comes from the current
        // execution context.
        return Instance.getCurrent().getObjectExecutionContext().getObject().
                getCreated();
    }

    /**
     * Funkcja zwraca date utworzenia obiektu o identyfikatorze ID
     *
     * @param ID Identyfikator obiektu którego data utworzenia ma być zwrócona
     * @return Data utworzenia obiektu o identyfikatorze ID
     */
    public Date getObjectCreatedDate(
            @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long ID)
            throws PalioException {
        return instance.getObject(ID).getCreated();
    }

    /**
     * Funkcja zwraca date utworzenia obiektu o kodzie code
     *
     * @param code Kod obiektu którego data utworzenia ma być zwrócona
     * @return Data utworzenia obiektu o kodzie code
     */
    public Date getObjectCreatedDate(
            @PalioParam(meaning = PalioParamMeaning.OBJECT_CODE) String code)
            throws PalioException {
        // The code is first resolved to an id through the element-by-code cache, and the object is
        // then loaded by that id.
        return instance.getObject(instance.getElementByCodeCache().
                                  getObject(code)).getCreated();
    }

    /**
     * Zwraca datę modyfikacji bieżącego obiektu
     *
     * @return Data modyfikacji obiektu
     */
    public Date getObjectLastUpdated() {
        return Instance.getCurrent().getObjectExecutionContext().getObject().
                getLastUpdated();
    }

    /**
     * Funkcja zwraca date modyfikacji obiektu o identyfikatorze ID
     *
     * @param ID Identyfikator obiektu którego data modyfikacji ma być zwrócona
     * @return Data modyfikacji obiektu o identyfikatorze ID
     */
    public Date getObjectLastUpdated(
            @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long ID)
            throws PalioException {
        return instance.getObject(ID).getLastUpdated();
    }

    /**
     * Funkcja zwraca date modyfikacji obiektu o kodzie code
     *
     * @param code Kod obiektu którego data modyfikacji ma być zwrócona
     * @return Data modyfikacji obiektu o kodzie code
     */
    public Date getObjectLastUpdated(
            @PalioParam(meaning = PalioParamMeaning.OBJECT_CODE) String code)
            throws PalioException {
        return instance.getObject(instance.getElementByCodeCache().
                                  getObject(code)).getLastUpdated();
    }

    /**
     * Zwraca datę utworzenia bieżącej strony
     *
     * @return Data utworzenia strony
     */
    public Date getPageCreatedDate() {
        // Uses the page being served by the current Instance, not a page chosen by id.
        return Instance.getCurrent().getPage().getCreated();
    }

    /**
     * Funkcja zwraca date utworzenia strony o identyfikatorze ID
     *
     * @param ID Identyfikator strony której data utworzenia ma być zwrócona
     * @return Data utworzenia strony o identyfikatorze ID
     */
    public Date getPageCreatedDate(
            @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long ID)
            throws PalioException {
        return instance.getPage(ID).getCreated();
    }

    /**
     * Funkcja zwraca date utworzenia strony o kodzie code
     *
     * @param code Kod strony której data utworzenia ma być zwrócona
     * @return Data utworzenia strony o kodzie code
     */
    public Date getPageCreatedDate(
            String code) throws PalioException {
        // Resolves the code to a page id through the element-by-code cache, then loads the page by
        // id.
        return instance.getPage(instance.getElementByCodeCache().getPage(code)).
                getCreated();
    }

    /**
     * Zwraca datę modyfikacji bieżącej strony
     *
     * @return Data modyfikacji strony
     */
    public Date getPageLastUpdated() {
        return Instance.getCurrent().getPage().getLastUpdated();
    }

    /**
     * Funkcja zwraca date modyfikacji strony o identyfikatorze ID
     *
     * @param ID Identyfikator strony której data modyfikacji ma być zwrócona
     * @return Data modyfikacji strony o identyfikatorze ID
     */
    public Date getPageLastUpdated(
            @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long ID)
            throws PalioException {
        return instance.getPage(ID).getLastUpdated();
    }

    /**
     * Funkcja zwraca date modyfikacji strony o kodzie code
     *
     * @param code Kod strony której data modyfikacji ma być zwrócona
     * @return Data modyfikacji strony o kodzie code
     */
    public Date getPageLastUpdated(
            @PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code)
            throws PalioException {
        return instance.getPage(instance.getElementByCodeCache().getPage(code)).
                getLastUpdated();
    }

    /**
     * Zwraca datę ostatniej wizyty na bieżącej stronie
     *
     * @return Data ostatniej wizyty na stronie
     */
    public Date getPageLastVisited() {
        return Instance.getCurrent().getPage().getLastVisited();
    }

    /**
     * Funkcja zwraca date ostatniej wizyty na stronie o identyfikatorze ID
     *
     * @param ID Identyfikator strony której data ostatniej wizyty ma być zwrócona
     * @return Data ostatniej wizyty na stronie o identyfikatorze ID
     */
    public Date getPageLastVisited(
            @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long ID)
            throws PalioException {
        return instance.getPage(ID).getLastVisited();
    }

    /**
     * Funkcja zwraca date ostatniej wizyty na stronie o kodzie code
     *
     * @param code Kod strony której data ostatniej wizyty ma być zwrócona
     * @return Data ostatniej wizyty na stronie o kodzie code
     */
    public Date getPageLastVisited(
            @PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code)
            throws PalioException {
        return instance.getPage(instance.getElementByCodeCache().getPage(code))
                .getLastVisited();
    }

    /**
     * Zwraca liczbę wizyt na bieżącej stronie
     *
     * @return Liczba wizyt na stronie
     */
    public Long getPageVisitedCount() {
        // Reads the counter from the page object held by the current Instance.
        return Instance.getCurrent().getPage().getVisitedCount();
    }

    /**
     * Funkcja zwraca liczbę wizyt na stronie o identyfikatorze ID
     *
     * @param ID Identyfikator strony której liczba wizyt ma być zwrócona
     * @return Liczba wizyt na stronie o identyfikatorze ID
     */
    public Long getPageVisitedCount(
            @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long ID)
            throws PalioException {
        return instance.getPage(ID).getVisitedCount();
    }

    /**
     * Funkcja zwraca liczbę wizyt na stronie o kodzie code
     *
     * @param code Kod strony której liczba wizyt ma być zwrócona
     * @return Liczba wizyt na stronie o kodzie code
     */
    public Long getPageLastVisitedCount(
            @PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code)
            throws PalioException {
        // Returns the visit count of the page found by code, the same value getPageVisitedCount
        // gives for that page's id.
        return instance.getPage(instance.getElementByCodeCache().getPage(code)).
                getVisitedCount();
    }

// *********************************
//          ZARZĄDZANIE PRZYWILEJAMI STRON
// *********************************

    /**
     * Przypisuje przywilej do strony.
     *
     * @param privID identyfikator przywileju
     * @param pageID identyfikator strony
     */
    public final void addPrivToPage(
            @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID,
            @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageID)
            throws PalioException {
        // The database is written first and the cached page second, so if the connector call
        // throws, the cached page keeps its old privileges.
        instance.getPalioConnector().addAccessPrivToPage(privID, pageID);
        instance.getPage(pageID).addAccessPriv(privID);
    }

    /**
     * Usuwa przywilej ze strony.
     */
    public final void delPrivFromPage(
            @PalioParam(meaning = PalioParamMeaning.PRIV_ID) Long privID,
            @PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageID)
            throws PalioException {
        // Same order as addPrivToPage: database first, then the cached page.
        instance.getPalioConnector().delAccessPrivFromPage(privID, pageID);
        instance.getPage(pageID).delAccessPriv(privID);
    }

    /**
     * Zwraca wersję specyfikacji modułów.
     */
    public static String getModulesSpecificationVersion() {
        // Static, like the other version getters, and delegates to Version.
        return Version.getModulesSpecificationVersion();
    }

    /**
     * Zwraca wersję implementacji modułów.
     */
    public static String getModulesImplementationVersion() {
        return Version.getModulesImplementationVersion();
    }

    /**
     * Zwraca wersję specyfikacji uruchomionej platformy JPalio.
     */
    public static String getPalioSpecificationVersion() {
        return Version.getSpecificationVersion();
    }

    /**
     * Zwraca wersję implementacji uruchomionej platformy JPalio.
     */
    public static String getPalioImplementationVersion() {
        return Version.getImplementationVersion();
    }

    /**
     * Dokonuje instalacji patcha.
     *
     * @throws Throwable Jeśli instalacja się nie udała.
     */
    public void installPatch(
            Long dsUserID,
            String dsUserName,
            byte[] patch,
            Object[] patchingOptions)
            throws Throwable {
        // ustawia bieżącego użytkownika jako projektanta wykonującego import (na czas importu)
        User previous = ServerUtils.getUser();
        // The designer user gets the given id and name, this instance's name and the single role
        // "designer"; the user active before the call is saved so that it can be restored.
        ServerUtils.setUser(
                new DesignerUser(
                dsUserID,
                dsUserName,
                instance.getName(),
                dsUserName,
                new String[]{"designer"}));
        try {
            PortalImportOptions pio = new PortalImportOptions();
            // The options array is loaded into a fresh PortalImportOptions, and the patch bytes
            // are then imported into this instance with those options.
            pio.importCompatibleOptions(patchingOptions);
            PortalImport.doImport(instance, patch, pio);
        } finally {
            // Restores the saved user even when the import throws, so the designer identity does
            // not outlast this call.
            ServerUtils.setUser(previous);
        }
    }

    // tree type stuff
    public void setWorkingTreeType(String treeCode) {
    }

    public void setWorkingTreeType(Long treeID) {
    }

    public String getWorkingTreeType() {
        return null;
    }

    public Long getWorkingTreeTypeID() {
        return null;
    }

    public LinkedList<String> getRootTreeType() {
        return null;
    }

    public LinkedList<Long> getRootTreeTypeIDs() {
        return null;
    }

    public String geFirstTreeType() {
        return null;
    }

    public Long getFirstTreeTypeID() {
        return null;
    }

    public String getParentTreeType() {
        return null;
    }

    public Long getParentTreeTypeID() {
        return null;
    }

    public LinkedList<String> getChildrenTreeType(String parentType) {
        return null;
    }

    public LinkedList<Long> getChildrenTreeType(Long parentTypeId) {
        return null;
    }

    public void addInstanceInfo(String info) {
        // Instance messages go to the entry for this instance's name in Instance.userInformation;
        // the addServer methods use the single PalioServer.userMessages instead.
        Instance.userInformation.get(instance.getName()).addInfo(info);
    }

    public void addServerInfo(String info) {
        // Server-wide message, not tied to this instance's name.
        PalioServer.userMessages.addInfo(info);
    }

    public void addInstanceWarning(String Warning) {
        Instance.userInformation.get(instance.getName()).addWarning(Warning);
    }

    public void addServerWarning(String Warning) {
        PalioServer.userMessages.addWarning(Warning);
    }

    public void addInstanceError(String Error) {
        Instance.userInformation.get(instance.getName()).addError(Error);
    }

    public void addServerError(String Error) {
        PalioServer.userMessages.addError(Error);

    }

    public void addInstanceError(String Error, Throwable exception) {
        Instance.userInformation.get(instance.getName()).addError(Error, exception);
    }

    public void addServerError(String Error, Throwable exception) {
        PalioServer.userMessages.addError(Error, exception);
    }

    public String getDatabaseVersion() {
        return instance.getDatabaseVersion();
    }

    public Long getCachedSessions() {
        // Same count as countSessions.
        return new Long(instance.getCacheSize(13));
    }

    public Long getCachedUsers() {
        // Same count as countUsers.
        return new Long(instance.getCacheSize(11));
    }

    public Long getCurrentClients() {
        // Boxes the instance's current client count as a Long.
        return new Long(instance.getCurrentClients());
    }

    /**
     * Zwraca nazwę i wersję każdego modułu zainicjalizowanego dla bieżącego portalu.
     */
    public List<Object[]> getModulesInfo() {
        // Yields one pair per module known to this instance's ModuleManager: the map key, then
        // that module's getVersion(). The list follows the map's iteration order.
        Map<String, Module> modules = instance.getModuleManager().getModules();
        ArrayList<Object[]> result = new ArrayList<Object[]>(modules.size());

        for (Map.Entry<String, Module> entry: modules.entrySet()) {
            result.add(new Object[] {entry.getKey(), entry.getValue().getVersion()});
        }

        return result;
    }

    /**
     * Sprawdza czy instancja o podanej nazwie istnieje na serwerze i działa.
     */
    public boolean isInstanceRunning(String instanceName) {
        // An unknown name gives false rather than an exception; a state at RUNNING or later counts
        // as running.
        Instance inst = PalioServer.getInstance(instanceName);
        if (inst == null) return false;
        return inst.getState().isEqualOrHigherThan(InstanceLifeCycleState.RUNNING);
    }

    @Deprecated
    public void removeConnector(
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String name,
            Boolean permanent)
            throws PalioException {
        // Deprecated alias of connectorRemove; a null permanent is treated as false.
        instance.removeConnector(name, permanent != null ? permanent.booleanValue() : false);
    }

    public void connectorRemove(
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String name,
            Boolean permanent)
            throws PalioException {
        // A null permanent is treated as false; both arguments are handed to
        // Instance.removeConnector.
        instance.removeConnector(name, permanent != null ? permanent.booleanValue() : false);
    }

    @Deprecated
    public void addConnector(
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName,
            String jdbcUrl,
            Map options,
            Boolean permanent)
            throws PalioException {

        // Deprecated alias; forwards every argument unchanged to connectorAdd.
        connectorAdd(connectorName, jdbcUrl, options, permanent);
    }

    public void connectorAdd(
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName,
            String jdbcUrl,
            Map options,
            Boolean permanent)
            throws PalioException {

        // The map's entries are copied into a new Properties, and a null map gives an empty one.
        Properties props = new Properties();
        if (options != null) {
            props.putAll(options);
        }

        // No driver class is given, so null is passed as the driver.
        Connector connector = Connector.getConnector(null, connectorName, jdbcUrl, props);

        instance.addConnector(connectorName, connector, permanent != null ? permanent.booleanValue() : false);
    }

    @Deprecated
    public void addConnector(
            String driverClass,
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName,
            String jdbcUrl,
            Map options,
            Boolean permanent)
            throws PalioException, ClassNotFoundException {

        // Deprecated alias; forwards to the connectorAdd overload with a Map of options.
        connectorAdd(driverClass, connectorName, jdbcUrl, options, permanent);
    }

    public void connectorAdd(
            String driverClass,
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName,
            String jdbcUrl,
            Map options,
            Boolean permanent)
            throws PalioException, ClassNotFoundException {

        Properties props = new Properties();
        if (options != null) {
            props.putAll(options);
        }

        // props has the static type Properties, so this call goes to the Properties overload below
        // rather than back into this method.
        connectorAdd(driverClass, connectorName, jdbcUrl, props, permanent);
    }

    @Deprecated
    public void addConnector(
            String driverClass,
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName,
            String jdbcUrl,
            Properties options,
            Boolean permanent)
            throws PalioException, ClassNotFoundException {

        // Deprecated alias; forwards to the connectorAdd overload with Properties.
        connectorAdd(driverClass, connectorName, jdbcUrl, options, permanent);
    }

    public void connectorAdd(
            String driverClass,
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName,
            String jdbcUrl,
            Properties options,
            Boolean permanent)
            throws PalioException, ClassNotFoundException {

        // The driver class is loaded by name, and ClassNotFoundException reaches the caller. A
        // null name passes null, as the overload without a driver class does.
        Class driver = driverClass != null ? Class.forName(driverClass) : null;
        Connector connector = Connector.getConnector(driver, connectorName, jdbcUrl, options);

        instance.addConnector(connectorName, connector, permanent != null ? permanent.booleanValue() : false);
    }

    public final void connectorClose(
            @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String name) {
        // An unknown name does nothing. Only close is called here; unregistering the connector is
        // done by connectorRemove.
        Connector conn = instance.getConnector(name);
        if (conn != null) {
            conn.close();
        }
    }

    public void createPalioTablesAll(String connectorName)
            throws PalioException {
        // updateDatabase receives the connector's own config, as at the instance start, so it
        // creates the tables on an empty database and updates older ones.
        PalioConnectable conn =
                instance.getAsPalioConnector(connectorName);
        // Works with any PalioConnectable, unlike createPalioTables, which requires an
        // SQLPalioConnector.
        conn.updateDatabase(conn.loadConfig());
    }

    public void createPalioTables(
            String connectorName,
            Boolean users,
            Boolean sessions,
            Boolean regions,
            Boolean roles,
            Boolean globalParams)
            throws PalioException {

        // The connector must be an SQLPalioConnector; any other type throws ClassCastException.
        SQLPalioConnector conn =
                (SQLPalioConnector) instance.getAsPalioConnector(connectorName);

        // Each null flag counts as false, and the last argument is always false on this path.
        conn.updateDatabase(
                users != null ? users.booleanValue() : false,
                sessions != null ? sessions.booleanValue() : false,
                regions != null ? regions.booleanValue() : false,
                roles != null ? roles.booleanValue() : false,
                globalParams != null ? globalParams.booleanValue() : false,
                false);
    }

    public Long getConnectorBusy(String connectorName) {
        // The named connector must be a PooledConnector; any other type throws ClassCastException.
        PooledConnector conn = (PooledConnector) instance.getConnector(connectorName);
        return new Long(conn.getBusyCount());
    }

    public Long getConnectorBusy() {
        // Uses the connector named "data".
        return getConnectorBusy("data");
    }
}
