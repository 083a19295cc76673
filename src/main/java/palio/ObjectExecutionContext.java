package palio;

import java.util.HashMap;

import palio.compiler.ParamsContainer;
import palio.pelements.PObject;

/**
 * One entry of the execution stack of a Current: the object being executed, the parameters it
 * was called with, the code element being run (for line and column in error messages) and the
 * object's local parameters.
 */
public class ObjectExecutionContext implements Cloneable {

    private final PObject object;
    private final Object[] params;
    private ParamsContainer actual;
    private HashMap<String, Object> locals;

    /**
     * @param object object being executed, or null for code that runs outside an object
     * @param params call parameters, or null
     */
    public ObjectExecutionContext(PObject object, Object[] params) {
        this.object = object;
        this.params = params;
    }

    public PObject getObject() {
        return object;
    }

    /** @return ID of the object, or null when there is none */
    public Long getID() {
        return object != null ? object.getID() : null;
    }

    /** @return code of the object, or null when there is none */
    public String getCode() {
        return object != null ? object.getCode() : null;
    }

    /** @return compatibility version of the object, or -1 when it has none */
    public int getCompatible() {
        final Long compatible = object != null ? object.getCompatible() : null;
        return compatible != null ? compatible.intValue() : -1;
    }

    public Object[] getParams() {
        return params;
    }

    public long getParamsCount() {
        return params != null ? params.length : 0;
    }

    /** @return the code element being executed, or null */
    public ParamsContainer getActual() {
        return actual;
    }

    public void setActual(ParamsContainer actual) {
        this.actual = actual;
    }

    /** @return value of a local parameter, or null when it is not set */
    public Object getLocal(String name) {
        return locals != null ? locals.get(name) : null;
    }

    public void setLocal(String name, Object value) {
        if (locals == null) {
            locals = new HashMap<String, Object>();
        }
        locals.put(name, value);
    }

    /**
     * Copies the context; the copy has its own local parameters.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ObjectExecutionContext clone() {
        try {
            final ObjectExecutionContext copy = (ObjectExecutionContext) super.clone();
            if (locals != null) {
                copy.locals = (HashMap<String, Object>) locals.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
