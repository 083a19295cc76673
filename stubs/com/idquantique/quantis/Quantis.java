/*
 * Stand-in for the vendor's Quantis Java library (com.idquantique.quantis.Quantis), which drives a
 * hardware random-number device through a native library that no registry serves. This stand-in
 * reports no device: Count() is 0 for every device type and Read() fails.
 */
package com.idquantique.quantis;

/**
 * Stand-in for one Quantis device handle; no device is ever present.
 */
public class Quantis {

    /**
     * The bus a Quantis device sits on.
     */
    public enum QuantisDeviceType {
        QUANTIS_DEVICE_PCI,
        QUANTIS_DEVICE_USB
    }

    private final QuantisDeviceType deviceType;
    private final int deviceNumber;

    public Quantis(QuantisDeviceType deviceType, int deviceNumber) {
        this.deviceType = deviceType;
        this.deviceNumber = deviceNumber;
    }

    /**
     * Number of devices of the given type: always 0 here.
     */
    public static int Count(QuantisDeviceType deviceType) {
        return 0;
    }

    /**
     * Version of the library; here it names this stand-in.
     */
    public static String GetLibVersion() {
        return "stand-in (no device)";
    }

    /**
     * Reads size random bytes from the device. There is no device, so this always fails.
     */
    public byte[] Read(int size) throws QuantisException {
        throw new QuantisException("No Quantis device " + deviceType + " #" + deviceNumber
                + " (stand-in library without device)");
    }
}
