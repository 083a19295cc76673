/*
 * Builds a DOM document for one news row and its language, item, category and media rows, read
 * through an SQL connector, and serializes it to text. The public export methods pick the
 * connector, call createNewsML or createNews, then pass the document through transform, with or
 * without a stylesheet. The file variants also collect named byte arrays in an insertion-ordered
 * map, which write turns into loose files or one zip archive. createNews fills that map with media
 * contents only when the caller hands it one. The shared helpers add elements in call order, so
 * the order of the builder's steps is the order of the output.
 */
package palio.modules.cms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 * Exports one news item of the cms tables (W_NEWS and the tables around it) as XML: either as
 * NewsML 1.2 or in the module's own plain format, optionally passed through an XSLT stylesheet
 * (given as the stylesheet's text), returned as text or written into a directory (optionally as
 * a zip archive).
 * <p>The plain format:
 * <pre>
 * &lt;news id="12" type="ART" publicationDate="2024-01-02T10:00:00" expireDate="..."
 *       urgency="3" firstPage="Y" status="A"&gt;
 *   &lt;content language="pl"&gt;
 *     &lt;title&gt;...&lt;/title&gt;&lt;lead&gt;...&lt;/lead&gt;&lt;body&gt;...&lt;/body&gt;
 *     &lt;items&gt;&lt;item name="author" type="T"&gt;...&lt;/item&gt;&lt;/items&gt;
 *   &lt;/content&gt;
 *   &lt;categories&gt;&lt;category id="3" code="SPORT" main="Y"&gt;Sport&lt;/category&gt;&lt;/categories&gt;
 *   &lt;media&gt;&lt;medium id="34" fileName="a.jpg" mimeType="image/jpeg" main="Y" width="640"
 *           height="480" file="media/34_a.jpg"/&gt;&lt;/media&gt;
 * &lt;/news&gt;
 * </pre>
 * One content element per language (only the given language when a language id is given);
 * categories and media only when asked for; item types are T (text), D (date), N (number) and
 * M (media id). Attributes without a value are left out. Files written into a directory are named
 * news_&lt;id&gt;[_&lt;languageId&gt;].xml (newsml_... for NewsML), media files
 * media/&lt;mediaId&gt;_&lt;fileName&gt;; with compression they all go into one
 * news_&lt;id&gt;[_&lt;languageId&gt;].zip (newsml_...zip).
 * <p>A null connector name means the instance's data connector.
 */
