/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.classes;

/**
 * A class as a class registry describes it.
 */
public interface PalioClassInfo {

    PalioClassInternalData getInternalData();
}
