package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * An external module of the tests' own: palio.ModulesTest puts it into a jar of WEB-INF/lib, where the
 * module scan finds it.
 */
public class LangProbe extends Module {

    static {
        ModuleManager.registerModule("LangProbe", LangProbe.class, ModuleManager.MODULE_EXTERNAL);
    }

    public LangProbe(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return "0.1.2";
    }

    public String greeting() {
        return getConfigParam("greeting");
    }
}
