/*
 * Supplies random values for Generator from a Quantis device by reading raw bytes from card 0 and
 * turning them into doubles. One static Quantis object is shared by every instance, and
 * isDeviceDetected reports whether the device count is non-zero.
 */
package palio.modules.mth;

import palio.Logger;
import palio.devices.Quantis;

public class RandomQuantis extends Generator {

    private final static int CARD_NUMBER = 0;
    private final static Quantis quantis = new Quantis();
    
    public String getName() {
        return "Quantis";
    }
    
    /**
     *  Get bytes from Quantis.
     */
    public void nextBytes(byte[] bytes) {
        quantis.quantisRead(CARD_NUMBER, bytes, bytes.length);
    }
    
    protected double next() {
        double result = 0;

        byte[] buffer = new byte[8];
        // Only a zero return count counts as a failure, and it is checked after the bytes have
        // been logged.
        int returnedBytesCount = quantis.quantisRead(CARD_NUMBER, buffer, buffer.length);

        Logger.debug(null, "quantis", "next(): ", null);
        for(int i = 0; i < buffer.length; i++) {
            Logger.debug(null, "quantis", " byte"+i+": "+buffer[i], null);
        }

        if(returnedBytesCount == 0) {
            throw new RuntimeException("Random number generator error");
        }

        // Bytes 0 to 6 form a little-endian 56-bit value. Masking with 0xffL stops sign extension,
        // so a byte of -1 adds 255 instead of setting all the upper bits.
        long generatedLong = (buffer[0] & 0xffL)
            | ((buffer[1] & 0xffL)<<8)
            | ((buffer[2] & 0xffL)<<16)
            | ((buffer[3] & 0xffL)<<24)
            | ((buffer[4] & 0xffL)<<32)
            | ((buffer[5] & 0xffL)<<40)
            | ((buffer[6] & 0xffL)<<48);
        
        double generatedDouble = (double) generatedLong;
        // Dividing by 2^56 scales the value: for example, buffer[0]=1 with every other byte 0
        // gives 1/2^56.
        long rangeLong = 1l << 56; // result from 7 bytes should be less than 2^(7*8)
        double rangeDouble = (double) rangeLong;
        result = generatedDouble/rangeDouble;

        Logger.debug(null, "quantis", " result: "+result, null);

        return result;
    }
    
    public static Boolean isDeviceDetected() {
        return quantis.quantisCount() != 0;
    }
}
