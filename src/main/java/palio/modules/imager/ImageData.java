package palio.modules.imager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import palio.PalioException;
import palio.pelements.buffered.PBufferedImage;

/** Class responsible for image manipulation. */
public class ImageData
{
    private int filetype;

    private BufferedImage bimage;

    public static final int JPG = 0;

    public static final int PNG = 1;

    public ImageData() {}

    public ImageData(byte[] data, int filetype) throws PalioException
    {
        this.filetype = filetype;
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        try
        {
            bimage = ImageIO.read(bin);
            bin.close();
        }
        catch(IOException e)
        {
            throw new PalioException(12, e);
        }
        if(bimage == null)
            throw new PalioException(12,
                    "Wrong type of image.");
    }

    public ImageData(byte[] data, int filetype, String mimetype) throws PalioException
    {
    	this.filetype = filetype;
    	ByteArrayInputStream bin = new ByteArrayInputStream(data);
    	try
    	{
    		bimage = ImageIO.read(bin);
    		bin.close();
    	}
    	catch(IOException e)
    	{
    		throw new PalioException(12, e);
    	}
    	if(bimage == null)
    		throw new PalioException(12,
    				"Wrong type of image " + mimetype);
    }
    
    public byte[] getBytes() throws PalioException
    {
        if(bimage == null)
            throw new PalioException(12,
                    "Image not initialized by createImage function.");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try
        {
            boolean written;
            if(filetype == PNG)
                written = ImageIO.write(bimage, "PNG", bout);
            else
                written = ImageIO.write(PBufferedImage.withoutAlpha(bimage), "JPG", bout);
            if(!written)
                throw new PalioException(12,
                        "Image cannot be written in the requested format.");
        }
        catch(IOException e)
        {
            throw new PalioException(12, e);
        }
        return bout.toByteArray();
    }

    /** Operation on image.
     * @param sizeX new horizontal image size in pixels.
     * @param sizeY new vertical image size in pixels.
     * @return ImageData with resized image.
     */
    public ImageData resize(int sizeX, int sizeY) throws PalioException
    {
        if(bimage == null)
            throw new PalioException(12,
                    "Image not initialized by createImage function.");
        ImageData tmp = new ImageData();
        if(sizeY == 0)
        {
        	float scale = 1.f*bimage.getHeight() / bimage.getWidth();
        	sizeY = Math.round(sizeX * scale);
        }
        else if(sizeX == 0)
        {
        	float scale = 1.f * bimage.getWidth() / bimage.getHeight();
        	sizeX = Math.round(sizeY * scale);
        }
        Image scaled = bimage.getScaledInstance(sizeX, sizeY,
                Image.SCALE_SMOOTH);
        BufferedImage bb = new BufferedImage(sizeX, sizeY,
                bimage.getType() == BufferedImage.TYPE_CUSTOM
                ? BufferedImage.TYPE_INT_ARGB : bimage.getType());
        bb.getGraphics().drawImage(scaled, 0, 0, null);
        tmp.bimage = bb;
        tmp.filetype = filetype;
        return tmp;
    }

