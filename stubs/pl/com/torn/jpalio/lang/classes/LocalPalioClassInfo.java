/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.classes;

/**
 * A class of the local class loader, as LocalPalioClassRegistry hands it out.
 */
public class LocalPalioClassInfo implements PalioClassInfo {

    private final PalioClassInternalData internalData;

    LocalPalioClassInfo(Class<?> wrappedClass) {
        this.internalData = new PalioClassInternalData(wrappedClass);
    }

    public PalioClassInternalData getInternalData() {
        return internalData;
    }
}
