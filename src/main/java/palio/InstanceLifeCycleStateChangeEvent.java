package palio;

/**
 * Event of type LIFE_CYCLE_STATE: the instance has just moved to a new life cycle state.
 */
public class InstanceLifeCycleStateChangeEvent extends InstanceEvent {

    private final InstanceLifeCycleState lifeCycleState;

    public InstanceLifeCycleStateChangeEvent(Instance instance, InstanceLifeCycleState lifeCycleState) {
        super(instance, Type.LIFE_CYCLE_STATE);
        this.lifeCycleState = lifeCycleState;
    }

    /**
     * @return the state the instance has just entered
     */
    public InstanceLifeCycleState getLifeCycleState() {
        return lifeCycleState;
    }
}
