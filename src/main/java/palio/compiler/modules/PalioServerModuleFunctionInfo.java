/*
 * Describes one Java method of a server module to the Palio language layer. Its parameter and
 * result types are looked up in a LocalPalioClassRegistry, and further metadata comes from the
 * PalioMethod and PalioParam annotations. matches and overloads compare parameter types by
 * assignability for overload choice. getParametersNames recovers source parameter names by parsing
 * the declaring class file with BCEL and reading its local variable table.
 */
package palio.compiler.modules;

import com.sun.org.apache.bcel.internal.classfile.ClassParser;
import com.sun.org.apache.bcel.internal.classfile.JavaClass;
import com.sun.org.apache.bcel.internal.classfile.LocalVariableTable;
import com.sun.org.apache.bcel.internal.generic.Type;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jpalio.modules.PalioMethod;
import jpalio.modules.PalioParam;

import pl.com.torn.jpalio.lang.classes.LocalPalioClassInfo;
import pl.com.torn.jpalio.lang.classes.LocalPalioClassRegistry;
import pl.com.torn.jpalio.lang.classes.PalioClassInfo;
import pl.com.torn.jpalio.lang.classes.PalioClassRegistryException;
import pl.com.torn.jpalio.lang.modules.PalioModuleFunctionInfo;
import pl.com.torn.jpalio.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

public class PalioServerModuleFunctionInfo implements PalioModuleFunctionInfo {

	private final LocalPalioClassRegistry classRegistry;
	private final PalioServerModuleInfo module;
	private final Method method;

	public PalioServerModuleFunctionInfo(LocalPalioClassRegistry classRegistry, final PalioServerModuleInfo module, final Method method) {
		this.classRegistry = classRegistry;
		this.module = module;
		this.method = method;
	}

	@Override
	public PalioServerModuleInfo getModule() {
		return module;
	}

	public String getInternalName() {
		return method.getName();
	}

	public String getPublicName() {
		final String name = method.getName();
		// A single leading underscore is dropped, e.g. "_foo" is published as "foo".
		return name.charAt(0) == '_' ? name.substring(1) : name;
	}

	public boolean isPredictable() {
		final PalioMethod methodAnnotation = method.getAnnotation(PalioMethod.class);
		// True only when the annotation is present and its predictable flag is set; unannotated
		// methods count as not predictable.
		return methodAnnotation != null && methodAnnotation.predictable();
	}

	public PalioClassInfo getResultClass() throws PalioClassRegistryException {
		return classRegistry.getClass(method.getReturnType());
	}

	@Override
	public List<LocalPalioClassInfo> getParameters() throws PalioClassRegistryException {
		return classRegistry.getClasses(method.getParameterTypes());
	}

