package palio.pelements.buffered;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

/**
 * An image kept in the PBuffer, sent as PNG or JPEG.
 */
public class PBufferedImage implements PBufferedResource
{
	/** Format code: PNG. */
	public static final int PNG = 1;
	/** Format code: JPEG. */
	public static final int JPEG = 2;

	private final int format;
	private final String fileName;
	private final BufferedImage image;

	/**
	 * @param format {@link #PNG} (1) or {@link #JPEG} (2); any other value is sent as PNG
	 * @param fileName file name offered to the browser, or null
	 * @param image the image
	 */
	public PBufferedImage(int format, String fileName, BufferedImage image)
	{
		this.format = format == JPEG ? JPEG : PNG;
		this.fileName = fileName;
		this.image = image;
	}

	public void output(HttpServletResponse response) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 * 1024);
		if (format == JPEG)
		{
			ImageIO.write(withoutAlpha(image), "jpeg", bytes);
			response.setContentType("image/jpeg");
		}
		else
		{
			ImageIO.write(image, "png", bytes);
			response.setContentType("image/png");
		}
		if (fileName != null && fileName.length() > 0)
			response.setHeader("Content-Disposition", "inline; filename=\"" + fileName.replace("\"", "") + "\"");
		response.setContentLength(bytes.size());
		bytes.writeTo(response.getOutputStream());
		response.getOutputStream().flush();
	}

	/** JPEG has no alpha channel: such an image is drawn onto an RGB one first. */
	public static BufferedImage withoutAlpha(BufferedImage image)
	{
		if (!image.getColorModel().hasAlpha())
			return image;
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = rgb.createGraphics();
		try
		{
			graphics.drawImage(image, 0, 0, Color.WHITE, null);
		}
		finally
		{
			graphics.dispose();
		}
		return rgb;
	}
}
