/*
 * Keeps a JVM-wide catalogue of module classes in the static moduleSpecs map, keyed by lower-case
 * name, and, for each Instance, the module objects actually constructed for it.
 * scanClasspathForModules lists classes that sit directly in palio/modules inside directories and
 * JARs. It loads each one with Class.forName and counts how many registerModule calls happen while
 * that class loads. The constructor starts every core and standard module plus those named in the
 * configuration, skipping any whose visibility does not fit the instance type, and records each
 * module's version in two info maps. Static state is guarded by locking moduleSpecs, and
 * per-instance state by locking modules.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import palio.compiler.modules.PalioServerModuleInfo;
import palio.modules.core.Module;
import palio.resources.PResources;

import pl.com.torn.jpalio.lang.classes.LocalPalioClassInfo;
import pl.com.torn.jpalio.lang.classes.LocalPalioClassRegistry;
import pl.com.torn.jpalio.lang.classes.PalioClassRegistryException;
import pl.com.torn.jpalio.lang.classes.RemotePalioClassInternalData;
import pl.com.torn.jpalio.lang.classes.RemotePalioClassRegistry;
import pl.com.torn.jpalio.lang.modules.SerializablePalioModuleInfo;

public class ModuleManager {
    /**
     * The valid range for moduleType is MODULE_CORE..MODULE_EXTERNAL (1 to 3). Core and standard
     * modules start automatically. In the summary, core modules are marked "!" and external ones
     * "?".
     */
    public static final int MODULE_CORE = 1;
    public static final int MODULE_STANDARD = 2;
    public static final int MODULE_EXTERNAL = 3;
    /**
     * Uses the context class loader of the thread that initializes ModuleManager. It parses module
     * classes during registerModule.
     */
    private static final LocalPalioClassRegistry localClassRegistry = new LocalPalioClassRegistry(Thread.currentThread().getContextClassLoader(),null);
    /**
     * Builds remote class data on demand from the static local registry. A class that registry
     * does not know raises PalioClassRegistryException carrying the class name.
     */
    private static final RemotePalioClassRegistry remoteClassRegistry = new RemotePalioClassRegistry() {
        @Override
        protected RemotePalioClassInternalData readClassInternalData(String className) throws PalioClassRegistryException {
            LocalPalioClassInfo localClassInfo = localClassRegistry.getClass(className,false);
            if (localClassInfo==null)
                throw new PalioClassRegistryException(className);
            return new RemotePalioClassInternalData(this,localClassInfo);
        }
    };
    /**
     * The TreeMap keeps names in alphabetical order, so the summary lists modules alphabetically.
     * Iteration and modification of the map are done while holding its lock.
     */
    private static final Map<String,ModuleSpec> moduleSpecs = new TreeMap<String,ModuleSpec>();

    /**
     * Describes one registered module and is never changed after construction. Its info objects
     * still receive a version through setVersion when a module starts.
     */
    private static class ModuleSpec implements Comparable {
        private final String moduleName;
        private final int moduleType;
        private final Instance.InstanceType visibility;
        private final Class moduleClass;
        private final PalioServerModuleInfo moduleInfo;
        private final SerializablePalioModuleInfo serializableModuleInfo;

        public ModuleSpec(String moduleName, Class<? extends Module> moduleClass, int moduleType, Instance.InstanceType visibility, PalioServerModuleInfo moduleInfo, SerializablePalioModuleInfo serializableModuleInfo) {
            this.moduleName = moduleName;
            this.moduleClass = moduleClass;
            this.moduleType = moduleType;
            this.visibility = visibility;
            this.moduleInfo = moduleInfo;
            this.serializableModuleInfo = serializableModuleInfo;
        }

        private boolean isAutomaticallyLoaded() {
            // MODULE_EXTERNAL modules start only when they are named in the modulesParams passed
            // to the constructor.
            return moduleType==MODULE_CORE || moduleType==MODULE_STANDARD;
        }

        @Override
        public int compareTo(Object o) {
            return moduleName.compareTo(((ModuleSpec)o).moduleName);
        }

        /* Czy dla podanej instancji jest przeznaczony? */
        public boolean isVisibilityFor(Instance.InstanceType targetVisibility) {
            // A MASTER instance accepts every module. A STANDARD instance accepts modules declared
            // RESTRICTED or STANDARD, and a RESTRICTED instance accepts only RESTRICTED ones. A
            // module declared RESTRICTED therefore reaches all three types, while one declared
            // MASTER reaches only a master. Any other instance type gets nothing.
            switch (targetVisibility) {
                case MASTER:
                    // spec.visibility nie ma znaczenia, master zawsze załaduje wszystkie modułu
                    return true;
                case STANDARD:
                    return visibility==Instance.InstanceType.RESTRICTED || visibility==Instance.InstanceType.STANDARD;
                case RESTRICTED:
                    return visibility==Instance.InstanceType.RESTRICTED;
                default:
                    return false;
            }
        }
    }

    /* Przeszukiwanie CLASSPATH w poszukiwaniu modułów */
    public static void scanClasspathForModules(File[] files) {
        // A failure in a JAR is logged and the scan moves on to the next file. Directories are not
        // wrapped in this catch. The summary is logged once, after all files.
        Logger.info(PResources.get("ModuleManager/starting-module-scanning"));
        for (File file: files) {
            if (file.isDirectory())
                loadFromDirectory(file);
            else try {
                loadFromJAR(file);
            } catch (Throwable e) {
                Logger.error(file+" [FAILED]",e);
            }
        }
        logModulesSummary();
    }

    /* Logowanie podsumowania listy modułów */
    private static void logModulesSummary() {
        // The initial capacity assumes about 12 characters per module name.
        StringBuilder buffer;
        synchronized(moduleSpecs) {
            buffer = new StringBuilder(12*moduleSpecs.size());
            for (ModuleSpec spec: moduleSpecs.values()) {
                if (buffer.length()>0)
                    buffer.append(", ");
                buffer.append(spec.moduleName);
                if (spec.moduleType==MODULE_CORE)
                    buffer.append("!");
                if (spec.moduleType==MODULE_EXTERNAL)
                    buffer.append("?");
            }
        }
        Logger.info(PResources.get("ModuleManager/modules-summary"));
        Logger.info(buffer.toString());
    }

    /* Pobiera informacje o położeniu klasy modułu */
    private static String getClassLocation(String className) {
        // Tries two resource paths and a dotted name. If none resolves, it returns the plain class
        // name so the warning text is never empty.
        URL url = Thread.currentThread().getContextClassLoader().getResource("/palio/modules/"+className+".class");
        if (url != null)
            return url.toString();
        url = Thread.currentThread().getContextClassLoader().getResource("palio/modules/"+className+".class");
        if (url != null)
            return url.toString();
        url = Thread.currentThread().getContextClassLoader().getResource("palio.modules."+className);
        if (url != null)
            return url.toString();
        return "palio.modules."+className;
    }

    /* Ładowanie listy klas i zgłaszanie ostrzeżeń, jeśli coś poszlo nie tak */
    private static void loadSpecifiedClasses(Object source, Iterable<String> classNames) {
        // Class.forName runs the class's static initialization, and the change in
        // moduleSpecs.size() across that call shows how many registrations it triggered. More than
        // one triggers a MultipleRegistration warning, and none a ModuleNotRegistered warning. A
        // class whose name is already registered from an earlier source is reported as covered and
        // not loaded again, so the first source scanned wins. Classes that are not Module
        // subclasses are skipped without counting. With 5 modules loaded and 4 registered, the log
        // reads "5 Loaded, 4 Registered"; equal counts give the shorter form.
        int loaded = 0;
        int wasBeforeAll = moduleSpecs.size();
        for (String className:classNames) {
            try {
                int wasBeforeThis = moduleSpecs.size();
                String palioModuleClassName = "palio.modules."+className;
                if (isClassNameRegistered(palioModuleClassName)) {
                    Logger.warn(PResources.get("ModuleManager.Covered", getClassLocation(className)));
                } else if (Module.class.isAssignableFrom(Class.forName(palioModuleClassName))) {
                    int isAfterThis = moduleSpecs.size();
                    if (isAfterThis - wasBeforeThis>1) {
                        Logger.warn(PResources.get("ModuleManager.MultipleRegistration", getClassLocation(className)));
                    } else if (isAfterThis==wasBeforeThis) {
                        Logger.warn(PResources.get("ModuleManager.ModuleNotRegistered", getClassLocation(className)));
                    }
                    loaded++;
                }
            } catch (ClassNotFoundException e) {
                Logger.error("Cannot load class",e);
            } catch (LinkageError e) {
                Logger.error("Cannot link class",e);
            }
        }
        int registered = moduleSpecs.size() - wasBeforeAll;
        if (registered==loaded)
            Logger.info(source+" ["+loaded+' '+PResources.get("ModuleManager.LoadedRegistered")+']');
        else
            Logger.info(source+" ["+loaded+' '+PResources.get("ModuleManager.Loaded")+", "+registered+' '+PResources.get("ModuleManager.Registered")+']');
    }

    /* Odczytywanie modułów z archiwum */
    private static void loadFromJAR(File file) throws IOException {
        // Opened without signature verification and closed in finally. A JAR with no explicit
        // "palio/modules/" directory entry is skipped entirely.
        JarFile jar = new JarFile(file,false,JarFile.OPEN_READ);
        try {
            if (jar.getEntry("palio/modules/")==null)
                return;
            Enumeration entries = jar.entries();
            List<String> classNames = null;
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                String className = entry.getName();
                if (className.startsWith("palio/modules/") && className.endsWith(".class")) {
                    // 14 is the length of "palio/modules/" and 6 the length of ".class". For
                    // example, "palio/modules/Sql.class" becomes "Sql", while anything left with a
                    // slash lies in a subpackage and is skipped.
                    className = className.substring(14,className.length()-6);
                    if (className.indexOf("/")!=-1)
                        continue;
                    if (classNames==null)
                        classNames = new LinkedList<String>();
                    classNames.add(className);
                }
            }
            if (classNames!=null)
                loadSpecifiedClasses(file,classNames);
        } finally {
            jar.close();
        }
    }

    /* Odczytywanie modułów z katalogów */
    private static void loadFromDirectory(File rootDirectory) {
        // Only file names ending in ".class" directly inside palio/modules are taken, and the
        // suffix is stripped the same way as for JAR entries.
        File directory = new File(rootDirectory,"/palio/modules/");
        if (!directory.exists())
            return;
        List<String> classNames = null;
        for (String file:directory.list()) {
            if (!file.endsWith(".class"))
                continue;
            String className = file.substring(0,file.length()-6);
            if (classNames==null)
                classNames = new LinkedList<String>();
            classNames.add(className);
        }
        if (classNames!=null)
            loadSpecifiedClasses(rootDirectory,classNames);
    }

    public static void registerModule(String name, Class<? extends Module> module, int moduleType) {
        // The default visibility RESTRICTED makes the module eligible for every instance type.
        registerModule(name,module,moduleType,Instance.InstanceType.RESTRICTED);
    }

    public static void registerModule(String name, Class<? extends Module> module, int moduleType, Instance.InstanceType visiblity) {
        // Lower-casing here, together with the lower-casing in getModule and the info getters,
        // makes lookups case-insensitive.
        name = name.toLowerCase();
        if (moduleType<MODULE_CORE || moduleType>MODULE_EXTERNAL) {
            Logger.fatal("Cannot register module: illegal module type");
            return;
        }
        if (!Module.class.isAssignableFrom(module)) {
            Logger.fatal("Cannot register module: specified class does not implements Module abstract: "+module.getName());
            return;
        }
        if (name==null || name.length()==0) {
            Logger.fatal("Cannot register module: empty module name");
            return;
        }
        // parsowanie klasy modułu
        PalioServerModuleInfo moduleInfo;
        SerializablePalioModuleInfo serializableModuleInfo;
        try {
            // Parsing happens before the lock is taken. If parsing fails, a fatal message is
            // logged and nothing is registered.
            moduleInfo = new PalioServerModuleInfo(localClassRegistry, name, module);
            serializableModuleInfo = new SerializablePalioModuleInfo(remoteClassRegistry,moduleInfo);
        } catch (PalioClassRegistryException e) {
            Logger.fatal("Cannot parse module class: "+name,e);
            return;
        }
        synchronized (moduleSpecs) {
            // A duplicate name is rejected with a fatal message naming the class already
            // registered, so the first registration wins.
            ModuleSpec spec = moduleSpecs.get(name);
            if (spec!=null) {
                Logger.fatal(PResources.get("ModuleManager/already-registered", "name", name, "class", spec.moduleClass.getName()));
                return;
            }
            moduleSpecs.put(name,new ModuleSpec(name,module,moduleType,visiblity,moduleInfo,serializableModuleInfo));
        }
    }

    /**
     * Compares classes by identity and returns null when the class is not registered.
     */
    public static String getNameForClass (Class module) {
        synchronized(moduleSpecs) {
            for (ModuleSpec spec: moduleSpecs.values())
                if (spec.moduleClass==module)
                    return spec.moduleName;
            return null;
        }
    }

    private static boolean isClassNameRegistered (String className) {
        synchronized(moduleSpecs) {
            // Compares fully qualified names rather than Class objects, so a class with the same
            // name from another loader also counts as registered.
            for (ModuleSpec spec: moduleSpecs.values())
                if (spec.moduleClass.getName().equals(className))
                    return true;
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    private final TreeMap<String,Module> modules = new TreeMap<String,Module>();
    /**
     * These per-instance maps are read and written only under the modules lock. The two info maps
     * gain an entry only after a module has been constructed.
     */
    private final TreeMap<String,PalioServerModuleInfo> moduleInfo = new TreeMap<String,PalioServerModuleInfo>();
    private final TreeMap<String,SerializablePalioModuleInfo> serializableModuleInfo = new TreeMap<String,SerializablePalioModuleInfo>();
    private final Instance instance;
    private final LocalPalioClassRegistry localRegistry;
    private final RemotePalioClassRegistry remoteRegistry;

    public ModuleManager(Instance instance, Map<String,Properties> modulesParams) {
        this.instance = instance;
        // The per-instance registries resolve classes through the instance's Groovy class loader
        // instead of the static context loader.
        localRegistry = new LocalPalioClassRegistry(instance.getGroovyEngine().getGroovyClassLoader(),null);
        remoteRegistry = new RemotePalioClassRegistry() {
            @Override
            protected RemotePalioClassInternalData readClassInternalData(String className) throws PalioClassRegistryException {
                LocalPalioClassInfo localClassInfo = ModuleManager.this.localRegistry.getClass(className,false);
                if (localClassInfo==null)
                    throw new PalioClassRegistryException(className);
                return new RemotePalioClassInternalData(this,localClassInfo);
            }
        };

        // załączanie standardowych modułów
        HashMap<String,Properties> modulesToStart = new HashMap<String,Properties>();
        synchronized(moduleSpecs) {
            for (Map.Entry<String, ModuleSpec> entry: moduleSpecs.entrySet())
                if (entry.getValue().isAutomaticallyLoaded())
                    modulesToStart.put(entry.getKey(),null);
        }
        // nadpisywanie standardowych modułów konfiguracją z przekazanych parametrów
        for (Map.Entry<String, Properties> entry: modulesParams.entrySet())
            modulesToStart.put(entry.getKey(),entry.getValue());
        // uruchamia wymienione moduły
        for (Map.Entry<String, Properties> entry: modulesToStart.entrySet()) {
            // Registered names are copied under the moduleSpecs lock, and modules are started
            // after that lock is released.
            startModule(entry.getKey(),entry.getValue());
        }
    }

    private void startModule(String name, Properties properties) {
        ModuleSpec spec = null;
        synchronized(moduleSpecs) {
            // Only the lookup is locked; construction then runs under the per-instance modules
            // lock.
            spec = moduleSpecs.get(name);
        }
        if (spec==null) {
            Logger.error(this.instance,"Unknown module: "+name);
            return;
        }
        startModule(spec,properties);
    }

    private void startModule(ModuleSpec spec, Properties parameters) {
        // moduł może zostać uruchomiony tylko raz na instancję Palio
        synchronized(modules) {
            // A module starts at most once per instance, and a repeated start is only logged as a
            // warning.
            if (modules.containsKey(spec.moduleName)) {
                Logger.warn(instance,PResources.get("ModuleManager/already-started", "module", spec.moduleName, "instance", instance.getName()));
                return;
            }
            if (!spec.isVisibilityFor(instance.getInstanceType()))
                return;
            try {
                Module module;
                try {
                    // Prefers a constructor taking (Instance, Properties); for automatic modules
                    // parameters is null. If no such constructor exists, it falls back to a
                    // constructor taking only Instance.
                    module = (Module)spec.moduleClass.getConstructor(Instance.class,Properties.class).newInstance(instance,parameters);
                } catch (NoSuchMethodException ex) {
                    module = (Module)spec.moduleClass.getConstructor(Instance.class).newInstance(instance);
                }
                modules.put(spec.moduleName,module);
                // pobiera wersję modułu
                String versionOfModule = module.getVersion();
                // generuje info o module
                spec.moduleInfo.setVersion(versionOfModule);
                moduleInfo.put(spec.moduleName,spec.moduleInfo);
                spec.serializableModuleInfo.setVersion(versionOfModule);
                serializableModuleInfo.put(spec.moduleName,spec.serializableModuleInfo);
            } catch (InvocationTargetException ex) {
                // The module's constructor threw, so the wrapped cause is logged after the
                // Error.Module text and the class name. Other reflection failures, such as a
                // missing constructor, fall to the generic Error.WrongModule branch.
                Logger.error(this.instance,Messages.getLabel("Error.Module")+spec.moduleClass.getName()+": ",ex.getTargetException());
            } catch (Exception ex) {
                Logger.error(this.instance,Messages.getLabel("Error.WrongModule"), ex);
            }
        }
    }

    public Module getModule(String name) {
        synchronized(modules) {
            // Lower-cases the name to match registration; an unknown or not-started module gives
            // null.
            return modules.get(name.toLowerCase());
        }
    }

    /* Lista wszystkich zainicjowanych i gotowych do pracy modułów */
    public Map<String,Module> getModules() {
        synchronized(modules) {
            // Returns a copy so callers can iterate without holding the lock or seeing later
            // changes.
            return new TreeMap<String,Module>(modules);
        }
    }

    /* Informacje o module */
    public PalioServerModuleInfo getModuleInfo(String name) {
        // Guarded by the modules lock, because startModule fills moduleInfo while holding that
        // lock.
        synchronized(modules) {
            return moduleInfo.get(name.toLowerCase());
        }
    }

    /* Mapa informacji o wszystkich modułach */
    public Map<String,PalioServerModuleInfo> getModulesInfo() {
        synchronized(modules) {
            return new TreeMap<String,PalioServerModuleInfo>(moduleInfo);
        }
    }

    /* Serializowalne informacje o module */
    public SerializablePalioModuleInfo getSerializableModuleInfo(String name) {
        synchronized(modules) {
            return serializableModuleInfo.get(name.toLowerCase());
        }
    }

    /* Mapa serializowalnych informacji o wszystkich modułach */
    public Map<String,SerializablePalioModuleInfo> getSerializableModulesInfo() {
        synchronized(modules) {
            return new TreeMap<String,SerializablePalioModuleInfo>(serializableModuleInfo);
        }
    }

    /* Lokalny rejestr klas */
    public LocalPalioClassRegistry getLocalRegistry() {
        return localRegistry;
    }

    /* Zdalny rejestr klas */
    public RemotePalioClassRegistry getRemoteRegistry() {
        return remoteRegistry;
    }
}
