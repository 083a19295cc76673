package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PBuffer;
import palio.PalioException;
import palio.modules.core.Module;
import palio.modules.imager.ImageData;
import palio.pelements.buffered.PBufferedImage;

/**
 * Operations on images.
 */
public class Imager extends Module {

   private static final String VERSION = "1.1.0";

   static 
	{
		// Runs once when the class is loaded and registers it under the module name "imager".
		ModuleManager.registerModule("imager", Imager.class, 2);
	}

   public Imager(Instance p_Instance, Properties p_PModule) {
     super(p_Instance, p_PModule);
   }

	@Override
	public String getVersion() {
		return VERSION;
	}

   /**
	* Zapisuje obraz w buforze i zwraca URL do danego obrazu.
	* 
	* @param image Obraz.
	* @param filename Nazwa pliku.
	* 
	* @return Adres URL do obrazu w buforze.
	*/
  public String imageURL(Object image, String filename) throws PalioException {
	 // Domyślnie w url-u są podawane pełne ścieżki
	return imageURL(image, filename, Boolean.TRUE);
  }
   
   /**
    * Zapisuje obraz w buforze i zwraca URL do danego obrazu.
    * 
    * @param image Obraz.
    * @param filename Nazwa pliku.
    * @param fullPath Czy wyświetlać pełne ściezki.
    * 
    * @return Adres URL do obrazu w buforze.
    */
  public String imageURL(Object image, String filename, Boolean fullPath) throws PalioException	
  {
	  ImageData img = getImageFromObject(image);
	  PBufferedImage pimg = img.getPBufferedImage(filename);
	  // The image is stored in the instance's PBuffer, and the URL is built from the returned
	  // buffer id. A null fullPath throws on unboxing.
	  String id = instance.getPBuffer().put(pimg);
	  return PBuffer.bufURL(id, fullPath.booleanValue());
  }

  /**
    * Tworzy obrazek z danych.
    * @param data Dane.
    * @param filetype Typ pliku (rozszerzenie) - png i gif są traktowane jako typ 1, pozostałe jako typ 0.
    * @return Obrazek.
    */
  public static Object createImage( byte[] data, String filetype ) throws PalioException
  {
	  // Type 1 goes to names ending in png or gif, compared case-insensitively, so "photo.PNG" and
	  // a bare "gif" both qualify. Null and every other ending get type 0.
	  if( filetype == null ) return new ImageData( data, 0 );
	  String type = filetype.toLowerCase();
	  if( type.endsWith("png") || type.endsWith("gif") )
	  {
		  return new ImageData( data, 1 );
	  }
	  return new ImageData( data, 0 );
  }
  
  public static Object createImage( byte[] data, String filetype, String mimetype ) throws PalioException
  {
	  // Same type rule as the two-argument version, with the MIME type passed through unchanged.
	  if( filetype == null ) return new ImageData( data, 0, mimetype );
	  String type = filetype.toLowerCase();
	  if( type.endsWith("png") || type.endsWith("gif") )
	  {
		  return new ImageData( data, 1, mimetype );
	  }
	  return new ImageData( data, 0, mimetype );
  }
  
  /**
   * Pobiera tablice bajtów reprezentującą obraz.
   * 
   * @param image Obraz.
   * 
   * @return Tablica bajtów.
   */
  public static byte[ ] getBytes(Object image) throws PalioException
  {
     ImageData img = getImageFromObject(image);
 	 return img.getBytes();
  }

  /**
    * Tworzy nowy obraz o żądanych wymiarach.
    * @param image Obraz.
    * @param sizeX Szerokość.
    * @param sizeY Wysokość.
    * @return Nowy obraz.
    */
  public static ImageData resize( Object image, Long sizeX, Long sizeY ) throws PalioException
  {
    try
	{
      ImageData img = getImageFromObject(image);
	  int sx;
	  // A null dimension becomes 0 and is passed on as such.
	  if( sizeX != null ) sx = sizeX.intValue();
	  else sx = 0;
	  int sy;
	  if( sizeY != null ) sy = sizeY.intValue();
	  else sy = 0;
      return img.resize( sx, sy );
		} catch (Exception e) {
			// Every failure is rewrapped in a new PalioException, including the wrong-type error
			// from getImageFromObject.
			throw new PalioException(e);
		}
  }

  /**
    * @deprecated Use thumbnail with crop parameter.
    */
  @Deprecated
  public static ImageData thumbnail( Object image, Long sizeX, Long sizeY ) throws PalioException
  {
      ImageData img = getImageFromObject(image);
      // Always crops. Null sizes throw NullPointerException on unboxing.
      return img.thumbnail( sizeX.intValue(), sizeY.intValue(), true );
  }  

  /**
    * Tworzy miniaturkę obrazka, o żądanych wymiarach.
    * @param image Obraz.
    * @param sizeX Szerokość miniaturki w px.
    * @param sizeY Wysokość miniaturki w px.
    * @param crop Czy wycinać niewidoczne fragmenty obrazka?
    * @return Miniaturka.
    */
  public static ImageData thumbnail( Object image, Long sizeX, Long sizeY, Boolean crop ) throws PalioException
  {
      ImageData img = getImageFromObject(image);
      // Null sizes throw NullPointerException on unboxing.
      return img.thumbnail( sizeX.intValue(), sizeY.intValue(), crop );
  }

  public static ImageData sharpen(Object image) throws PalioException
  {
	  return getImageFromObject(image).sharpen();
  }

  public static ImageData blur(Object image) throws PalioException
  {
	  return getImageFromObject(image).blur();
  }

  /**
    * Pobiera wymiary obrazka - [szerokość, wysokość].
    * @param image Obraz.
    * @return Tablica z wymiarami obrazka.
    */
  public static Object[] imageSize( Object image ) throws PalioException
  {
    ImageData img = getImageFromObject(image);
    // Width first, then height, both boxed as Long.
    return new Object[]{ new Long(img.getWidth()), new Long(img.getHeight()) };
  }

  
  private static ImageData getImageFromObject(Object obj) throws PalioException
  {
	  if( obj instanceof ImageData ) return (ImageData) obj;
	  // Null and any object that is not an ImageData fail here with error code 12.
	  throw new PalioException( 12 , "Wrong type of object - it's not an ImageData.");
  }

}
