/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.lang.modules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.com.torn.jpalio.lang.classes.PalioClassInfo;
import pl.com.torn.jpalio.lang.classes.PalioClassRegistryException;
import pl.com.torn.jpalio.lang.classes.RemotePalioClassInternalData;
import pl.com.torn.jpalio.lang.classes.RemotePalioClassRegistry;

/**
 * A copy of a module's description that can be sent to a remote user: the module's name and
 * version and, for each function, its public name with the classes of its parameters and
 * result as the remote class registry describes them.
 */
public class SerializablePalioModuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One function of the module. */
    public static class Function implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String publicName;
        private final List<RemotePalioClassInternalData> parameters;
        private final RemotePalioClassInternalData resultClass;

        Function(String publicName, List<RemotePalioClassInternalData> parameters, RemotePalioClassInternalData resultClass) {
            this.publicName = publicName;
            this.parameters = parameters;
            this.resultClass = resultClass;
        }
    }

    private final String name;
    private String version;
    private final List<Function> functions = new ArrayList<Function>();

    public SerializablePalioModuleInfo(RemotePalioClassRegistry registry, PalioModuleInfo module) throws PalioClassRegistryException {
        this.name = module.getName();
        this.version = module.getVersion();
        for (PalioModuleFunctionInfo function : module.getFunctions()) {
            List<RemotePalioClassInternalData> parameters = new ArrayList<RemotePalioClassInternalData>();
            for (PalioClassInfo parameter : function.getParameters()) {
                parameters.add(describe(registry, parameter));
            }
            functions.add(new Function(function.getPublicName(), parameters, describe(registry, function.getResultClass())));
        }
    }

    private static RemotePalioClassInternalData describe(RemotePalioClassRegistry registry, PalioClassInfo info) throws PalioClassRegistryException {
        return registry.getClassInternalData(info.getInternalData().getName());
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
