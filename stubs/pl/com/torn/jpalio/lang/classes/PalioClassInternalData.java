/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.classes;

import java.io.Serializable;

/**
 * What a registry knows of one class: its name and the Java class it wraps.
 */
public class PalioClassInternalData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Class<?> wrappedClass;

    public PalioClassInternalData(Class<?> wrappedClass) {
        this.name = wrappedClass.getName();
        this.wrappedClass = wrappedClass;
    }

    public String getName() {
        return name;
    }

    public Class<?> getWrappedClass() {
        return wrappedClass;
    }
}
