/*
 * Stand-in for the maker's torn.netobjects library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.netobjects;

import java.io.Serializable;

/**
 * The answer to a Request: carries the request's id, whether it succeeded, and the result
 * (or the error when it did not).
 */
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object id;
    private final boolean successful;
    private final Object result;
    private final String source;
    private final String target;

    public Response(Object id, boolean successful, Object result, String source, String target) {
        this.id = id;
        this.successful = successful;
        this.result = result;
        this.source = source;
        this.target = target;
    }

    Object getId() {
        return id;
    }

    public Object getResult() {
        return result;
    }

    public boolean wasSuccessful() {
        return successful;
    }
}
