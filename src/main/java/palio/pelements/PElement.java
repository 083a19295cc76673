package palio.pelements;

/**
 * An element of an instance (page, object, media, session...) identified by its ID.
 */
public interface PElement
{
	Long getID();
}
