/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.classes;

/**
 * The description of a class that a remote registry hands out; it can travel to a client.
 */
public class RemotePalioClassInternalData extends PalioClassInternalData {

    private static final long serialVersionUID = 1L;

    private final transient RemotePalioClassRegistry registry;

    public RemotePalioClassInternalData(RemotePalioClassRegistry registry, LocalPalioClassInfo localClassInfo) {
        super(localClassInfo.getInternalData().getWrappedClass());
        this.registry = registry;
    }
}
