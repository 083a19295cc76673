package palio.pelements;

/**
 * An element that the instance also caches by a name (a user's login, a role's or region's name,
 * a privilege's code).
 */
public interface PIndexedElement extends PElement
{
	/**
	 * @return the value the element is cached under besides its ID
	 */
	String getIndexedValue();
}