	/**
	 * Arity must match exactly, and each given class must be assignable to the declared parameter
	 * type, e.g. a String argument matches an Object parameter but an Object argument does not
	 * match a String parameter.
	 */
	public boolean matches(PalioClassInfo... parameters) throws PalioClassRegistryException {
		Class[] checkClasses = method.getParameterTypes();
		if(checkClasses.length != parameters.length) {
			return false;
		}

		for(int j = 0; j < checkClasses.length; j++) {
			if(!checkClasses[j].isAssignableFrom(parameters[j].getInternalData().getWrappedClass())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if this function overloads the one passed in as argument: both functions have the same number of
	 * parameters and each parameter of this function is assignable to the corresponding parameter of the other.
	 */
	public boolean overloads(final PalioModuleFunctionInfo function) throws PalioClassRegistryException {
		final Class[] firstParameters = method.getParameterTypes();
		final List<? extends PalioClassInfo> secondParameters = function.getParameters();
		assert firstParameters.length == secondParameters.size();
		for (int i = 0; i < firstParameters.length; i++) {
			// The direction is the reverse of matches: f(String) overloads g(Object), but
			// g(Object) does not overload f(String).
			if (!secondParameters.get(i).getInternalData().getWrappedClass().isAssignableFrom(firstParameters[i])) {
				return false;
			}
		}
		return true;
	}

	public PalioParamLanguage getParamLanguage(int i) {
		// i must be a valid parameter index; the language of the first PalioParam annotation is
		// returned, or NO_LANGUAGE when the parameter has none.
		for(Annotation annotation : method.getParameterAnnotations()[i]) {
			if(annotation.annotationType() == PalioParam.class) {
				return ((PalioParam)annotation).language();
			}
		}

		return PalioParamLanguage.NO_LANGUAGE;
	}

	public PalioParamMeaning getParamMeaning(int i) {
		Annotation[] annotations = method.getParameterAnnotations()[i];
		for(Annotation annotation : annotations) {
			if(annotation.annotationType() == PalioParam.class) {
				return ((PalioParam)annotation).meaning();
			}
		}
		return PalioParamMeaning.NO_MEANING;
	}

	public PalioParamLanguage getResultLanguage() {
		// Unlike the parameter lookups, an unannotated method yields null here rather than a NO_
		// value.
		if(method.getAnnotation(PalioMethod.class) == null) {
			return null;
		}
		return method.getAnnotation(PalioMethod.class).language();
	}

	public int getParameterCount() {

		return method.getParameterTypes().length;
	}

	public PalioParamMeaning getResultMeaning() {
		if(method.getAnnotation(PalioMethod.class) == null) {
			return null;
		}

		return method.getAnnotation(PalioMethod.class).meaning();
	}

	public boolean isDeprecated() {
		return method.isAnnotationPresent(Deprecated.class);
	}

	public List<String> getParametersNames() throws PalioClassRegistryException {
		List<String> paramNames = new ArrayList<String>();

		URL url = null;

		try
		{
			// The class file is searched through the context class loader by relative name, then
			// with a leading separator, then without the .class suffix.
			final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			String className = method.getDeclaringClass().getName().replace('.', '/');
			url = contextClassLoader.getResource(className + ".class");
			if (url == null)
			{
				url = contextClassLoader.getResource(File.separatorChar + className + ".class");
			}
			if (url == null)
			{
				url = contextClassLoader.getResource(File.separatorChar + className);
			}

			// Without the class file no parameter names can be read
			if (url == null)
				return paramNames;

			String path = url.getPath();
			// Escaped spaces and backslashes in the URL path are decoded by hand before it is used
			// as a file path.
			path = path.replace("%20", " ");
			path = path.replace("%5c", "/");

			JavaClass clazz;

			if(url.getProtocol().equals("jar")) {


				// For a path like "file:/lib/m.jar!/a/B.class", the jar runs from after the first
				// ':' through ".jar" (index + 4), and the entry starts after "!/" (index + 6),
				// giving "/lib/m.jar" and "a/B.class".
				int indexOfJarEntry = path.indexOf(".jar!");
				ClassParser temp = new ClassParser(path.substring(path.indexOf(':') + 1, indexOfJarEntry + 4), path.substring(indexOfJarEntry + 6));
				clazz = temp.parse();
			} else {
				final ClassParser temp = new ClassParser(path);
				clazz = temp.parse();
			}

			// The BCEL method is matched by name and by each argument type converted with
			// Type.getType, so the right overload is chosen.
			for (com.sun.org.apache.bcel.internal.classfile.Method m : clazz.getMethods()) {
				if (m.getName().equals(method.getName())) {
					int size = m.getArgumentTypes().length;
					if(size == method.getParameterTypes().length)
					{
						boolean theSameMethod = true;
						for(int i = 0; i < size; i++)
						{
							Class parameterType = method.getParameterTypes()[i];
							Type bcelType = m.getArgumentTypes()[i];

							if(!Type.getType(parameterType).equals(bcelType))
							{
								theSameMethod = false;
								break;
							}
						}

						if(theSameMethod) {
							// Non-static methods keep "this" in local variable slot 0
							int slot = m.isStatic() ? 0 : 1;
							// The slot advances by each argument's size, since long and double
							// take two slots: static f(long a, int b) reads a at slot 0 and b at
							// slot 2. Null is added when the class file has no local variable
							// table.
							for (int i = 0; i < size; i++) {
								LocalVariableTable localVariableTable = m.getLocalVariableTable();
								paramNames.add(localVariableTable != null ? localVariableTable.getLocalVariable(slot).getName() : null);
								slot += m.getArgumentTypes()[i].getSize();
							}
							break;
						}
					}
				}
			}
		}
		catch(IOException e)
		{
			// On a read error the message goes to stderr and whatever names were gathered,
			// possibly none, are returned.
			System.err.println("[jPALIO] Unable to parse parameter names for resource: " + url.toString() + ", cause: " + e.getMessage());
		}

		return paramNames;
	}
}
