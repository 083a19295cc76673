package palio;

import palio.pelements.PElement;

/**
 * Event sent by an instance to its {@link InstanceListener}s.
 */
public class InstanceEvent {

    /** Kinds of instance events. */
    public enum Type {
        /** The instance finished its start. */
        INSTANCE_STARTED,
        /** The instance's caches or compiled code were refreshed. */
        REFRESH,
        /** A page or object changed; the element is attached. */
        ELEMENT_CHANGED,
        /** The instance moved to another life cycle state. */
        LIFE_CYCLE_STATE
    }

    private final Instance instance;
    private final Type eventType;
    private final PElement element;

    public InstanceEvent(Instance instance, Type eventType) {
        this(instance, eventType, null);
    }

    public InstanceEvent(Instance instance, Type eventType, PElement element) {
        this.instance = instance;
        this.eventType = eventType;
        this.element = element;
    }

    public Type getEventType() {
        return eventType;
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * @return the changed element for ELEMENT_CHANGED events, otherwise null
     */
    public PElement getElement() {
        return element;
    }
}
