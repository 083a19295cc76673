package palio.modules.mapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import palio.Instance;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.Page;
import palio.pelements.buffered.PBufferedImage;

/**
 * Collects the regions (parts) of a map for the mapper module (one per request, module data
 * "html.MapBuilder") and turns them into a PNG image and an HTML image map.
 * <p>A region's outline is a list of {action, Float x, Float y}: action "M" starts a new polygon
 * at the point, "L" draws a line to it (case-insensitive). Coordinates are pixels of the image,
 * (0, 0) at its top left. The image is as wide as asked and as high as the lowest point (plus one
 * pixel). Colours are "#rrggbb". Building a map or an outline uses up the regions collected so
 * far.
 */
public class MapBuilder {

	private static final Pattern COLOR_PATTERN = Pattern.compile("#[0-9a-fA-F]{6}");
	private static final Pattern LINE_BREAK = Pattern.compile("(?i)<br\\s*/?>");
	private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 11);

	private final List<Region> regions = new LinkedList<Region>();

	public MapBuilder() {
	}

	/**
	 * Adds a region.
	 *
	 * @param label text shown in the middle of the region (lines split by &lt;br&gt;), or null
	 * @param link the URL the region links to, or null
	 * @param coords the outline, {action, Float x, Float y} each
	 * @param fillColor the region's fill, or null for none
	 * @param borderColor the region's outline colour, or null for the map's
	 * @param title the area's title and alt text, or null
	 */
	public void addRegion(String label, String link, List<Object[]> coords, String fillColor, String borderColor, String title) {
		regions.add(new Region(label, link, new ArrayList<Object[]>(coords), fillColor, borderColor, title));
	}

	/**
	 * Runs the code (which adds regions; its output is dropped), then draws the regions into an
	 * image kept in the instance's buffer and returns its &lt;img&gt; tag. With nav, the image
	 * gets usemap="#mapName" and is followed by &lt;map name="mapName"&gt; whose areas link the
	 * regions.
	 *
	 * @param fillColorString the image's background, or null for transparent
	 * @param borderColorString the image's frame and the default outline colour, or null for none
	 */
	public String createMap(String mapName, Long width, String fillColorString, String borderColorString,
			Boolean antialiased, boolean nav, PalioCode code, Instance instance) throws PalioException {
		if (code != null)
			PalioCompiler.executeToBuffer(code.code);
		try {
			if (regions.isEmpty())
				throw new PalioException("No map regions have been defined");
			Color fill = parseColor(fillColorString);
			Color border = parseColor(borderColorString);
			float maxY = 0;
			for (Region region : regions) {
				for (float[] polygon : region.getPolygons()) {
					for (int i = 1; i < polygon.length; i += 2)
						maxY = Math.max(maxY, polygon[i]);
				}
			}
			int imageWidth = Math.max(1, width.intValue());
			int imageHeight = Math.max(1, (int) Math.ceil(maxY) + 1);

			BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			try {
				if (antialiased != null && antialiased.booleanValue()) {
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				}
				if (fill != null) {
					g.setColor(fill);
					g.fillRect(0, 0, imageWidth, imageHeight);
				}
				g.setStroke(new BasicStroke(1f));
				for (Region region : regions)
					drawRegion(g, region, border);
				if (border != null) {
					g.setColor(border);
					g.drawRect(0, 0, imageWidth - 1, imageHeight - 1);
				}
			} finally {
				g.dispose();
			}

			String id = instance.getPBuffer().put(new PBufferedImage(PBufferedImage.PNG, mapName + ".png", image));
			StringBuilder html = new StringBuilder(256);
			html.append("<img src=\"").append(escape(Page.bufURL(id))).append("\" width=\"").append(imageWidth)
				.append("\" height=\"").append(imageHeight).append("\" alt=\"").append(escape(mapName))
				.append("\" border=\"0\"");
			if (nav)
				html.append(" usemap=\"#").append(escape(mapName)).append('"');
			html.append("/>");
			if (nav)
				appendMap(html, mapName);
			return html.toString();
		} finally {
			regions.clear();
		}
	}

	/**
	 * Returns the &lt;map&gt; of the regions collected so far; without regions, the output of the
	 * code.
	 *
	 * @exception PalioException when there are neither regions nor code
	 */
	public String createOutline(PalioCode code) throws PalioException {
		if (regions.isEmpty()) {
			if (code == null)
				throw new PalioException("No map regions have been defined");
			return PalioCompiler.executeToBuffer(code.code);
		}
		try {
			StringBuilder html = new StringBuilder(256);
			appendMap(html, null);
			return html.toString();
		} finally {
			regions.clear();
		}
	}

	private void appendMap(StringBuilder html, String mapName) throws PalioException {
		html.append("<map");
		if (mapName != null)
			html.append(" name=\"").append(escape(mapName)).append("\" id=\"").append(escape(mapName)).append('"');
		html.append('>');
		for (Region region : regions) {
			String text = region.title != null ? region.title : region.label != null ? region.label : "";
			for (float[] polygon : region.getPolygons()) {
				html.append("<area shape=\"poly\" coords=\"");
				for (int i = 0; i < polygon.length; i++) {
					if (i > 0)
						html.append(',');
					html.append(Math.round(polygon[i]));
				}
				html.append('"');
				if (region.link != null)
					html.append(" href=\"").append(escape(region.link)).append('"');
				else
					html.append(" nohref=\"nohref\"");
				html.append(" alt=\"").append(escape(text)).append('"');
				if (region.title != null)
					html.append(" title=\"").append(escape(region.title)).append('"');
				html.append("/>");
			}
		}
		html.append("</map>");
	}

	private static void drawRegion(Graphics2D g, Region region, Color mapBorder) throws PalioException {
		Color fill = parseColor(region.fillColor);
		Color border = region.borderColor != null ? parseColor(region.borderColor) : mapBorder;
		GeneralPath path = new GeneralPath();
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (float[] polygon : region.getPolygons()) {
			path.moveTo(polygon[0], polygon[1]);
			for (int i = 2; i < polygon.length; i += 2)
				path.lineTo(polygon[i], polygon[i + 1]);
			path.closePath();
			for (int i = 0; i < polygon.length; i += 2) {
				minX = Math.min(minX, polygon[i]);
				maxX = Math.max(maxX, polygon[i]);
				minY = Math.min(minY, polygon[i + 1]);
				maxY = Math.max(maxY, polygon[i + 1]);
			}
		}
		if (fill != null) {
			g.setColor(fill);
			g.fill(path);
		}
		if (border != null) {
			g.setColor(border);
			g.draw(path);
		}
		if (region.label != null && region.label.length() > 0 && minX <= maxX) {
			String[] lines = LINE_BREAK.split(region.label);
			g.setFont(LABEL_FONT);
			FontMetrics metrics = g.getFontMetrics();
			g.setColor(isDark(fill) ? Color.WHITE : Color.BLACK);
			float centerX = (minX + maxX) / 2;
			float y = (minY + maxY) / 2 - lines.length * metrics.getHeight() / 2f + metrics.getAscent();
			for (String line : lines) {
				String text = line.trim();
				g.drawString(text, centerX - metrics.stringWidth(text) / 2f, y);
				y += metrics.getHeight();
			}
		}
	}

	private static boolean isDark(Color color) {
		if (color == null)
			return false;
		return color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114 < 128000;
	}

	private static Color parseColor(String color) throws PalioException {
		if (color == null)
			return null;
		if (!COLOR_PATTERN.matcher(color).matches())
			throw new PalioException("Unrecognized colour (use #rrggbb): " + color);
		return new Color(Integer.parseInt(color.substring(1), 16));
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		StringBuilder result = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '"': result.append("&quot;"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}

	/** One part of the map. */
	private static final class Region {
		final String label;
		final String link;
		final List<Object[]> coords;
		final String fillColor;
		final String borderColor;
		final String title;

		Region(String label, String link, List<Object[]> coords, String fillColor, String borderColor, String title) {
			this.label = label;
			this.link = link;
			this.coords = coords;
			this.fillColor = fillColor;
			this.borderColor = borderColor;
			this.title = title;
		}

		/**
		 * The polygons of the outline, each as x1, y1, x2, y2, ...
		 */
		List<float[]> getPolygons() throws PalioException {
			List<float[]> polygons = new ArrayList<float[]>();
			List<Float> current = null;
			for (Object[] node : coords) {
				String action = String.valueOf(node[0]);
				float x = ((Number) node[1]).floatValue();
				float y = ((Number) node[2]).floatValue();
				if ("M".equalsIgnoreCase(action)) {
					addPolygon(polygons, current);
					current = new ArrayList<Float>();
				} else if (!"L".equalsIgnoreCase(action)) {
					throw new PalioException("Unknown map outline action (use M or L): " + action);
				} else if (current == null) {
					current = new ArrayList<Float>();
				}
				current.add(Float.valueOf(x));
				current.add(Float.valueOf(y));
			}
			addPolygon(polygons, current);
			return polygons;
		}

		private static void addPolygon(List<float[]> polygons, List<Float> points) {
			if (points == null || points.isEmpty())
				return;
			float[] polygon = new float[points.size()];
			for (int i = 0; i < polygon.length; i++)
				polygon[i] = points.get(i).floatValue();
			polygons.add(polygon);
		}
	}
}
