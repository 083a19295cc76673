package palio.modules;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import jpalio.modules.PalioMethod;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.modules.core.Module;
import palio.modules.mapper.MapBuilder;

/**
 * Palio module for generating simple maps and managing regions/links having arbitrary shapes
 * defined by nodes with floating point coordinates.
 * <p><b>Configuration sample:</b>
 * <pre>
 * &lt;mapper type="palio.modules.Mapper"/&gt;
 * </pre>
 * <br><b>Usage samples:</b>
 * <pre>
 * &lt;i:palio.mapper.createNavMap mapName="intro" width="640" url="index.jsp" fillColor="#ffffff" borderColor="#cccccc" antialiased="true"&gt;
 *   &lt;part label="Introduction" link="test1.jsp" fillColor="#ff0000" borderColor="#cccccc" title="Introductory information"&gt;
 *	  78.32,32.65 187.65,28.76 160.64,198.76;
 *	&lt;/part&gt;
 *	&lt;part label="Discussion" link="test2.jsp" fillColor="#00ff00" borderColor="#cccccc" title="Discussion of the topic"&gt;
 *	  158.64,198.76 325.43,237.7 272.40,272.10 101.65,240.53; 
 *	&lt;/part&gt;
 *	&lt;part label="Documents" link="test3.jsp" fillColor="#0000ff" borderColor="#cccccc" title="Additional documents"&gt;
 *	  270.52,24.79 444.54,43.46 400.72,217.76;
 *	&lt;/part&gt;
 * &lt;/i:palio.mapper.createNavMap&gt;
 * </pre>
 */
public class Mapper extends Module {

	private static final String VERSION = "1.7.0";

	/// Returns the Mapper module version
	public String getVersion() {
		return VERSION;
	}

	static {
		// Registers this class under the module name "mapper" when the class is loaded.
		ModuleManager.registerModule("mapper", Mapper.class, 2);
	}

	/**
	 * Constructs new module instance for a given configuration.
	 */
	public Mapper(Instance instance, Properties p) {
		super(instance, p);
	}

	/**
	 * Generates an outline of regions/links defined by <code>palio.mapper.part</code> elements
	 * encountered so far.
	 * @param code A code to be returned if no regions have been encountered so far.
	 * @return A &lt;map&gt; elementhaving several &lt;part&gt; children elements 
	 * (like palio.mapper.part and palio.mapper.createMap), or <code>code</code> if none.
	 * @exception PalioException If no language-independent default code has been specified and no regions
	 * have been defined.
	 */
	public String connectRegions(PalioCode code) throws PalioException {
		// Builds the outline from the regions collected so far in the current context's
		// MapBuilder. When none were added, the supplied code is used instead.
		return getMap().createOutline(code);
	}
	
	/**
	 * Creates a map.
	 * @param mapName Name of the map in an HTML document, to be referenced with &lt;img usemap="#mapName"&gt;.
	 * @param width Width of the image in pixels.
	 * @param fillColorString Color decsribing fill color of the image in CSS/HTML format (not red or #800, use #ff0000 or #880000).
	 * @param borderColorString Color decsribing border color of the image in CSS/HTML format (not red or #800, use #ff0000 or #880000).
	 * @param antialiased <code>true</code> if antialiasing should be used, <code>false</code> otherwise.
	 * @param code A &lt;map&gt; element having several &lt;part&gt; children elements (like palio.mapper.part).
	 * @exception PalioException If the format of a color has not been recognized.
	 */
	public String createMap(String mapName, Long width, String fillColorString, String borderColorString, Boolean antialiased, PalioCode code) throws PalioException {
		return getMap().createMap(mapName, width, fillColorString, borderColorString, antialiased, false, code, instance);
	}
	
	/**
	 * Creates a navigation map having an image and an HTML map.
	 * @param mapName Name of the map in an HTML document, to be referenced with &lt;img usemap="#mapName"&gt;.
	 * @param width Width of the image in pixels.
	 * @param fillColorString Color decsribing fill color of the image in CSS/HTML format (not red or #800, use #ff0000 or #880000).
	 * @param borderColorString Color decsribing border color of the image in CSS/HTML format (not red or #800, use #ff0000 or #880000).
	 * @param antialiased <code>true</code> if antialiasing should be used, <code>false</code> otherwise.
	 * @param code A &lt;map&gt; element having several &lt;part&gt; children elements (like palio.mapper.part)
	 * @exception PalioException If the format of a color has not been recognized.
	 */
	public String createNavMap(String mapName, Long width, String fillColorString, String borderColorString, Boolean antialiased, PalioCode code) throws PalioException {
		// Differs from createMap only by the true flag passed to MapBuilder.createMap.
		return getMap().createMap(mapName, width, fillColorString, borderColorString, antialiased, true, code, instance);
	}
	
