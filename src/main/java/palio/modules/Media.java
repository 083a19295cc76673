/*
 * Exposes media files to scripts as a module: it reads a file's bytes by code, builds checksummed
 * download links, looks up or creates MIME type rows, and produces embed markup for a Flash video
 * player. A media code is turned into an ID through the instance's element-by-code cache, and that
 * ID is then turned into the media element. The link builders are static and take the instance and
 * the client type from the current request. They return null unless the client is html or
 * scheduler. The videoFlash overloads fill in defaults and end in two full variants, which build
 * the object tag by string concatenation.
 */
package palio.modules;

import java.util.Properties;

import jpalio.modules.PalioMethod;
import jpalio.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.pelements.PMedia;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * <p>Obsługa plików multimedialnych</p>
 *
 * <p>Odpowiada za obsługę plików multimedialnych. Umożliwia pozyskiwanie ich zawartości
 * oraz tworzenie adresów dostępowych do nich.</p>
 **/
@SuppressWarnings("UnusedDeclaration")
public final class Media extends Module implements Constants {

	/**
	 * <code>VERSION</code> - wersja modułu
	 **/

	private final static String VERSION = "1.1.4";

	/**
	 * Informuje o wersji modułu
	 *
	 * @return zwraca jego wersję
	 **/

	public String getVersion() {
		return VERSION;
	}

	/**
	 * Rejestracja modułu pod nazwą <code>media</code>
	 **/

	static {
		// Runs once when the class is loaded, registering it with ModuleManager under the name
		// media.
		ModuleManager.registerModule("media", palio.modules.Media.class, 2);
	}

