package palio.api.elements;

/**
 * Marks an object of an instance (palio.pelements.PObject) as seen through the public API.
 */
public interface IObject {
}
