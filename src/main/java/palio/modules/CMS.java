/*
 * Provides a Palio "cms" module that reads categories, languages, news types, news and media from
 * W_* tables and hands news export to a CMSExporter. Methods that take a connector name go through
 * getConnector, where null means the module's own connector. Two lazily built maps serve as
 * caches: category code to id, and category id to a comma-separated id list. Each map is guarded
 * by synchronizing on the map itself, and clearCache empties both so the next lookup rebuilds
 * them. The URL builders read the current request through Instance.getCurrent, so they work only
 * while a request is being served.
 */
package palio.modules;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import jpalio.modules.PalioParam;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.connectors.Connector;
import palio.connectors.SQLConnectable;
import palio.modules.cms.CMSExporter;
import palio.modules.cms.CMSUtil;
import palio.modules.core.Module;
import palio.resources.PResources;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

public class CMS extends Module
   {
   private static final String VERSION = "1.3.17";

   static
      {
      // The static initializer runs when the class is loaded and registers this class with
      // ModuleManager under the name "cms".
      ModuleManager.registerModule("cms",CMS.class,3);
      }
   
   /**
    * These status codes are public and not final, and the SQL in this class matches the literal
    * 'A' instead of reading them.
    */
   public static String STATUS_ACTIVE = "A";
   public static String STATUS_NOT_ACTIVE = "N";
   public static String STATUS_REMOVED = "R"; 
   public static final String DEFAULT_CONNECTOR_NAME = "data";

   private final Connector connector;
   
   private final CMSExporter exporter;

   /**
    * The connector comes from the "connector" config parameter when one is set, otherwise from the
    * instance's data connector, and is fixed for the module's life; the exporter is built on the
    * same instance.
    */
   public CMS(Instance instance, Properties parameters)
      {
      super(instance,parameters);
      String connectorName = getConfigParam("connector");
      if (connectorName!=null)
         connector = instance.getOrgConnector(connectorName);
      else
         connector = instance.getDataOrgConnector();

      exporter = new CMSExporter(instance);
      }
   
   public String getVersion()
      {
      return VERSION;
      }

   public String getConnectorName()
      {
      return connector.getName();
      }
   
   /**
    * A null name resolves to this module's own connector, and any other name is looked up on the
    * instance, so a name equal to the module's own still goes through the instance.
    */
   private SQLConnectable getConnector(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName) {
      if (connectorName==null) 
         return connector.getAsPalioConnector();
      else
         return instance.getAsPalioConnector(connectorName);
   }

   //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
   // Converts category code to its ID
   //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
   private final HashMap<String, Long> categoryCode2categoryIdCache = new HashMap<String, Long>();

   /**
    * Maps a category id to the comma-separated id list built by buildCategoryCache; filled on
    * first use by getSubCategoryIdsAsText and emptied by clearCategoryCache.
    */
   private final HashMap<Long, String> categoryCache = new HashMap<Long, String>();
   
   private final static String CATEGORY_CODE_2_CATEGORY_ID_SQL =
      "select ID, CODE " +
      "from W_CATEGORIES " +
      "where STATUS='A'";
   private void buildCategoryCode2categoryIdCache()
      throws PalioException
      {
      // Callers already hold this lock; Java monitors are reentrant, so locking again here does
      // not block.
      synchronized (categoryCode2categoryIdCache)
         {
         LinkedList<Object[]> rslt = connector.getAsPalioConnector().read( CATEGORY_CODE_2_CATEGORY_ID_SQL );
         if ( !rslt.isEmpty() )
            for (Object[] r : rslt)
               categoryCode2categoryIdCache.put((String)r[1], (Long)r[0]);
         }
      }

   private HashMap<String, Long> getCategoryCode2categoryIdCache()
      throws PalioException
      {
      synchronized (categoryCode2categoryIdCache)
         {
         // An empty map triggers a rebuild, so if no category is active the query runs again on
         // every lookup.
         if ( categoryCode2categoryIdCache.isEmpty() )
            buildCategoryCode2categoryIdCache();
         return categoryCode2categoryIdCache;
         }
      }

   /**
    * The two caches are cleared under separate locks one after the other, and each refills lazily
    * on its next use.
    */
   public void clearCache()
      {
      clearCategoryCache();

      synchronized (categoryCode2categoryIdCache)
         {
         categoryCode2categoryIdCache.clear();
         }
      }

   private final static String GET_CATEGORY_ID_BY_CODE_SQL =
      "select ID " +
      "from W_CATEGORIES " +
      "where STATUS='A' and CODE=?";
   /**
    * Resolves through the code cache only, so an unknown code or the code of an inactive category
    * raises the WrongCategoryCode error instead of returning null.
    */
   public Long getCategoryIdByCode(String code)
      throws PalioException {
      Long id;
      synchronized (categoryCode2categoryIdCache) {
         id = getCategoryCode2categoryIdCache().get(code);
      }

      if (id == null)
         throw new PalioException(PResources.get("Module.CMS.Error.WrongCategoryCode"));
      return id;
   }
   
   /**
    * The lock is held for the whole loop so that no clearCache can empty the map between lookups;
    * elements are cast to String, and the first unknown code throws, so no partial array is
    * returned.
    */
   public Object[] getCategoryIdsByCodes(Object[] codes)
      throws PalioException
      {
      Object[] ids = new Object[codes.length];
      synchronized (categoryCode2categoryIdCache)
         {
         for (int i = 0; i<codes.length; i++)
            ids[i] = getCategoryIdByCode((String)codes[i]);
         }
      return ids;
      }

   public Long getCategoryIdByCode(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName, String code)
      throws PalioException 
      {
      // Only a name different from the module's own connector bypasses the cache; null or the same
      // name falls through to the cached lookup.
      if (connectorName!=null && !connector.getName().equals(connectorName))
         {
         // Queries the named connector directly for an active category with this code; a missing
         // row throws the same WrongCategoryCode error as the cached path.
         Object[] rslt = ((SQLConnectable)instance.getConnector(connectorName)).readLine
            (GET_CATEGORY_ID_BY_CODE_SQL,new Object[] {code});
         if (rslt==null)
            throw new PalioException(PResources.get("Module.CMS.Error.WrongCategoryCode"));
         return (Long)rslt[0];
         }
      
      return getCategoryIdByCode(code);
      }

   //****************************
   //   getCategoryIdByName
   //****************************   
   public Long getCategoryIdByName(String name, Long parentId) throws PalioException 
      {
      // Both sides are upper-cased, so the match ignores case: "news" finds a row named "News".
      // Unlike the code lookups, a missing category returns null and does not throw.
      String query = "select ID from W_CATEGORIES where STATUS='A' and upper(NAME) = ? ";
      
      Object[] rslt;
      // With no parent the search is limited to top-level rows (PARENT_ID is null); with a parent,
      // its id is bound after the name, matching the order of the ? markers.
      if (parentId!=null) {
            query += " and PARENT_ID = ?";
            rslt = connector.getAsPalioConnector().readLine(query, new Object[] {name.toUpperCase(), parentId});
      } else {
            query += " and PARENT_ID is null";
            rslt = connector.getAsPalioConnector().readLine(query, new Object[] {name.toUpperCase()});
      }
      
      return (Long)(rslt==null?null:rslt[0]);
      }
   
   private final static String GET_CATEGORY_NAME_BY_ID_SQL =
      "select NAME " +
      "from W_CATEGORIES " +
      "where STATUS='A' and ID=?";
   /**
    * Looks up only active categories on the chosen connector and throws WrongCategoryId when no
    * row matches.
    */
   public String getCategoryName(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName, Long id)
      throws PalioException 
      {
      Object[] rslt = getConnector(connectorName).readLine
         (GET_CATEGORY_NAME_BY_ID_SQL,new Object[] {id});
      if (rslt==null)
      	throw new PalioException(PResources.get("Module.CMS.Error.WrongCategoryId"));
      return (String)rslt[0];
      }
   
   public String getCategoryName(Long id)
      throws PalioException
      {
      return getCategoryName((String)null,id);
      }
   
   private final static String GET_CATEGORY_NAME_BY_CODE_SQL =
      "select NAME " +
      "from W_CATEGORIES " +
      "where STATUS='A' and CODE=?";
   /**
    * Like the id overload, but keyed by code; an unknown or inactive code throws
    * WrongCategoryCode.
    */
   public String getCategoryName(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName, String code)
      throws PalioException 
      {
      Object[] rslt = getConnector(connectorName).readLine
         (GET_CATEGORY_NAME_BY_CODE_SQL,new Object[] {code});
      if (rslt==null)
         throw new PalioException(PResources.get("Module.CMS.Error.WrongCategoryCode"));
      return (String)rslt[0];
      }
   
   public String getCategoryName(String code)
      throws PalioException
      {
      return getCategoryName((String)null,code);
      }

   public final String getSubCategoryIdsAsText(Long categoryId)
      throws PalioException
      {
      return getSubCategoryIdsAsText((String)null,categoryId);
      }

   public final String getSubCategoryIdsAsText(
      @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName,
      Long categoryId)
      throws PalioException
      {
      // Wraps the single id in an array so that one code path serves both the single-id and list
      // forms.
      return getSubCategoryIdsAsText(connectorName,new Object[] {categoryId});
      }

   public final String getSubCategoryIdsAsText(Object[] categoryIds)
      throws PalioException
      {
      return getSubCategoryIdsAsText((String) null,categoryIds);
      }

   public final String getSubCategoryIdsAsText(
      @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName,
      Object[] categoryIds)
      throws PalioException
      {
      // The lock covers the fill and the read, so no reader sees a half-built map.
      synchronized (categoryCache)
         {
         if (categoryCache.isEmpty())
            buildCategoryCache(getConnector(connectorName));
         StringBuilder buf = new StringBuilder(128);
         // Walks the ids from last to first, so the output is reversed: ids {3, 9} give the entry
         // for 9, a comma, then the entry for 3.
         for (int i = categoryIds.length-1;i>=0;i--)
            {
            buf.append(categoryCache.get(categoryIds[i]));
            if (i > 0) buf.append(",");
            }
         return buf.toString();
         }
      }
   
   public void clearCategoryCache()
      {
      synchronized (categoryCache)
         {
         categoryCache.clear();
         }
      }

   /**
    * Reads every category, whatever its STATUS, and for each row stores the ids from the first
    * column of the rows that Util.getChildren returns for that row's id, joined by commas.
    */
   private void buildCategoryCache(SQLConnectable connection)
      throws PalioException
      {
      synchronized (categoryCache)
         {
         LinkedList<Object[]> data = connection.read("select ID, PARENT_ID from W_CATEGORIES");
         Iterator<Object[]> i = data.iterator();
         StringBuffer buf = new StringBuffer(64);
         while (i.hasNext())
            {
            Object[] row = i.next();
            Iterator<Object[]> children = Util.getChildren(data,row[0],Boolean.TRUE).iterator();
            // The buffer is reused for each row, so it must be reset before the next list is
            // written.
            buf.setLength(0);
            while (children.hasNext())
               {
               buf.append(children.next()[0]);
               if (children.hasNext()) buf.append(",");
               }
            categoryCache.put((Long)row[0],buf.toString());
            }
         }
      }
   
   /**
    * Values of nit.TYPE that select which value column of W_NEWS_ITEMS getNewsItem returns.
    */
   private static final String ITEM_TYPE_TEXT = "T";
   private static final String ITEM_TYPE_DATE = "D";
   private static final String ITEM_TYPE_NUMBER = "N";
   private static final String ITEM_TYPE_MEDIA = "M";
   
   /**
    * The joins also require the item type to belong to the news's own type, so an item name
    * defined only for another news type finds no row.
    */
   private final static String getNewsItem_SQL =
      "select nit.TYPE, ni.DATE_ITEM, ni.NUMERIC_ITEM, ni.TEXT_ITEM, ni.MEDIA_ITEM_ID "+
      "from W_NEWS_ITEMS ni, W_NEWS n, W_NEWS_ITEM_TYPES nit " +
      "where n.ID=ni.NEWS_ID and nit.TYPE_ID=n.TYPE_ID and nit.ID=ni.TYPE_ID " +
      "and n.ID=? and ni.LANGUAGE_ID=? and nit.NAME=?";
   
   /**
    * Returns only the column that matches the item's type: type "D" gives DATE_ITEM and "M" gives
    * MEDIA_ITEM_ID. A missing row or any other type code gives null.
    */
   public Object getNewsItem(
      @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName,
      Long newsId, Long languageId, String itemName)
      throws PalioException
      {      
      Object[] rslt = getConnector(connectorName).readLine
         (getNewsItem_SQL, new Object[] {newsId, languageId, itemName});
      if (rslt == null) return null;
      if (ITEM_TYPE_DATE.equals(rslt[0]))
         return rslt[1];
      if (ITEM_TYPE_NUMBER.equals(rslt[0]))
         return rslt[2];
      if (ITEM_TYPE_TEXT.equals(rslt[0]))
         return rslt[3];
      if (ITEM_TYPE_MEDIA.equals(rslt[0]))
         return rslt[4];
      return null;
      }

   public Object getNewsItem(Long newsId, Long languageId, String itemName)
      throws PalioException
      {
      // Passes the module connector's name, which getConnector then resolves again through the
      // instance.
      return getNewsItem(connector.getAsPalioConnector().getName(),newsId,languageId,itemName);
      }

   private final static String getNewsTypeIdByCode_SQL =
      "select ID " +
      "from W_NEWS_TYPES " +
      "where CODE=?";
   /**
    * An unknown news type code throws WrongNewsTypeCode instead of returning null.
    */
   public Long getNewsTypeIdByCode(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName, String newsTypeCode)
      throws PalioException {
      Object[] rslt = getConnector(connectorName).readLine
         (getNewsTypeIdByCode_SQL,new Object[] {newsTypeCode});
      if (rslt==null)
         throw new PalioException(PResources.get("Module.CMS.Error.WrongNewsTypeCode"));
      return (Long)rslt[0];
      }

   public Long getNewsTypeIdByCode(String newsTypeCode)
      throws PalioException
      {
      return getNewsTypeIdByCode((String)null,newsTypeCode);
      }
   
   private final static String getLanguageIdByCode_SQL =
      "select ID " +
      "from W_LANGUAGES " +
      "where CODE=?";
   /**
    * An unknown language code throws WrongLanguageCode instead of returning null.
    */
   public Long getLanguageIdByCode(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName, String languageCode)
      throws PalioException
      {
      Object[] rslt = getConnector(connectorName).readLine
         (getLanguageIdByCode_SQL,new Object[] {languageCode});
      if (rslt==null)
         throw new PalioException(PResources.get("Module.CMS.Error.WrongLanguageCode"));
      return (Long)rslt[0];
      }

   public Long getLanguageIdByCode(String languageCode)
      throws PalioException
      {
      return getLanguageIdByCode((String)null,languageCode);
      }

   @Deprecated
   public static String mediaURL( @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Object ID,
                                  Boolean longVersion ) {
      // Passes a null connector, so the URL carries no _Connector parameter.
      return mediaURL((String)null,ID,longVersion);
   }

   @Deprecated
   public static String mediaURL(
     @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
     @PalioParam(meaning=PalioParamMeaning.OBJECT_ID) Object ID,
     Boolean longVersion
   ) {
   // A static method has no module connector, so it takes the instance and request from the
   // current thread's Current.
   Current current = Instance.getCurrent();
   Instance instance = current.getInstance();
   StringBuilder buf = new StringBuilder(512);
   // Any client type other than "html" returns null before any URL is built.
   if (!current.getClientType().equals("html")) return null;
   // When longVersion is true the host is taken from the current request's query host, otherwise
   // from the instance's media host.
   Page._hostURL(buf,current,instance.mediaSecure(),
        longVersion.booleanValue()?current.getQueryHost():instance.mediaHost(),null);
   buf.append("html.wmedia?");
   // The offset marks where the query parameters start; Utils.HTTPaddCheckSum receives it with the
   // instance SID and the buffer.
   int offset = buf.length();
   buf.append("_Instance=").append(instance.getName());
   if (connector!=null)
      {
      // Separators are written as &amp; entities.
      buf.append("&amp;_Connector=");
      buf.append(connector);
      }
   buf.append("&amp;_ID=");
   buf.append(ID);
   return Utils.HTTPaddCheckSum(instance.getSID(),buf,offset);
   }

   public static String clearContent(String content){
      // Only opening tags written "<P " with a space are removed, up to their first >. The match
      // is case-sensitive.
      String clear = content.replaceAll("<P [^>]*>", "");
      // Closing tags become line breaks, so "<P class=x>a</P>" turns into "a" followed by a
      // newline; a lower-case "</p>" is left as it is.
      clear = clear.replaceAll("</P>", "\n");
      return clear;
   }

   public static String createUrlLinks(String text){
      return createUrlLinks(text,null);
   }

   /**
    * A null maxLinkLength is passed on to CMSUtil unchanged.
    */
   public static String createUrlLinks(String text, Long maxLinkLength){
      return CMSUtil.createUrlLinks(text, maxLinkLength);
   }

   public static String createEmailLinks(String text){
      return CMSUtil.createEmailLinks(text);
   }

   private final static String GET_NEWS_SQL =
      "select n.ID, n.PUBLICATION_DATE, std.TITLE, std.LEAD, std.CONTENT " +
      "from W_NEWS n, W_NEWS_STD_ITEMS std " +
      "where n.ID=std.NEWS_ID and n.ID=? and std.LANGUAGE_ID=(select ID from W_LANGUAGES where CODE=?)";

   /**
    * The language argument is a language code resolved by subquery, not an id; the row holds ID,
    * PUBLICATION_DATE, TITLE, LEAD and CONTENT.
    */
   public Object[] getNews(Long newsId, String language)
      throws PalioException
      {
      return connector.getAsPalioConnector().readLine
         (GET_NEWS_SQL,new Object[] {newsId,language});
      }

   /**
    * Builds the news query step by step and returns rows of ID, publication_date, TITLE and LEAD,
    * newest first, from the module's own connector.
    */
   private LinkedList<Object[]> getLatestNews(String newsType,
      Object[] categories, Boolean includeSubcategories,
      String language, Long urgency, Boolean firstPageInPortal, Boolean firstPageInCategory, Boolean mainInCategory, Long limit)
      throws PalioException 
      {
      StringBuilder query = new StringBuilder();
      // Every condition that adds a ? marker must add its value here in the same order, because
      // the markers are bound by position.
      LinkedList<Object> queryParams = new LinkedList<Object>();
      java.util.Date now;
      StringBuilder cats;

      // With no categories the publication and expiry dates of W_NEWS itself decide whether a news
      // item is visible.
      if (categories==null) {
        query.append("select n.ID, n.PUBLICATION_DATE as publication_date, std.TITLE, std.LEAD from W_NEWS n, W_NEWS_STD_ITEMS std where n.ID=std.NEWS_ID ");
        query.append("and n.PUBLICATION_DATE<=? and (n.EXPIRE_DATE is null or n.EXPIRE_DATE>=?) ");
        // One instant serves as both bounds, so publication and expiry are checked against the
        // same moment.
        now = new java.util.Date();
        queryParams.add(now);
        queryParams.add(now);
      } else if (categories.length==1 && (includeSubcategories==null || !includeSubcategories)) {
        // A single category without subcategories joins W_NEWS_CATEGORIES and uses that link's own
        // dates and FIRST_PAGE and IS_MAIN flags; the other branches ignore firstPageInCategory
        // and mainInCategory.
        query.append("select n.ID, nc.PUBLICATION_DATE as publication_date, std.TITLE, std.LEAD from W_NEWS n, W_NEWS_STD_ITEMS std, W_NEWS_CATEGORIES nc where n.ID=std.NEWS_ID and nc.NEWS_ID=n.ID ");
        query.append("and nc.CATEGORY_ID=(select ID from W_CATEGORIES where CODE=?) ");
        queryParams.add(categories[0]);
        query.append("and nc.PUBLICATION_DATE<=? and (nc.EXPIRE_DATE is null or nc.EXPIRE_DATE>=?) ");
        now = new java.util.Date();
        queryParams.add(now);
        queryParams.add(now);
        
        if (firstPageInCategory != null) {
            // The flag is written into the SQL as the literal Y or N, not bound; null adds no
            // filter.
            query.append("and nc.FIRST_PAGE='").append((firstPageInCategory)?"Y":"N").append("' ");
        }

        if (mainInCategory != null) {
            query.append("and nc.IS_MAIN='").append((mainInCategory)?"Y":"N").append("' ");
        }
      } else {
        // Several categories, or any request for subcategories, filters with an id list instead of
        // joining a single category.
        query.append("select n.ID, n.PUBLICATION_DATE as publication_date, std.TITLE, std.LEAD from W_NEWS n, W_NEWS_STD_ITEMS std where n.ID=std.NEWS_ID ");
        query.append("and n.PUBLICATION_DATE<=? and (n.EXPIRE_DATE is null or n.EXPIRE_DATE>=?) ");
        now = new java.util.Date();
        queryParams.add(now);
        queryParams.add(now);

        cats = new StringBuilder();
        // Each code is resolved through the cache and throws if it is unknown; with subcategories
        // each id is replaced by its cached list. Codes "a" and "b" resolving to 5 and 7 give
        // "5,7".
        for (int i=0; i<categories.length; i++) {
            if (i>0) cats.append(",");
            if (includeSubcategories!=null && includeSubcategories)
                cats.append(getSubCategoryIdsAsText(getCategoryIdByCode(categories[i].toString())));
            else
                cats.append(getCategoryIdByCode(categories[i].toString()));
        }
        // The ids are written into the SQL text, so this part has no bound parameters.
        query.append("and exists (select CATEGORY_ID from W_NEWS_CATEGORIES where NEWS_ID=n.ID and CATEGORY_ID in(").append(cats.toString()).append(")) ");
      }
      
      // Keeps news whose URGENCY is at or below the given value.
      if (urgency!=null) {
        query.append("and n.URGENCY<=? ");
        queryParams.add(urgency);
      }
      
      if (firstPageInPortal!=null) {
        query.append("and n.FIRST_PAGE='").append((firstPageInPortal)?"Y":"N").append("' ");
      }
      
      // Without a language, each matching W_NEWS_STD_ITEMS row gives its own result row.
      if (language!=null) {
        query.append("and std.LANGUAGE_ID=(select ID from W_LANGUAGES where CODE=?) ");
        queryParams.add(language);
      }
      
      if (newsType!=null) {
        query.append("and n.TYPE_ID=(select ID from W_NEWS_TYPES where CODE=?) ");
        queryParams.add(newsType);
      }
      
      // Only active news are returned, whichever branch built the query.
      query.append("and n.STATUS='A' "); 

      // Every branch names its date column publication_date, so this one ordering works for all
      // three.
      query.append("order by publication_date desc");
      
      // Passes the bound values in the order they were appended, together with 1 and the caller's
      // limit.
      return connector.getAsPalioConnector().read(query.toString(), queryParams.toArray(), null,
                                                  Long.valueOf(1),limit,(String)null);
      }
   
   public LinkedList getLatestNews(String newsType, String language, Long urgency,
                                   Boolean firstPageInPortal, Long limit)
      throws PalioException
      {
      // Applies no category filter, so the dates of W_NEWS itself decide visibility.
      return getLatestNews(newsType, null, null, language, urgency, firstPageInPortal, null, null, limit);
      }

   public LinkedList getLatestNews(String newsType, String category,
                                   String language, Long urgency,
                                   Boolean firstPageInPortal, Boolean firstPageInCategory,
                                   Boolean mainInCategory, Long limit)
                               throws PalioException {
          // Wraps the one code in an array and turns off subcategories, which always selects the
          // single-category branch with its per-link dates and flags.
          return getLatestNews(newsType,
                              new Object[] {category}, Boolean.valueOf(false), 
                              language, urgency, firstPageInPortal, firstPageInCategory, mainInCategory, limit);
      }      

   public LinkedList getLatestNews(String newsType, Object[] categories, Boolean includeSubcategories,
                                   String language, Long urgency, Boolean firstPageInPortal, Long limit)
                               throws PalioException {
          // The category flags are not set here, so a single code without subcategories still
          // takes the single-category branch but with no FIRST_PAGE or IS_MAIN filter.
          return getLatestNews(newsType, categories, includeSubcategories, language, urgency, firstPageInPortal, null, null, limit);
      }

   /**
    * Works like mediaURL but always uses the media host and this module's connector name, and adds
    * _Thumb=true when thumbnail is set; non-html clients get null.
    */
   private String getMediaUrl(Long id, Boolean thumbnail) 
      {
      Current current = Instance.getCurrent();
      Instance instance = current.getInstance();
      StringBuilder buf = new StringBuilder(512);
      if (!current.getClientType().equals("html")) return null;
      Page._hostURL(buf,current,instance.mediaSecure(),instance.mediaHost(),null);
      buf.append("html.wmedia?");
      int offset = buf.length();
      buf.append("_Instance=").append(instance.getName());
      if (connector!=null)
         {
         buf.append("&amp;_Connector=");
         buf.append(connector.getName());
         }
      if (thumbnail)
         buf.append("&amp;_Thumb=true");
      buf.append("&amp;_ID=");
      buf.append(id);
      return Utils.HTTPaddCheckSum(instance.getSID(),buf,offset);
      }

   private final static String GET_MAIN_IMAGE_ID_SQL =
      "select MEDIA_ID from W_NEWS_MEDIA where NEWS_ID=? and IS_MAIN='Y'";
   private final static String GET_IMAGE_THUMBNAIL_SQL =
      "select ID, WIDTH, HEIGHT from W_MEDIA_THUMBNAILS where MEDIA_ID=? and THUMBNAIL_TYPE_ID=(select ID from W_THUMBNAIL_TYPES where CODE=? and STATUS='A')";   
   private final static String GET_IMAGE_SQL =
      "select ID, WIDTH, HEIGHT from W_MEDIA where ID=?";   

   public Object[] getMainImage(Long newsId, String thumbnailTypeCode)
      throws PalioException
      {
      // Looks up the media marked IS_MAIN for the news; with no such row the result is null.
      Object[] rslt = connector.getAsPalioConnector().readLine(GET_MAIN_IMAGE_ID_SQL,new Object[] {newsId});
      if (rslt!=null)
         return getImage((Long)rslt[0],thumbnailTypeCode);
      return null;
      }

   /**
    * Returns {URL, width, height} or null when nothing matches.
    */
   public Object[] getImage(Long mediaId, String thumbnailTypeCode)
      throws PalioException
      {
      Object[] rslt;
      // With a thumbnail code, the thumbnail's own id is put into a URL flagged _Thumb=true; the
      // thumbnail type must be active.
      if (thumbnailTypeCode != null) {
         rslt = connector.getAsPalioConnector().readLine(GET_IMAGE_THUMBNAIL_SQL,new Object[] {mediaId,thumbnailTypeCode});
         if (rslt!=null)
            return new Object[] {getMediaUrl((Long)rslt[0],true),rslt[1],rslt[2]};
         return null;         
      } else {         
         // With no thumbnail code, the original media row supplies the id and its size.
         rslt = connector.getAsPalioConnector().readLine(GET_IMAGE_SQL,new Object[] {mediaId});
         if (rslt!=null)
            return new Object[] {getMediaUrl((Long)rslt[0],false),rslt[1],rslt[2]};
         return null;                  
      }
      }

   public String getMediaUrl(@PalioParam(meaning=PalioParamMeaning.MEDIA_ID) Long mediaId)
      {
      // Always builds the URL of the full media, never the thumbnail.
      return getMediaUrl(mediaId, false);
      }
   
   /**
    * See overloaded methods for further details.
    *
    * @param newsID
    * @param langID
    */
   public final String exportNewsML(
      @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
      Long newsID,
      Long langID,
      Map parameters)
      throws PalioException
      {
      // Calls the next overload with a null stylesheet.
      return exportNewsML(connector,newsID,langID,parameters,null);
      }

   /**
    * See overloaded methods for further details.
    *
    * @param newsID
    * @param langID
    * @param parameters
    * @param xslt
    */
   public final String exportNewsML(
      @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
      Long newsID,
      Long langID,
      Map parameters,
      String xslt)
      throws PalioException
      {
      // Returns the export from CMSExporter as a String, passing the connector name as given.
      return exporter.exportNewsML(connector,newsID,langID,parameters,xslt);
      }

   /**
    * See overloaded methods for further details.
    *
    * @param newsID
    * @param langID
    * @param parameters
    * @param xslt
    * @param serverDir
    * @param compress
    * @throws IOException
    */
   public final void exportNewsML(
      @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
      Long newsID,
      Long langID,
      Map parameters,
      String xslt,
      String serverDir,
      Boolean compress)
      throws IOException, PalioException
      {
      // Hands output to CMSExporter along with the server directory and compress flag; nothing is
      // returned.
      exporter.exportNewsML(connector,newsID,langID,parameters,xslt,serverDir,compress);
      }

   /**
    * See overloaded methods for further details.
    *
    * @param newsID
    * @param langID
    * @param includeCategories
    * @param includeMedia
    * @param xslt
    * @param serverDir
    * @param compress
    * @throws IOException
    */
   public final void exportNews(
      @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
      Long newsID,
      Long langID,
      Boolean includeCategories,
      Boolean includeMedia,
      String xslt,
      String serverDir,
      Boolean compress)
      throws IOException, PalioException
      {
      // Every argument goes to CMSExporter unchanged, including the include flags for categories
      // and media.
      exporter.exportNews(connector,newsID,langID,includeCategories,includeMedia,xslt,serverDir,compress);
      }

   /**
    * See overloaded methods for further details.
    *
    * @param newsID
    * @param langID
    * @param includeCategories
    * @param xslt
    */
   public final String exportNews(
      @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
      Long newsID,
      Long langID,
      String outputEncoding,
      Boolean includeCategories,
      String xslt)
      throws IOException, PalioException
      {
      // Returns the export from CMSExporter as a String, passing the requested output encoding.
      return exporter.exportNews(connector,newsID,langID,outputEncoding,includeCategories,xslt);
      }

   public final String exportNews(
      @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
      Long newsID,
      Long langID,
      String outputEncoding,
      Boolean includeCategories)
      throws IOException, PalioException
      {
      // Same as the full overload with a null stylesheet.
      return exportNews(connector,newsID,langID,outputEncoding,includeCategories,null);
      }

   /**
    * See overloaded methods for further details.
    *
    * @param newsID
    * @param langID
    * @param includeCategories
    * @throws IOException
    * @throws PalioException
    */
   public final String exportNews(
      Long newsID,
      Long langID,
      String outputEncoding,
      Boolean includeCategories)
      throws IOException,PalioException
      {
      // The connector name is fixed to "palio", not taken from this module's connector.
      return exportNews("palio",newsID,langID,outputEncoding,includeCategories,null);
      }

   /**
    * See overloaded methods for further details.
    *
    * @param newsID
    * @param outputEncoding
    * @param includeCategories
    * @throws IOException
    * @throws PalioException
    */
   public final String exportNews(Long newsID, String outputEncoding, Boolean includeCategories)
      throws IOException,PalioException
      {
      // Uses the "palio" connector with a null language id and no stylesheet.
      return exportNews("palio",newsID,null,outputEncoding,includeCategories,null);
      }

   /**
    * See overloaded methods for further details.
    *
    * @param newsID
    * @param includeCategories
    * @throws IOException
    * @throws PalioException
    */
   public final String exportNews(Long newsID, Boolean includeCategories)
      throws IOException,PalioException
      {
      // Adds "UTF-8" as the encoding to the previous overload's defaults.
      return exportNews("palio",newsID,null,"UTF-8",includeCategories,null);
      }

   /**
    * See overloaded methods for further details.
    *
    * @param newsID
    * @throws IOException
    * @throws PalioException
    */
   public final String exportNews(Long newsID)
      throws IOException,PalioException
      {
      // Uses UTF-8 and includes categories, on the "palio" connector with no language id and no
      // stylesheet.
      return exportNews("palio",newsID,null,"UTF-8",Boolean.TRUE,null);
      }
   }
