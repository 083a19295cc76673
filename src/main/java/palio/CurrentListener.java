package palio;

import palio.pelements.PObject;

/**
 * Listener of the execution carried by a Current: told when execution starts and finishes and
 * before every object is executed.
 */
public interface CurrentListener {

    void executionStarted();

    void executionFinished();

    /**
     * @param object the object about to be executed, or null for code that runs outside an object
     */
    void willExecuteObject(PObject object);
}