	/**
	 * Passes the instance and parameters to Module. The non-static methods use the instance field,
	 * while the static url methods use the current request's instance.
	 */
	public Media(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	/**
	 * Zwraca zawartość pliku media o podanym kodzie.
	 *
	 * @param code kod pliku
	 * @return zawartość pliku
	 * @throws PalioException w przypadku błędu
	 */
	public byte[] get(@PalioParam(meaning = PalioParamMeaning.MEDIA_CODE) String code) throws PalioException {
		// The code resolves to an ID through the code cache, then to the media element. Unlike the
		// url methods, this applies no client-type check.
		PMedia media = instance.getMedia(instance.getElementByCodeCache().getMedia(code));
		return media.getContent();
	}

	/**
	 * Zwraca URL do pliku media o podanym kodzie.
	 * Zwraca <code>null</code> jeśli typ klienta nie jest równy <code>html</code>
	 * ani <code>scheduler</code>.
	 *
	 * @param code       kod pliku
	 * @param simpleForm czy link ma tworzyć w postaci uproszczonej (przyjazny URL)
	 * @return adres do pliku
	 * @throws PalioException w przypadku błędu
	 */
	public static String url(@PalioParam(meaning = PalioParamMeaning.MEDIA_CODE) String code, Boolean simpleForm) throws PalioException {
		// simpleForm is unboxed, so null throws NullPointerException. True picks the path-style
		// link and false the query-string link.
		return simpleForm ? simpleUrl(code) : url(code);
	}

	/**
	 * Builds a query-string link to the html.media servlet. Its _lu parameter carries the media's
	 * last update time in milliseconds, so a changed file yields a different URL.
	 */
	public static String url(@PalioParam(meaning = PalioParamMeaning.MEDIA_CODE) String code) throws PalioException {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buf = new StringBuilder(640);
		Long ID = instance.getElementByCodeCache().getMedia(code);
		// The media is resolved and its update time read before the client-type test, so this
		// lookup runs even for clients that then get null.
		long lastUpdated = instance.getMedia(ID).getLastUpdated().getTime();
		if ("html".equals(current.getClientType()) || "scheduler".equals(current.getClientType())) {
			//zapisywanie protokolu, hosta i sciezki serwletu
			Page._hostURL(buf, current, instance.mediaSecure(), instance.mediaHost(), null);
			buf.append("html.media?");
			int offset = buf.length();    //odczytuje długość rozpoczęcia do checksumy
			buf.append("_Instance=").append(instance.getName());
			buf.append("&amp;_Option=Palio");
			buf.append("&amp;_ID=").append(ID);
			buf.append("&amp;_lu=").append(lastUpdated);
			// The offset recorded just before _Instance is passed with the buffer to the checksum
			// helper, marking where the parameter part starts. The helper's result is the returned
			// link.
			return Utils.HTTPaddCheckSum(instance.getSID(), buf, offset);
		}
		else return null;
	}

	/**
	 * Builds a path-style link made of the media servlet, the instance name, and then the code
	 * with every dot except the last turned into a slash.
	 */
	public static String simpleUrl(@PalioParam(meaning = PalioParamMeaning.MEDIA_CODE) String code) throws PalioException {
		final String MEDIA_SERVLET = "media";

		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buff = new StringBuilder(640);
		if ("html".equals(current.getClientType()) || "scheduler".equals(current.getClientType())) {
			int offset;
			//zapisywanie protokolu, hosta i sciezki serwletu
			Page._hostURL(buff, current, instance.mediaSecure(), instance.mediaHost(), null);
			buff.append(MEDIA_SERVLET);
			offset = buff.length();    //odczytuje długość rozpoczęcia do checksumy
			buff.append('/').append(instance.getName()).append('/');

			// For example, code img.logo.png splits into img, logo and png. The loop appends img/,
			// and then logo.png follows, giving media/inst/img/logo.png. The code needs at least
			// one dot, because with none splittedCode.length - 2 is -1 and the indexing throws.
			String[] splittedCode = code.split("\\.");
			for (int i = 0; i < splittedCode.length - 2; i++) {
				buff.append(splittedCode[i]).append('/');
			}
			buff.append(splittedCode[splittedCode.length - 2]).append('.').append(splittedCode[splittedCode.length - 1]);
			//sprawdzam czy aby na pewno ma byc dodawana suma kontrolna MD5
			PMedia media = instance.getMedia(instance.getElementByCodeCache().getMedia(code));
			if (media.getNoChecksum()) {
				return buff.toString();
			} else {
				return Utils.HTTPaddCheckSum(instance.getSID(), buff, offset);
			}
		}
		// Clients other than html and scheduler get null, and no media lookup is made for them.
		return null;
	}

	/**
	 * Zwraca i ew. zapisuje rekord typu MIME
	 *
	 * @param mimeTypeName      wartość dła MIME typu
	 * @param insertIfNotExists czy zapisywać jeśli nie istnieje
	 * @return ID zapisanej lub wcześniejszej wartości
	 * @throws PalioException
	 */

	public Long getMimeTypeId(@PalioParam(meaning = PalioParamMeaning.MIME_TYPE) String mimeTypeName, Boolean insertIfNotExists) throws PalioException {
		Object[] rslt;
		Long mimeTypeId;
		// Looks up the ID by VALUE. When no row matches, readLine's null leads either to inserting
		// a row or to returning null.
		SQLConnectable conn = instance.getPalioConnector();
		rslt = conn.readLine("select ID from P_MIME_TYPES where VALUE=?", new Object[]{mimeTypeName});
		if (rslt == null) {
			// insertIfNotExists is unboxed only when no row exists, so a null there throws
			// NullPointerException.
			if (insertIfNotExists) {
				// The ID is taken from the sequence before the insert, and the same string fills
				// both NAME and VALUE.
				mimeTypeId = conn.getSequence("P_MIME_TYPES_S");
				conn.write("insert into P_MIME_TYPES (ID, NAME, VALUE)values(?, ?, ?)", new Object[]{mimeTypeId, mimeTypeName, mimeTypeName});
				return mimeTypeId;
			} else
				return null;
		} else
			return (Long) rslt[0];
	}

	@PalioMethod(predictable = true)
	public String getMimeTypeValue(Long mimeTypeId) throws PalioException {
		// Returns null when no row has this ID, and otherwise the first column cast to String.
		Object[] rslt = instance.getPalioConnector().readLine("select VALUE from P_MIME_TYPES where ID=?", new Object[]{mimeTypeId});
		return (String) (rslt != null ? rslt[0] : null);
	}

	/**
	 * A fixed 320 by 240 player with built-in defaults, including debug=console, which the
	 * parameterised overloads do not emit.
	 */
	public String videoFlash(String mediaUrl) throws PalioException {
		String text;
		text = "<object type=\"application/x-shockwave-flash\" data=\"http://flv-player.net/medias/player_flv_multi.swf\" width=\"320\" height=\"240\">";
		text += "<param name=\"movie\" value=\"http://flv-player.net/medias/player_flv_multi.swf\" />";
		text += "<param name=\"allowFullScreen\" value=\"true\" />";
		text += "<param name=\"wmode\" value=\"opaque\" />";
		// Question marks, ampersands and equals signs in mediaUrl are percent-encoded so the whole
		// URL stays one flv value inside FlashVars; for example, /m?a=1 becomes /m%3Fa%3D1. The
		// request's protocol and host are placed directly before mediaUrl.
		text += "<param name=\"FlashVars\" value=\"flv=" + Instance.getCurrent().getQueryProtocol() + "://" + Instance.getCurrent().getQueryHost() + mediaUrl.replace("?", "%3F").replace("&", "%26").replace("=", "%3D") + "%20&amp;width=320&amp;height=240&amp;showstop=1&amp;showvolume=1&amp;showtime=1&amp;autoload=0&amp;autoplay=0&amp;title=Tytuł filmu&amp;buffer=5&amp;debug=console&amp;showfullscreen=1&amp;type=http\" />";
		text += "</object>";
		return text;
	}

	public String videoFlash(String mediaUrl, Long width, Long height, String title) throws PalioException {
		// The defaults are buffer 5, the stop, volume, time and fullscreen controls shown,
		// autoload and autoplay off, and no extra parameters.
		return videoFlash(mediaUrl, width, height, title, new Long(5), true, true, true, true, false, false, null);
	}

	public String videoFlash(String mediaUrl, Long width, Long height, String title, Long buffer) throws PalioException {
		return videoFlash(mediaUrl, width, height, title, buffer, true, true, true, true, false, false, null);
	}

	public String videoFlash(String mediaUrl, Long width, Long height, String title, Long buffer, Boolean showstop, Boolean showvolume, Boolean showtime, Boolean showfullscreen) throws PalioException {
		return videoFlash(mediaUrl, width, height, title, buffer, showstop, showvolume, showtime, showfullscreen, false, false, null);
	}

	/**
	 * width, height, title and buffer are concatenated as given, so a null prints as the text null
	 * in the markup.
	 */
	public String videoFlash(String mediaUrl, Long width, Long height, String title, Long buffer, Boolean showstop, Boolean showvolume, Boolean showtime, Boolean showfullscreen, Boolean autoload, Boolean autoplay, String additionalParams) throws PalioException  {
		String text;
		text = "<object type=\"application/x-shockwave-flash\" data=\"http://flv-player.net/medias/player_flv_multi.swf\" width=\"" + width + "\" height=\"" + height + "\">";
		text += "<param name=\"movie\" value=\"http://flv-player.net/medias/player_flv_multi.swf\" />";
		text += "<param name=\"allowFullScreen\" value=\"true\" />";
		text += "<param name=\"wmode\" value=\"opaque\" />";
		// The Boolean flags are unboxed into 1 or 0, so none may be null. additionalParams is
		// appended as given, so it must bring its own "&amp;" separator.
		text += "<param name=\"FlashVars\" value=\"flv=" + Instance.getCurrent().getQueryProtocol() + "://" + Instance.getCurrent().getQueryHost() + mediaUrl.replace("?", "%3F").replace("&", "%26").replace("=", "%3D") + "%20&amp;width=" + width + "&amp;height=" + height + "&amp;title=" + title + "&amp;buffer=" + buffer + "&amp;showstop=" + (showstop ? 1 : 0) + "&amp;showvolume=" + (showvolume ? 1 : 0) + "&amp;showtime=" + (showtime ? 1 : 0) + "&amp;showfullscreen=" + (showfullscreen ? 1 : 0) + "&amp;autoload=" + (autoload ? 1 : 0) + "&amp;autoplay=" + (autoplay ? 1 : 0) + (additionalParams != null ? additionalParams : "") + "&amp;type=http\" />";
		text += "</object>";
		return text;
	}

	/**
	 * Works like the one-argument form, but the player file comes from sourceUrl and mediaUrl is
	 * used without the request's protocol and host.
	 */
	public String videoFlash(String mediaUrl, String sourceUrl) throws PalioException {
		String text;
		text = "<object type=\"application/x-shockwave-flash\" data=\"" + sourceUrl + "\" width=\"320\" height=\"240\">";
		text += "<param name=\"movie\" value=\"" + sourceUrl + "\" />";
		text += "<param name=\"allowFullScreen\" value=\"true\" />";
		text += "<param name=\"wmode\" value=\"opaque\" />";
		text += "<param name=\"FlashVars\" value=\"flv=" + (mediaUrl.replace("?", "%3F").replace("&", "%26").replace("=", "%3D")) + "%20&amp;width=320&amp;height=240&amp;showstop=1&amp;showvolume=1&amp;showtime=1&amp;autoload=0&amp;autoplay=0&amp;title=Tytuł filmu&amp;buffer=5&amp;debug=console&amp;showfullscreen=1&amp;type=http\" />";
		text += "</object>";
		return text;
	}

	public String videoFlash(String mediaUrl, String sourceURL, Long width, Long height, String title) throws PalioException {
		// Uses the same defaults as the overloads without sourceUrl: buffer 5, controls shown,
		// autoload and autoplay off.
		return videoFlash(mediaUrl, sourceURL, width, height, title, new Long(5), true, true, true, true, false, false, null);
	}

	public String videoFlash(String mediaUrl, String sourceURL, Long width, Long height, String title, Long buffer) throws PalioException {
		return videoFlash(mediaUrl, sourceURL, width, height, title, buffer, true, true, true, true, false, false, null);
	}

	public String videoFlash(String mediaUrl, String sourceURL, Long width, Long height, String title, Long buffer, Boolean showstop, Boolean showvolume, Boolean showtime, Boolean showfullscreen) throws PalioException {
		return videoFlash(mediaUrl, sourceURL, width, height, title, buffer, showstop, showvolume, showtime, showfullscreen, false, false, null);
	}

	public String videoFlash(String mediaUrl, String sourceUrl, Long width, Long height, String title, Long buffer, Boolean showstop, Boolean showvolume, Boolean showtime, Boolean showfullscreen, Boolean autoload, Boolean autoplay, String additionalParams) throws PalioException {
		String text;
		text = "<object type=\"application/x-shockwave-flash\" data=\"" + sourceUrl + "\" width=\"" + width + "\" height=\"" + height + "\">";
		text += "<param name=\"movie\" value=\"" + sourceUrl + "\" />";
		text += "<param name=\"allowFullScreen\" value=\"true\" />";
		text += "<param name=\"wmode\" value=\"opaque\" />";
		// Unlike the full overload without sourceUrl, no protocol or host is prepended to
		// mediaUrl. The same unboxing and separator rules apply here.
		text += "<param name=\"FlashVars\" value=\"flv=" + (mediaUrl.replace("?", "%3F").replace("&", "%26").replace("=", "%3D")) + "%20&amp;width=" + width + "&amp;height=" + height + "&amp;title=" + title + "&amp;buffer=" + buffer + "&amp;showstop=" + (showstop ? 1 : 0) + "&amp;showvolume=" + (showvolume ? 1 : 0) + "&amp;showtime=" + (showtime ? 1 : 0) + "&amp;showfullscreen=" + (showfullscreen ? 1 : 0) + "&amp;autoload=" + (autoload ? 1 : 0) + "&amp;autoplay=" + (autoplay ? 1 : 0) + (additionalParams != null ? additionalParams : "") + "&amp;type=http\" />";
		text += "</object>";
		return text;
	}

}
