/*
 * Builds a module's description from its name, a version set later, and one function entry per
 * public method of the class. Each entry is given the class registry and this info object.
 */
package palio.compiler.modules;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import palio.modules.core.Module;

import pl.com.torn.jpalio.lang.classes.LocalPalioClassRegistry;
import pl.com.torn.jpalio.lang.classes.PalioClassRegistryException;
import pl.com.torn.jpalio.lang.modules.PalioModuleInfo;

/**
 * Describes one registered module: its name, version and one function per public method
 * declared by the module class (as Module.getDescription collects them).
 */
public class PalioServerModuleInfo implements PalioModuleInfo {

	private final String name;
	private final List<PalioServerModuleFunctionInfo> functions;
	/**
	 * The version stays null until setVersion is called; volatile makes a later set visible to
	 * other threads.
	 */
	private volatile String version;

	public PalioServerModuleInfo(LocalPalioClassRegistry classRegistry, String name, Class<? extends Module> moduleClass) throws PalioClassRegistryException {
		this.name = name;
		List<PalioServerModuleFunctionInfo> list = new ArrayList<PalioServerModuleFunctionInfo>();
		// Only methods declared by the class itself are listed, not inherited ones, and in no
		// guaranteed order.
		for (Method method : moduleClass.getDeclaredMethods()) {
			if ((method.getModifiers() & Modifier.PUBLIC) != 0) {
				list.add(new PalioServerModuleFunctionInfo(classRegistry, this, method));
			}
		}
		// Callers get a read-only view, so the list cannot change after construction.
		this.functions = Collections.unmodifiableList(list);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public List<PalioServerModuleFunctionInfo> getFunctions() {
		return functions;
	}
}