public class CMSExporter
   {
   /**
    * Used for the bytes of written files, for text media content, for the file exports' declared
    * encoding, and when exportNews is given no encoding.
    */
   private static final String DEFAULT_ENCODING = "UTF-8";
   /**
    * The slash makes media names paths: write creates a media subdirectory for them, or stores
    * them under that folder inside the zip.
    */
   private static final String MEDIA_DIRECTORY = "media/";
   /**
    * For example 2024-01-02T10:00:00; applies to the news dates and to date items.
    */
   private static final String PLAIN_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
   /**
    * For example 20240102T100000; used for every timestamp in NewsML.
    */
   private static final String NEWSML_DATE_FORMAT = "yyyyMMdd'T'HHmmss";

   /**
    * The builders read the row by position: 0 id, 1 publication date, 2 expire date, 3 urgency, 4
    * first page, 5 status, 6 type code, so the column order must stay as it is.
    */
   private final static String GET_NEWS_SQL =
      "select n.ID, n.PUBLICATION_DATE, n.EXPIRE_DATE, n.URGENCY, n.FIRST_PAGE, n.STATUS, " +
      "(select t.CODE from W_NEWS_TYPES t where t.ID=n.TYPE_ID) " +
      "from W_NEWS n " +
      "where n.ID=?";
   /**
    * Positions 0 language id, 1 code, 2 title, 3 lead, 4 content. It ends in its where clause
    * because readContents appends a language filter and the order by.
    */
   private final static String GET_CONTENTS_SQL =
      "select l.ID, l.CODE, std.TITLE, std.LEAD, std.CONTENT " +
      "from W_NEWS_STD_ITEMS std, W_LANGUAGES l " +
      "where l.ID=std.LANGUAGE_ID and std.NEWS_ID=?";
   /**
    * Positions 0 name, 1 type, 2 date, 3 number, 4 text, 5 media id; itemValue chooses among 2 to
    * 5 by the type. Takes the news id and then the language id.
    */
   private final static String GET_ITEMS_SQL =
      "select nit.NAME, nit.TYPE, ni.DATE_ITEM, ni.NUMERIC_ITEM, ni.TEXT_ITEM, ni.MEDIA_ITEM_ID " +
      "from W_NEWS_ITEMS ni, W_NEWS_ITEM_TYPES nit " +
      "where nit.ID=ni.TYPE_ID and ni.NEWS_ID=? and ni.LANGUAGE_ID=? " +
      "order by nit.NAME";
   /**
    * Positions 0 id, 1 code, 2 name, 3 main flag.
    */
   private final static String GET_CATEGORIES_SQL =
      "select c.ID, c.CODE, c.NAME, nc.IS_MAIN " +
      "from W_NEWS_CATEGORIES nc, W_CATEGORIES c " +
      "where c.ID=nc.CATEGORY_ID and nc.NEWS_ID=? " +
      "order by c.ID";
   /**
    * Positions 0 id, 1 file name, 2 mime type value, 3 main flag, 4 width, 5 height.
    */
   private final static String GET_MEDIA_SQL =
      "select m.ID, m.FILE_NAME, (select VALUE from P_MIME_TYPES where ID=m.P_MIME_TYPE_ID), nm.IS_MAIN, m.WIDTH, m.HEIGHT " +
      "from W_NEWS_MEDIA nm, W_MEDIA m " +
      "where m.ID=nm.MEDIA_ID and nm.NEWS_ID=? " +
      "order by m.ID";
   /**
    * Run once per medium, apart from the listing, to fetch its stored content.
    */
   private final static String GET_MEDIA_CONTENT_SQL =
      "select CONTENT from W_MEDIA where ID=?";

   /**
    * Supplies the default data connector, named connectors, and the provider name written into
    * NewsML.
    */
   private final Instance instance;

   public CMSExporter(Instance instance)
      {
      this.instance = instance;
      }

   //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
   // NewsML
   //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

   /**
    * Returns the news as NewsML 1.2. The parameters become Property elements of the NewsEnvelope
    * and, with a stylesheet, its parameters.
    */
   public String exportNewsML(String connectorName, Long newsID, Long langID, Map parameters, String xslt)
      throws PalioException
      {
      // No encoding is passed, so the declaration keeps the transformer's default.
      SQLConnectable connection = getConnection(connectorName);
      Document xml = createNewsML(connection, newsID, langID, parameters);
      return transform(xml, xslt, parameters, null);
      }

   /**
    * Writes the news as NewsML 1.2 (UTF-8) into the directory.
    */
   public void exportNewsML(String connectorName, Long newsID, Long langID, Map parameters, String xslt,
      String serverDir, Boolean compress)
      throws IOException, PalioException
      {
      // UTF-8 is declared so the declaration matches the bytes produced by getBytes just below.
      String xml = transform(createNewsML(getConnection(connectorName), newsID, langID, parameters), xslt,
         parameters, DEFAULT_ENCODING);
      // Only one entry; write also uses the name for the archive when compressing.
      Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
      // For news 12 and language 3 this gives newsml_12_3, and newsml_12 without a language.
      String name = fileName("newsml", newsID, langID);
      files.put(name + ".xml", xml.getBytes(DEFAULT_ENCODING));
      write(serverDir, name, files, compress);
      }

   private Document createNewsML(SQLConnectable connection, Long newsID, Long langID, Map parameters)
      throws PalioException
      {
      // Fails before anything is built when the news id has no row.
      Object[] news = readNews(connection, newsID);
      SimpleDateFormat dateFormat = new SimpleDateFormat(NEWSML_DATE_FORMAT);
      Date publicationDate = (Date)news[1];
      // The provider appears in both ProviderId and PublicIdentifier.
      String provider = instance.getName();

      Document xml = newDocument();
      Element root = addElement(xml, xml, "NewsML");
      root.setAttribute("Version", "1.2");

      Element envelope = addElement(xml, root, "NewsEnvelope");
      // The current time, not a date of the news.
      addElement(xml, envelope, "DateAndTime", dateFormat.format(new Date()));
      // Without parameters the envelope has no Property elements. A null value becomes the text
      // "null" here, while transform skips it as a stylesheet parameter.
      if (parameters != null)
         for (Iterator i = parameters.entrySet().iterator(); i.hasNext();)
            {
            Map.Entry entry = (Map.Entry)i.next();
            Element property = addElement(xml, envelope, "Property");
            property.setAttribute("FormalName", String.valueOf(entry.getKey()));
            property.setAttribute("Value", String.valueOf(entry.getValue()));
            }

      Element item = addElement(xml, root, "NewsItem");
      Element identifier = addElement(xml, addElement(xml, item, "Identification"), "NewsIdentifier");
      // The publication day as yyyyMMdd, or empty when that date is null; reused in the URN.
      String dateId = publicationDate != null ? new SimpleDateFormat("yyyyMMdd").format(publicationDate) : "";
      addElement(xml, identifier, "ProviderId", provider);
      addElement(xml, identifier, "DateId", dateId);
      addElement(xml, identifier, "NewsItemId", String.valueOf(news[0]));
      Element revision = addElement(xml, identifier, "RevisionId", "1");
      revision.setAttribute("PreviousRevision", "0");
      revision.setAttribute("Update", "N");
      // Provider portal, day 20240102 and id 12 give urn:newsml:portal:20240102:12:1, with the
      // revision fixed at 1.
      addElement(xml, identifier, "PublicIdentifier", "urn:newsml:" + provider + ":" + dateId + ":" + news[0] + ":1");

      Element management = addElement(xml, item, "NewsManagement");
      addElement(xml, management, "NewsItemType").setAttribute("FormalName", "News");
      addElement(xml, management, "FirstCreated", publicationDate != null ? dateFormat.format(publicationDate) : "");
      addElement(xml, management, "ThisRevisionCreated", dateFormat.format(new Date()));
      // Only status A maps to Usable; any other value, null included, gives Withheld.
      addElement(xml, management, "Status").setAttribute("FormalName", "A".equals(news[5]) ? "Usable" : "Withheld");
      if (news[3] != null)
         addElement(xml, management, "Urgency").setAttribute("FormalName", String.valueOf(news[3]));

      Element component = addElement(xml, item, "NewsComponent");
      Element metadata = addElement(xml, component, "DescriptiveMetadata");
      // The type code becomes a Type property only when present.
      if (news[6] != null)
         addProperty(xml, metadata, "Type", news[6]);
      // Unlike the plain format, categories are always listed here, and only their codes are used.
      for (Object[] category : read(connection, GET_CATEGORIES_SQL, new Object[] {newsID}))
         addProperty(xml, metadata, "Category", category[1]);

      // One nested NewsComponent per language row, in language id order.
      for (Object[] content : readContents(connection, newsID, langID))
         {
         Element languageComponent = addElement(xml, component, "NewsComponent");
         languageComponent.setAttribute("xml:lang", String.valueOf(content[1]));
         Element lines = addElement(xml, languageComponent, "NewsLines");
         // HeadLine is always written, empty for a null title, whereas SubHeadLine appears only
         // when a lead exists.
         addElement(xml, lines, "HeadLine", text(content[2]));
         if (content[3] != null)
            addElement(xml, lines, "SubHeadLine", text(content[3]));
         Element languageMetadata = addElement(xml, languageComponent, "DescriptiveMetadata");
         addElement(xml, languageMetadata, "Language").setAttribute("FormalName", String.valueOf(content[1]));
         // Items are read per language by content[0]; each becomes a Property named after the
         // item.
         for (Object[] newsItem : read(connection, GET_ITEMS_SQL, new Object[] {newsID, content[0]}))
            addProperty(xml, languageMetadata, (String)newsItem[0], itemValue(newsItem, dateFormat));
         Element contentItem = addElement(xml, languageComponent, "ContentItem");
         addElement(xml, contentItem, "MediaType").setAttribute("FormalName", "Text");
         addElement(xml, contentItem, "MimeType").setAttribute("FormalName", "text/html");
         // The body goes in as a text node, so any HTML in it is escaped on output instead of
         // embedded as markup.
         addElement(xml, contentItem, "DataContent", text(content[4]));
         }
      return xml;
      }

   /**
    * Unlike setAttribute, a null value here still gives the attribute, as an empty Value.
    */
   private static void addProperty(Document xml, Element parent, String name, Object value)
      {
      Element property = addElement(xml, parent, "Property");
      property.setAttribute("FormalName", name);
      property.setAttribute("Value", value != null ? value.toString() : "");
      }

   //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
   // Plain XML
   //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

   /**
    * Writes the news in the plain format (UTF-8) into the directory, with the media files when
    * includeMedia is true.
    */
   public void exportNews(String connectorName, Long newsID, Long langID, Boolean includeCategories,
      Boolean includeMedia, String xslt, String serverDir, Boolean compress)
      throws IOException, PalioException
      {
      // The map is filled by createNews only when media are requested.
      SQLConnectable connection = getConnection(connectorName);
      Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
      // Boolean.TRUE.equals treats a null flag as false.
      Document xml = createNews(connection, newsID, langID, Boolean.TRUE.equals(includeCategories),
         Boolean.TRUE.equals(includeMedia) ? files : null);
      String name = fileName("news", newsID, langID);
      // The XML goes first, ahead of the media files collected while it was built.
      Map<String, byte[]> allFiles = new LinkedHashMap<String, byte[]>();
      // No parameters are passed, so a stylesheet gets none.
      allFiles.put(name + ".xml", transform(xml, xslt, null, DEFAULT_ENCODING).getBytes(DEFAULT_ENCODING));
      allFiles.putAll(files);
      write(serverDir, name, allFiles, compress);
      }

   /**
    * Returns the news in the plain format, declared in the given encoding (UTF-8 when null).
    */
   public String exportNews(String connectorName, Long newsID, Long langID, String outputEncoding,
      Boolean includeCategories, String xslt)
      throws IOException, PalioException
      {
      SQLConnectable connection = getConnection(connectorName);
      // Passing no map leaves out the media element entirely.
      Document xml = createNews(connection, newsID, langID, Boolean.TRUE.equals(includeCategories), null);
      return transform(xml, xslt, null, outputEncoding != null ? outputEncoding : DEFAULT_ENCODING);
      }

   /**
    * Builds the plain document. With mediaFiles, the media are listed and their contents put
    * into the map under the names the XML gives them.
    */
   private Document createNews(SQLConnectable connection, Long newsID, Long langID, boolean includeCategories,
      Map<String, byte[]> mediaFiles)
      throws PalioException
      {
      // Fails before anything is built when the news id has no row.
      Object[] news = readNews(connection, newsID);
      SimpleDateFormat dateFormat = new SimpleDateFormat(PLAIN_DATE_FORMAT);

      Document xml = newDocument();
      Element root = addElement(xml, xml, "news");
      // Null columns leave their attributes out through setAttribute.
      setAttribute(root, "id", news[0]);
      setAttribute(root, "type", news[6]);
      // The date columns are cast to java.util.Date before formatting.
      setAttribute(root, "publicationDate", news[1] != null ? dateFormat.format((Date)news[1]) : null);
      setAttribute(root, "expireDate", news[2] != null ? dateFormat.format((Date)news[2]) : null);
      setAttribute(root, "urgency", news[3]);
      setAttribute(root, "firstPage", news[4]);
      setAttribute(root, "status", news[5]);

      for (Object[] content : readContents(connection, newsID, langID))
         {
         Element contentElement = addElement(xml, root, "content");
         setAttribute(contentElement, "language", content[1]);
         // Title, lead and body are always written, empty when null.
         addElement(xml, contentElement, "title", text(content[2]));
         addElement(xml, contentElement, "lead", text(content[3]));
         addElement(xml, contentElement, "body", text(content[4]));
         LinkedList<Object[]> items = read(connection, GET_ITEMS_SQL, new Object[] {newsID, content[0]});
         // The items element is only added when the language has at least one item.
         if (!items.isEmpty())
            {
            Element itemsElement = addElement(xml, contentElement, "items");
            for (Object[] item : items)
               {
               Element itemElement = addElement(xml, itemsElement, "item", itemValue(item, dateFormat));
               setAttribute(itemElement, "name", item[0]);
               setAttribute(itemElement, "type", item[1]);
               }
            }
         }

      if (includeCategories)
         {
         // Once asked for, the element is present even when the news has no categories.
         Element categories = addElement(xml, root, "categories");
         for (Object[] category : read(connection, GET_CATEGORIES_SQL, new Object[] {newsID}))
            {
            Element categoryElement = addElement(xml, categories, "category", text(category[2]));
            setAttribute(categoryElement, "id", category[0]);
            setAttribute(categoryElement, "code", category[1]);
            setAttribute(categoryElement, "main", category[3]);
            }
         }

      if (mediaFiles != null)
         {
         // Present whenever a map is given, even with no media rows.
         Element media = addElement(xml, root, "media");
         for (Object[] medium : read(connection, GET_MEDIA_SQL, new Object[] {newsID}))
            {
            // Medium 34 named my photo.jpg gives media/34_my photo.jpg cleaned to
            // media/34_my_photo.jpg; a null name gives media/34_.
            String file = MEDIA_DIRECTORY + medium[0] + "_" + safeFileName(medium[1] != null ? medium[1].toString() : "");
            Element mediumElement = addElement(xml, media, "medium");
            setAttribute(mediumElement, "id", medium[0]);
            // The raw stored name is kept here, while the file attribute holds the cleaned path.
            setAttribute(mediumElement, "fileName", medium[1]);
            setAttribute(mediumElement, "mimeType", medium[2]);
            setAttribute(mediumElement, "main", medium[3]);
            setAttribute(mediumElement, "width", medium[4]);
            setAttribute(mediumElement, "height", medium[5]);
            setAttribute(mediumElement, "file", file);
            // A missing row yields an empty byte array through toBytes.
            Object[] row = connection.readLine(GET_MEDIA_CONTENT_SQL, new Object[] {medium[0]});
            // The key equals the file attribute, so each reference in the XML matches a written
            // file or zip entry.
            mediaFiles.put(file, toBytes(row != null ? row[0] : null));
            }
         }
      return xml;
      }

   //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
   // Helpers
   //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

   private SQLConnectable getConnection(String connectorName)
      {
      // A null name selects the data connector; any other name is looked up through the instance.
      if (connectorName == null)
         return instance.getDataConnector();
      return instance.getAsPalioConnector(connectorName);
      }

   private static Object[] readNews(SQLConnectable connection, Long newsID)
      throws PalioException
      {
      Object[] news = connection.readLine(GET_NEWS_SQL, new Object[] {newsID});
      // The message key is passed with the news id as its argument.
      if (news == null)
         throw new PalioException("Module.CMS.Error.WrongNewsId", newsID);
      return news;
      }

   private static LinkedList<Object[]> readContents(SQLConnectable connection, Long newsID, Long langID)
      throws PalioException
      {
      // The language filter must come before the order by, hence the two concatenations.
      if (langID != null)
         return read(connection, GET_CONTENTS_SQL + " and std.LANGUAGE_ID=? order by l.ID", new Object[] {newsID, langID});
      return read(connection, GET_CONTENTS_SQL + " order by l.ID", new Object[] {newsID});
      }

   /**
    * Suppresses the unchecked conversion of the connector's result to a typed list.
    */
   @SuppressWarnings("unchecked")
   private static LinkedList<Object[]> read(SQLConnectable connection, String sql, Object[] params)
      throws PalioException
      {
      return connection.read(sql, params);
      }

   /** The value of a W_NEWS_ITEMS row by its type, as text. */
   private static String itemValue(Object[] item, SimpleDateFormat dateFormat)
      {
      // Type D formats the date column, N takes the number, M the media id; T and any other type
      // take the text column. A null date gives an empty text.
      Object value;
      if ("D".equals(item[1]))
         value = item[2] != null ? dateFormat.format((Date)item[2]) : null;
      else if ("N".equals(item[1]))
         value = item[3];
      else if ("M".equals(item[1]))
         value = item[5];
      else
         value = item[4];
      return text(value);
      }

   private static String text(Object value)
      {
      // Null becomes an empty string, so text nodes and item values are never null.
      return value != null ? value.toString() : "";
      }

   private static byte[] toBytes(Object content)
      throws PalioException
      {
      // A missing content gives an empty file, not a failure.
      if (content == null)
         return new byte[0];
      // Binary content is used as it is; anything else is taken as text and encoded as UTF-8.
      if (content instanceof byte[])
         return (byte[])content;
      try
         {
         return content.toString().getBytes(DEFAULT_ENCODING);
         }
      catch (IOException e)
         {
         throw new PalioException(e);
         }
      }

   /** Keeps letters, digits, dots, dashes and underscores of a stored file name. */
   private static String safeFileName(String name)
      {
      // Java's \w is ASCII-only here, so zdjęcie 1.jpg becomes zdj_cie_1.jpg; slashes also turn
      // into underscores, so a stored name cannot add directories.
      return name.replaceAll("[^\\w.-]", "_");
      }

   private static String fileName(String prefix, Long newsID, Long langID)
      {
      // News 12 with language 3 gives news_12_3, or news_12 without a language.
      return prefix + "_" + newsID + (langID != null ? "_" + langID : "");
      }

   private static Document newDocument()
      throws PalioException
      {
      try
         {
         // A fresh empty document for each export.
         return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         }
      catch (ParserConfigurationException e)
         {
         throw new PalioException(e);
         }
      }

   private static Element addElement(Document xml, org.w3c.dom.Node parent, String name)
      {
      Element element = xml.createElement(name);
      // Children are appended in call order, which fixes their order in the output. For the root
      // the parent is the document itself, so each builder calls this once at that level.
      parent.appendChild(element);
      return element;
      }

   private static Element addElement(Document xml, org.w3c.dom.Node parent, String name, String text)
      {
      Element element = addElement(xml, parent, name);
      // The text is stored as a text node, so markup characters are escaped on serialization.
      element.appendChild(xml.createTextNode(text));
      return element;
      }

   private static void setAttribute(Element element, String name, Object value)
      {
      // Null values leave the attribute out.
      if (value != null)
         element.setAttribute(name, value.toString());
      }

   /**
    * Serializes the document, through the stylesheet when one is given. The map's entries are
    * passed as stylesheet parameters; a given encoding overrides the output's.
    */
   private static String transform(Document xml, String xslt, Map parameters, String encoding)
      throws PalioException
      {
      try
         {
         TransformerFactory factory = TransformerFactory.newInstance();
         // Without a stylesheet an identity transformer copies the document unchanged, with
         // indentation switched on.
         Transformer transformer = xslt != null
            ? factory.newTransformer(new StreamSource(new StringReader(xslt)))
            : factory.newTransformer();
         if (xslt == null)
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         // The result is a StringWriter, so the encoding only changes the declaration, not the
         // returned characters.
         if (encoding != null)
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
         // Parameters reach the transformer only with a stylesheet, and entries with a null value
         // are skipped.
         if (xslt != null && parameters != null)
            for (Iterator i = parameters.entrySet().iterator(); i.hasNext();)
               {
               Map.Entry entry = (Map.Entry)i.next();
               if (entry.getValue() != null)
                  transformer.setParameter(String.valueOf(entry.getKey()), entry.getValue());
               }
         StringWriter result = new StringWriter();
         transformer.transform(new DOMSource(xml), new StreamResult(result));
         return result.toString();
         }
      catch (TransformerException e)
         {
         // Any transformer failure, including a bad stylesheet text, is wrapped with this message
         // key.
         throw new PalioException("Module.CMS.Error.Export", e);
         }
      }

   /**
    * Writes the files into the directory (made when missing), or with compress into the archive
    * &lt;name&gt;.zip there.
    */
   private static void write(String serverDir, String name, Map<String, byte[]> files, Boolean compress)
      throws IOException
      {
      File directory = new File(serverDir);
      // An existing regular file at that path also fails here, since it is no directory and mkdirs
      // cannot create one.
      if (!directory.isDirectory() && !directory.mkdirs())
         throw new IOException("Cannot create directory " + directory);
      if (Boolean.TRUE.equals(compress))
         {
         // An existing archive of the same name is overwritten; entries keep the map's order and
         // media keep their media folder prefix.
         ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(directory, name + ".zip")));
         try
            {
            for (Map.Entry<String, byte[]> file : files.entrySet())
               {
               zip.putNextEntry(new ZipEntry(file.getKey()));
               zip.write(file.getValue());
               zip.closeEntry();
               }
            }
         finally
            {
            // Closing in finally also ends the archive, even after a failed entry.
            zip.close();
            }
         }
      else
         {
         for (Map.Entry<String, byte[]> file : files.entrySet())
            {
            File target = new File(directory, file.getKey());
            File parent = target.getParentFile();
            // For the XML file the parent is the directory itself; for media it is the media
            // subdirectory, created on first use.
            if (!parent.isDirectory() && !parent.mkdirs())
               throw new IOException("Cannot create directory " + parent);
            // Existing files with the same name are overwritten.
            OutputStream out = new FileOutputStream(target);
            try
               {
               out.write(file.getValue());
               }
            finally
               {
               out.close();
               }
            }
         }
      }
   }
