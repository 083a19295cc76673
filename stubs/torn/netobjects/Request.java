/*
 * Stand-in for the maker's torn.netobjects library, which cannot be had; written from the
 * calls the project makes.
 */
package torn.netobjects;

import java.io.Serializable;

/**
 * A query with its parameters, sent to the other side of a connection. A synchronous
 * connection gives a request without an id one of its own, so that the response can be
 * matched to it.
 */
public class Request implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;
    private final String query;
    private final Object[] parameters;
    private final String target;
    private final String source;

    public Request(Object id, String query, Object[] parameters, String target, String source) {
        this.id = id;
        this.query = query;
        this.parameters = parameters;
        this.target = target;
        this.source = source;
    }

    public Object getId() {
        return id;
    }

    void setId(Object id) {
        this.id = id;
    }

    public String getQuery() {
        return query;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public String getSource() {
        return source;
    }
}