    /** Operation on image. Resizes image to fit in rectangle of given size.
     * Maintains ratio of edges.
     * @param sizeX rectangle width.
     * @param sizeY rectangle height.
     * @param crop When true resized image is of size sizeX/sizeY: the image
     * is scaled to cover the whole rectangle and the parts outside it are
     * cut off evenly from both sides. When false image is
     * resized to fit in sizeX/sizeY rectangle, so probably one of it's 2 edges
     * will be smaller than requested.
     * @return ImageData with resized image.
     */
    public ImageData thumbnail(int sizeX, int sizeY, boolean crop)
            throws PalioException
    {
        if(bimage == null)
            throw new PalioException(12,
                    "Image not initialized by createImage function.");
        ImageData tmp = new ImageData();
        float scaleX = 1.f * sizeX / bimage.getWidth();
        float scaleY = 1.f * sizeY / bimage.getHeight();
        float scale = scaleX > scaleY ? scaleX : scaleY;

        int nwX, nwY, dX, dY;

        if(crop)
        {
            scale = scaleX > scaleY ? scaleX : scaleY;
            nwX = (int) (bimage.getWidth() * scale);
            nwY = (int) (bimage.getHeight() * scale);
            dX = Math.abs(sizeX-nwX) / 2;
            dY = Math.abs(sizeY-nwY) / 2;
        }
        else
        {
            scale = scaleX > scaleY ? scaleY : scaleX;
            nwX = (int) (bimage.getWidth() * scale);
            nwY = (int) (bimage.getHeight() * scale);
            sizeX = nwX;
            sizeY = nwY;
            dX = 0;
            dY = 0;
        }

        Image scaled = bimage.getScaledInstance(nwX, nwY, Image.SCALE_SMOOTH);
        int imageType = bimage.getType();
        if ( ((0 == imageType) || (13 == imageType))) {
        	imageType = BufferedImage.TYPE_INT_ARGB;
        }
        BufferedImage bb = new BufferedImage(sizeX, sizeY, imageType);
        bb.getGraphics().drawImage(scaled, -dX, -dY, null);
        tmp.bimage = bb;
        tmp.filetype = filetype;
        return tmp;
    }

    /** Operation on image. Sharpen image. Be aware when using this function on
     * jpg images, because of lossy nature of this format results may be quite
     * bad. */
    public ImageData sharpen() throws PalioException
    {
        if(bimage == null)
            throw new PalioException(12,
                    "Image not initialized by createImage function.");
        ImageData tmp = new ImageData();
        BufferedImage bb = new BufferedImage(getWidth(), getHeight(),
                bimage.getType() == BufferedImage.TYPE_CUSTOM
                ? BufferedImage.TYPE_INT_ARGB : bimage.getType());
        float[] elements = {
                -1.0f, -1.0f, -1.0f,
                -1.0f, 9.0f, -1.0f,
                -1.0f, -1.0f, -1.0f
        };
        Kernel kernel = new Kernel(3, 3, elements);
        ConvolveOp op = new ConvolveOp(kernel);
        op.filter(bimage, bb);
        tmp.bimage = bb;
        tmp.filetype = filetype;
        return tmp;
    }

    /** Operation on image. Blur image. Be aware when using this function on jpg
     * images, because of lossy nature of this format results may be quite bad.
     */
    public ImageData blur() throws PalioException
    {
        if(bimage == null)
            throw new PalioException(12,
                    "Image not initialized by createImage function.");
        ImageData tmp = new ImageData();
        BufferedImage bb = new BufferedImage(getWidth(), getHeight(),
                bimage.getType() == BufferedImage.TYPE_CUSTOM
                ? BufferedImage.TYPE_INT_ARGB : bimage.getType());
        float cf = .11111111f;
        float[] elements = {
                cf, cf, cf,
                cf, cf, cf,
                cf, cf, cf
        };
        Kernel kernel = new Kernel(3, 3, elements);
        ConvolveOp op = new ConvolveOp(kernel);
        op.filter(bimage, bb);
        tmp.bimage = bb;
        tmp.filetype = filetype;
        return tmp;
    }

    public int getWidth() throws PalioException
    {
        if(bimage == null)
            throw new PalioException(12,
                    "Image not initialized by createImage function.");
        return bimage.getWidth();
    }

    public int getHeight()
    { return bimage.getHeight(); }

    @Override
    public Object clone()
    {
        ImageData tmp = new ImageData();
        tmp.filetype = filetype;
        tmp.bimage = bimage;
        return tmp;
    }

    public BufferedImage getImage() { return bimage; }

    public PBufferedImage getPBufferedImage(String filename)
    {
    	if(filetype == JPG)
        {
    		return new PBufferedImage(2, filename, getImage());
        }
    	return new PBufferedImage(1, filename, getImage());
    }
}
