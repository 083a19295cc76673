/*
 * Stand-in for the Quantis hardware random-number card's JNI wrapper (palio.devices.Quantis).
 * The card and its native library are not available here, so this stand-in reports no device:
 * quantisCount() is 0 and quantisRead() reads nothing.
 */
package palio.devices;

/**
 * Stand-in for the Quantis card access; there is no device, so no card is ever found.
 */
public class Quantis {

    public Quantis() {
    }

    /**
     * Number of Quantis cards installed: always 0 here.
     */
    public int quantisCount() {
        return 0;
    }

    /**
     * Reads up to len random bytes from the given card into buffer and returns how many were
     * read. With no device nothing is read: the buffer is left untouched and 0 is returned.
     */
    public int quantisRead(int cardNumber, byte[] buffer, int len) {
        return 0;
    }
}