	/**
	 * Adds a part (region) to the map under construction.
	 * @param label A short label to be displayed in the center of the region. If left empty, no label will be displayed. If insufficient part area available, part of the label may be hidden (use &lt;br&gt; in such case).
	 * @param link An URL for the part to link to. If not specified, no link will be created.
	 * @param coords A sequence of whitespace-separated triples: an action followed by x and y coordinates.
	 * Valid coordinates should enclose a shape larger than 20 by 20 pixels.
	 * @param fillColor Color decsribing fill color for a part in CSS/HTML format (not red or #800, use #ff0000 or #880000).
	 * @param borderColor Color decsribing border color for a part in CSS/HTML format (not red or #800, use #ff0000 or #880000).
	 * @param title A title to be attached to this part (can be used in alt and title attribute of an &lt;area&gt; element).
	 * If left empty, no title will be used.
	 */
	public void addRegion(String label, String link, String coords, String fillColor, String borderColor, String title) {
		if (coords != null) {
			// Tokens are read in threes: action, x, y. For example "M 10 20 L 30.5 40" gives two
			// entries. A count not divisible by three throws NoSuchElementException, and a
			// non-numeric coordinate throws NumberFormatException. Null coords add no region.
			StringTokenizer st = new StringTokenizer(coords);
			List<Object[]> coordsList = new LinkedList<Object[]>();
			while (st.hasMoreTokens()) {
				String action = st.nextToken();
				float x = Float.parseFloat(st.nextToken());
				float y = Float.parseFloat(st.nextToken());
				coordsList.add(new Object[] {action, new Float(x), new Float(y)});
			}
			getMap().addRegion(label, link, coordsList, fillColor, borderColor, title);
		}
	}

	/**
	 * Adds a part (region) to the map under construction.
	 * @param label A short label to be displayed in the center of the region. If left empty, no label will be displayed.
	 * @param link An URL for the part to link to. If not specified, no link will be created.
	 * @param coords A list of {action, Float x, Float y} arrays.
	 * Valid coordinates should enclose a shape larger than 20 by 20 pixels.
	 * @param fillColor Color decsribing fill color for a part in CSS/HTML format (not red or #800, use #ff0000 or #880000).
	 * @param borderColor Color decsribing border color for a part in CSS/HTML format (not red or #800, use #ff0000 or #880000).
	 * @param title A title for the part (used in alt and title attribute of an &lt;area&gt; element).
	 * If left empty, no title will be used.
	 */
	public void addRegion(String label, String link, List<Object[]> coords, String fillColor, String borderColor, String title) {
		getMap().addRegion(label, link, coords, fillColor, borderColor, title);
	}
	
	@PalioMethod(predictable=true)
	public static BigDecimal distance(BigDecimal lat1, BigDecimal lon1, BigDecimal lat2, BigDecimal lon2) {
		// Degrees are converted to radians, then the central angle comes from the spherical law of
		// cosines. For example, distance(0, 0, 0, 1) is 6378.7 × π/180 ≈ 111.33 km.
		double lat1rad = lat1.doubleValue() * Math.PI / 180;
		double lon1rad = lon1.doubleValue() * Math.PI / 180;
		double lat2rad = lat2.doubleValue() * Math.PI / 180;
		double lon2rad = lon2.doubleValue() * Math.PI / 180;
		double dist = Math.sin(lat1rad) * Math.sin(lat2rad) + Math.cos(lat1rad) * Math.cos(lat2rad) * Math.cos(lon2rad - lon1rad);
		dist = Math.acos(Math.min(1d, dist));
		// Scales the angle by an earth radius of 6378.7, so the result is in kilometres.
		dist *= 6378.7;
		return new BigDecimal(dist);
	}

	@PalioMethod(predictable=true)
	public static BigDecimal lonToKms(BigDecimal lon, BigDecimal lat) {
		// Great-circle distance between longitude 0 and lon at the same latitude. At latitude 0
		// and longitude 1 this is about 111.33 km.
		return distance(lat, new BigDecimal(0d), lat, lon);
	}

	@PalioMethod(predictable=true)
	public static BigDecimal latToKms(BigDecimal lat) {
		BigDecimal z = new BigDecimal(0d);
		// Distance from (0, 0) to (lat, 0) along a meridian; lat 1 gives about 111.33 km.
		return distance(z,z, lat,z);
	}

	/**
	 * One MapBuilder per current context, created on first use and stored under "html.MapBuilder".
	 * Regions added by addRegion accumulate there until a map or outline is built from them.
	 */
	private static MapBuilder getMap() {
		Current c = Instance.getCurrent();
		MapBuilder builder = (MapBuilder)c.getModuleData("html.MapBuilder");
		if (builder == null) {
			builder = new MapBuilder();
			c.setModuleData("html.MapBuilder", builder);
		}
		return builder;
	}
}
