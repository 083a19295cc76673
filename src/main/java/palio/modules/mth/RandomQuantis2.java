package palio.modules.mth;

import com.idquantique.quantis.Quantis;
import com.idquantique.quantis.QuantisException;

import palio.Logger;

/**
 * External Quantis access layer
 * 
 */
public class
RandomQuantis2
extends Generator
{
//{{{ V A R I A B L E S
	private	static Quantis quantis;
//}}}
//{{{ S T A T I C
	/**
	 * Static block
	 */
	static {
		// Detection runs once, at class load. A PCI device is preferred over USB, and device index
		// 0 of the chosen type is opened. With neither present, quantis stays null.
		int countPci = Quantis.Count( Quantis.QuantisDeviceType.QUANTIS_DEVICE_PCI );
		int countUsb = Quantis.Count( Quantis.QuantisDeviceType.QUANTIS_DEVICE_USB );
		if ( countPci > 0 ) {
			quantis	= new Quantis( Quantis.QuantisDeviceType.QUANTIS_DEVICE_PCI, 0 );
		}
		else if ( countUsb > 0 ) {
			quantis	= new Quantis( Quantis.QuantisDeviceType.QUANTIS_DEVICE_USB, 0 );
		}
		else {
			quantis	= null;
		}
	}

//}}}
//{{{ M E T H O D S
	/**
	 * Get name
	 */
	public String
	getName()
	{
		// Includes the library version reported at call time.
		return "Quantis "+Quantis.GetLibVersion();
	}

	/**
	 * Get bytes from Quantis.
	 */
	public void
	nextBytes( byte[] bytes )
	{
		try {
			// Read returns an array of the requested length, which is copied into the caller's
			// array so that reference stays filled. QuantisException is wrapped because this
			// method declares no checked exceptions.
			System.arraycopy( quantis.Read(bytes.length), 0, bytes, 0, bytes.length );
		}
		catch ( QuantisException ex ) {
			throw new RuntimeException( ex );
		}
	}
	
	protected double
	next()
	{
		double result=0.0;

		byte[] buffer	= new byte[8];
		// All 8 bytes come from nextBytes, so a device failure surfaces here as a
		// RuntimeException.
		nextBytes( buffer );

		Logger.debug( null, "quantis", "next(): ", null );
		for ( int i=0;  i<buffer.length;  i++ )
		{
			Logger.debug( null, "quantis", " byte"+i+": "+buffer[i], null );
		}

        // Same 7-byte little-endian build as RandomQuantis. Masking prevents sign extension.
        long generatedLong = (buffer[0] & 0xffL)
            | ((buffer[1] & 0xffL)<<8)
            | ((buffer[2] & 0xffL)<<16)
            | ((buffer[3] & 0xffL)<<24)
            | ((buffer[4] & 0xffL)<<32)
            | ((buffer[5] & 0xffL)<<40)
            | ((buffer[6] & 0xffL)<<48);
        
        double generatedDouble = (double) generatedLong;
        long rangeLong = 1l << 56; // result from 7 bytes should be less than 2^(7*8)
        double rangeDouble = (double) rangeLong;
        result = generatedDouble/rangeDouble;


		Logger.debug( null, "quantis", " result: "+result, null );

		return	result;
	}

	public static Boolean
	isDeviceDetected()
	{
		// Reflects only the load-time detection. Devices attached later are not seen.
		return	( quantis != null );
	}

//}}}
}
