package palio.modules.core;

/**
 * Place for the names under which modules keep their per-request data in a Current
 * (Current.getModuleData / setModuleData). Every module implements it through Module.
 */
public interface CurrentModuleDataKeys {
}
