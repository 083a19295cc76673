package palio;

/**
 * Receives the events of an instance it was added to (Instance.addInstanceListener).
 */
public interface InstanceListener {

    void handleInstanceEvent(InstanceEvent event) throws PalioException;
}
