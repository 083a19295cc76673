package palio.modules.html;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters the tags of an HTML text by a white list (only the listed tags and attributes stay) or a
 * black list (the listed tags, or the listed attributes of a tag, are removed). Text between tags is
 * kept; a '<' that opens no tag is escaped.
 * <p>
 * The map's keys are tag names (any case). A value names attributes: a Collection, an Object[] or a
 * String of names separated by commas or spaces. White list: a listed tag keeps only the named
 * attributes (none when the value is empty). Black list: an empty value removes the tag, otherwise
 * the tag stays without the named attributes.
 */
public class FilterUtil {

  private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
  private static final Pattern TAG = Pattern.compile("<\\s*(/?)\\s*([a-zA-Z][a-zA-Z0-9:_-]*)((?:\"[^\"]*\"|'[^']*'|[^>\"'])*)>");
  private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=/\"'>]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");

  public FilterUtil() {
  }

  /**
   * Filters the tags of html.
   * @param html text to filter
   * @param tags tag name to attribute names
   * @param white true for a white list, false for a black list
   * @return the filtered text
   */
  public String abstractkList(String html, Map tags, boolean white) {
    Map<String, Set<String>> rules = new HashMap<String, Set<String>>();
    if (tags != null) {
      for (Iterator it = tags.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        rules.put(String.valueOf(entry.getKey()).toLowerCase(), attributeNames(entry.getValue()));
      }
    }

    StringBuilder out = new StringBuilder(html.length());
    int pos = 0;
    while (pos < html.length()) {
      int lt = html.indexOf('<', pos);
      if (lt < 0) {
        out.append(html, pos, html.length());
        break;
      }
      out.append(html, pos, lt);
      Matcher comment = COMMENT.matcher(html).region(lt, html.length());
      if (comment.lookingAt()) {
        if (!white) {
          out.append(comment.group());
        }
        pos = comment.end();
        continue;
      }
      Matcher tag = TAG.matcher(html).region(lt, html.length());
      if (!tag.lookingAt()) {
        out.append("&lt;");
        pos = lt + 1;
        continue;
      }
      pos = tag.end();
      String name = tag.group(2).toLowerCase();
      boolean closing = tag.group(1).length() > 0;
      boolean listed = rules.containsKey(name);
      Set<String> attributes = rules.get(name);
      if (white) {
        if (listed) {
          out.append(closing ? "</" + name + '>' : buildTag(name, tag.group(3), attributes, true));
        }
      } else if (!listed) {
        out.append(tag.group());
      } else if (!attributes.isEmpty()) {
        out.append(closing ? "</" + name + '>' : buildTag(name, tag.group(3), attributes, false));
      }
    }
    return out.toString();
  }

  /* rebuilds an opening tag keeping (keep=true) or dropping (keep=false) the named attributes */
  private static String buildTag(String name, String attributeText, Set<String> names, boolean keep) {
    StringBuilder buf = new StringBuilder(name.length() + attributeText.length() + 2);
    buf.append('<').append(name);
    Matcher m = ATTRIBUTE.matcher(attributeText);
    while (m.find()) {
      if (names.contains(m.group(1).toLowerCase()) == keep) {
        buf.append(' ').append(m.group(1));
        if (m.group(2) != null) {
          buf.append('=').append(m.group(2));
        }
      }
    }
    if (attributeText.trim().endsWith("/")) {
      buf.append(" /");
    }
    return buf.append('>').toString();
  }

  /* the attribute names a map value lists, lower case */
  private static Set<String> attributeNames(Object value) {
    Set<String> names = new HashSet<String>();
    if (value instanceof Collection) {
      for (Object o : (Collection) value) {
        if (o != null) names.add(o.toString().trim().toLowerCase());
      }
    } else if (value instanceof Object[]) {
      for (Object o : (Object[]) value) {
        if (o != null) names.add(o.toString().trim().toLowerCase());
      }
    } else if (value != null) {
      for (String s : value.toString().split("[,\\s]+")) {
        if (s.length() > 0) names.add(s.toLowerCase());
      }
    }
    return names;
  }
}
