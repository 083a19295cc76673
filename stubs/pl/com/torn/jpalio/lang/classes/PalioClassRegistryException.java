/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.classes;

/**
 * A class registry could not find or describe a class.
 */
public class PalioClassRegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    public PalioClassRegistryException(String message) {
        super(message);
    }
}
