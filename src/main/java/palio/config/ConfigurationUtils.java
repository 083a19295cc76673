package palio.config;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers for reading the XML configuration files (config.xml and the instance files).
 * Every helper accepts null for the element it reads, so a missing optional element reads as
 * "nothing set".
 *
 * <br><strong>Properties of an element</strong> are its attributes plus its direct
 * <code>&lt;param name="..." value="..."/&gt;</code> children; a param overrides an attribute of
 * the same name:<pre>
 * &lt;connector name="palio" url="jdbc:postgresql://127.0.0.1/demo"&gt;
 *      &lt;param name="user" value="postgres"/&gt;
 *      &lt;param name="password" value=""/&gt;
 * &lt;/connector&gt;</pre>
 */
public final class ConfigurationUtils {
  /** Name of the child elements that carry one property each. */
  public static final String PARAM_ELEMENT = "param";

  private ConfigurationUtils() {
  }

  /**
   * Parses an XML file.
   *
   * @param file the file to parse.
   * @return the parsed document, or null when file is null.
   */
  public static Document loadDocumentFromFile(File file) throws ParserConfigurationException, SAXException, IOException {
    if (file == null) return null;
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
  }

  /**
   * Returns the first direct child of element named name. When there is none and the element
   * itself is named name, the element is returned, so a file whose root is the wanted element
   * reads the same as one that wraps it.
   *
   * @return the element found, or null.
   */
  public static Element getElement(Element element, String name) {
    if (element == null || name == null) return null;
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element && name.equals(node.getNodeName()))
        return (Element) node;
    }
    return name.equals(element.getNodeName()) ? element : null;
  }

  /**
   * Returns the direct children of element named name, in document order.
   *
   * @return a list, empty when element is null or has no such children.
   */
  public static List<Element> getElements(Element element, String name) {
    if (element == null || name == null) return Collections.emptyList();
    List<Element> result = new ArrayList<Element>();
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element && name.equals(node.getNodeName()))
        result.add((Element) node);
    }
    return result;
  }

  /**
   * Returns the values of the named attributes, in the order the names are given. An attribute
   * that is absent (or a null element) gives null at its index.
   */
  public static String[] getAttribiutes(Element element, String... names) {
    String[] values = new String[names.length];
    if (element == null) return values;
    for (int i = 0; i < names.length; i++) {
      if (names[i] != null && element.hasAttribute(names[i]))
        values[i] = element.getAttribute(names[i]);
    }
    return values;
  }

  /** Returns true when the text is not null and not blank. */
  public static boolean isFilled(String text) {
    return text != null && text.trim().length() > 0;
  }

  /** Returns true only for "true" in any case (surrounding blanks ignored); null gives false. */
  public static boolean parseBoolean(String text) {
    return text != null && Boolean.parseBoolean(text.trim());
  }

  /**
   * Returns the properties of an element: its attributes plus its direct param children.
   *
   * @return new Properties, empty for a null element.
   */
  public static Properties getProperties(Element element) {
    Properties properties = new Properties();
    properties.putAll(getParams(element));
    return properties;
  }

  /**
   * Returns the properties of an element (see {@link #getProperties(Element)}) as a map that keeps
   * the document order.
   *
   * @return a new map, empty for a null element.
   */
  public static Map<String, String> getParams(Element element) {
    Map<String, String> params = new LinkedHashMap<String, String>();
    if (element == null) return params;
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node attribute = attributes.item(i);
      params.put(attribute.getNodeName(), attribute.getNodeValue());
    }
    for (Element param : getElements(element, PARAM_ELEMENT)) {
      String name = param.getAttribute("name");
      if (name.length() > 0)
        params.put(name, param.getAttribute("value"));
    }
    return params;
  }

  /**
   * Returns the properties of a service shortcut element (such as &lt;designer&gt;) with the
   * "class" property set to the given service class.
   */
  public static Properties createPropertiesForService(Element element, String serviceClass) {
    Properties properties = getProperties(element);
    if (serviceClass != null)
      properties.setProperty("class", serviceClass);
    return properties;
  }

  /**
   * Returns a filter accepting plain files whose name ends with suffix, ignoring case; a null
   * suffix accepts every plain file.
   */
  public static FileFilter endsWithFilter(final String suffix) {
    final String lowerSuffix = suffix == null ? "" : suffix.toLowerCase();
    return new FileFilter() {
      public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(lowerSuffix);
      }
    };
  }
}
