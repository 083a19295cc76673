package palio.modules.cms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers of the cms module: turn the web addresses and e-mail addresses written in a news
 * text into HTML links. Addresses already inside a tag or an attribute (preceded by a quote, '=',
 * '/' or '>' or another address character) are left as they are.
 */
public final class CMSUtil
   {
   /** http://, https:// or ftp:// addresses, and addresses starting with www. */
   private static final Pattern URL_PATTERN = Pattern.compile(
      "(?<![\\w\"'=/>@.:-])((?:https?|ftp)://[^\\s<>\"']+|www\\.[^\\s<>\"']+)",
      Pattern.CASE_INSENSITIVE);

   private static final Pattern EMAIL_PATTERN = Pattern.compile(
      "(?<![\\w\"'=/>:.+-])([\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)*\\.[a-zA-Z]{2,})(?![\\w@])");

   /** Punctuation that ends a sentence rather than the address. */
   private static final String TRAILING_PUNCTUATION = ".,;:!?)]}";

   private static final String ELLIPSIS = "...";

   private CMSUtil()
      {
      }

   /**
    * Wraps every web address of the text in &lt;a href&gt;. Addresses starting with www. get
    * http:// in the link. With maxLinkLength, a shown address longer than that is cut to
    * maxLinkLength characters ending with "...".
    */
   public static String createUrlLinks(String text, Long maxLinkLength)
      {
      if (text == null)
         return null;
      Matcher matcher = URL_PATTERN.matcher(text);
      StringBuffer result = new StringBuffer(text.length() + 64);
      while (matcher.find())
         {
         String url = matcher.group(1);
         String trailing = "";
         while (url.length() > 0 && TRAILING_PUNCTUATION.indexOf(url.charAt(url.length()-1)) >= 0)
            {
            trailing = url.charAt(url.length()-1) + trailing;
            url = url.substring(0, url.length()-1);
            }
         String href = url.regionMatches(true, 0, "www.", 0, 4) ? "http://" + url : url;
         String shown = url;
         if (maxLinkLength != null && shown.length() > maxLinkLength.longValue())
            {
            int keep = (int)Math.max(0, maxLinkLength.longValue() - ELLIPSIS.length());
            shown = shown.substring(0, keep) + ELLIPSIS;
            }
         matcher.appendReplacement(result, Matcher.quoteReplacement(
            "<a href=\"" + href + "\">" + shown + "</a>" + trailing));
         }
      matcher.appendTail(result);
      return result.toString();
      }

   /**
    * Wraps every e-mail address of the text in &lt;a href="mailto:..."&gt;.
    */
   public static String createEmailLinks(String text)
      {
      if (text == null)
         return null;
      Matcher matcher = EMAIL_PATTERN.matcher(text);
      StringBuffer result = new StringBuffer(text.length() + 64);
      while (matcher.find())
         {
         String address = matcher.group(1);
         matcher.appendReplacement(result, Matcher.quoteReplacement(
            "<a href=\"mailto:" + address + "\">" + address + "</a>"));
         }
      matcher.appendTail(result);
      return result.toString();
      }
   }
