/*
 * Stand-in for the maker's torn.util library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Operations on collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** The union of both: the elements of the first, then those of the second not yet in it. */
    public static <T> Collection<T> sum(Collection<? extends T> first, Collection<? extends T> second) {
        LinkedHashSet<T> union = new LinkedHashSet<T>(first);
        union.addAll(second);
        return new ArrayList<T>(union);
    }
}
