package palio;

/**
 * Life cycle states of an instance, in the order an instance passes them at start.
 */
public enum InstanceLifeCycleState {
    /** Being built from its configuration. */
    CREATING,
    /** Configuration read, not connected yet. */
    CONFIGURED,
    /** Connectors initialised and the database up to date. */
    DATABASE,
    /** Modules and web services started. */
    READY,
    /** Listeners started; pages are served. */
    RUNNING;

    /**
     * Returns whether this state is the given one or a later one.
     *
     * @param state state to compare with
     * @return true when this state is at least state
     */
    public boolean isEqualOrHigherThan(InstanceLifeCycleState state) {
        return compareTo(state) >= 0;
    }
}
