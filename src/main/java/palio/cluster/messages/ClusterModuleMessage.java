package palio.cluster.messages;

import java.lang.reflect.Method;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.modules.core.Module;

/**
 * Hands parameters to a module of the receiving instance: the module takes them in a public
 * method clusterMessage(Object[]); a module without one only has the message logged.
 */
public class ClusterModuleMessage extends ClusterMessage {

    private static final long serialVersionUID = -6640021402596512391L;

    private final String moduleName;

    private final Object[] params;

    public ClusterModuleMessage(String moduleName, Object[] params) {
        this.moduleName = moduleName;
        this.params = params;
    }

    @Override
    public void execute(Cluster target) {
        try {
            Module module = target.getInstance().getModule(moduleName);
            Method method = module.getClass().getMethod("clusterMessage", Object[].class);
            method.invoke(module, new Object[] {params});
        } catch (NoSuchMethodException e) {
            target.getLogger().warn("Module " + moduleName + " takes no cluster messages");
        } catch (Exception e) {
            target.getLogger().error("Cannot deliver a cluster message to module " + moduleName, e);
        }
    }
}
