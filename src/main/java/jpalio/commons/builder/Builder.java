package jpalio.commons.builder;

/**
 * Builds an object of type T, each call from the builder's current source.
 *
 * @param <T> type of the built object
 */
public interface Builder<T> {

    T build();
}
