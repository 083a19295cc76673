package palio;

/**
 * Decides which classes the code of an instance (its Groovy objects) may reference, by the type
 * of the instance. A MASTER instance may reference every class. A STANDARD instance may not reach
 * the server-wide classes that configure, start or administer the server and the other
 * instances. A RESTRICTED instance, besides, may not start processes or control the JVM.
 */
public final class PalioSecurity {

    /** Classes (with their nested classes) and packages (ending with '.') denied to STANDARD and RESTRICTED instances. */
    private static final String[] SERVER_CLASSES = {
        "palio.PalioServer",
        "palio.InstancesConfiguration",
        "palio.config.",
        "palio.admin.",
    };

    /** Classes (with their nested classes) denied to RESTRICTED instances in addition. */
    private static final String[] HOST_CLASSES = {
        "java.lang.Runtime",
        "java.lang.ProcessBuilder",
        "java.lang.ProcessImpl",
        "java.lang.ProcessHandle",
    };

    private PalioSecurity() {
    }

    /**
     * Returns whether code of an instance of the given type may reference the class.
     *
     * @param className binary name of the class, e.g. "palio.PalioServer$1"
     * @param instanceType type of the instance
     * @return true when the class may be loaded
     */
    public static boolean canReferenceToClass(String className, Instance.InstanceType instanceType) {
        if (className == null || instanceType == null || instanceType == Instance.InstanceType.MASTER) {
            return true;
        }
        if (matches(className, SERVER_CLASSES)) {
            return false;
        }
        if (instanceType == Instance.InstanceType.RESTRICTED && matches(className, HOST_CLASSES)) {
            return false;
        }
        return true;
    }

    private static boolean matches(String className, String[] names) {
        for (String name : names) {
            if (name.endsWith(".")) {
                if (className.startsWith(name)) {
                    return true;
                }
            } else if (className.equals(name) || className.startsWith(name + "$")) {
                return true;
            }
        }
        return false;
    }
}
