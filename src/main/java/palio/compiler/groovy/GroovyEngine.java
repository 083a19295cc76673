/*
 * Keeps each GROOVY-family row of P_OBJECTS as a .groovy source file under a per-instance
 * directory in the JVM temp folder. It compiles them lazily through one shared GroovyClassLoader
 * that maps class names to those files. The constructor writes all sources. clearCache with a list
 * of IDs rewrites only the listed ones, and once any Groovy source changes it drops the loader and
 * also returns the dependent IDs registered through addGroovyDependency. The groovyDependency set
 * is the lock that guards the loader field, the dependency set and file rewrites, and instance
 * listeners get a REFRESH event after each reload.
 */
package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyResourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.groovy.control.CompilationFailedException;

import palio.Instance;
import palio.InstanceEvent;
import palio.Logger;
import palio.PalioException;
import palio.PalioSecurity;
import palio.PalioServer;
import palio.admin.PermanentGenerationMonitor;
import palio.connectors.SQLConnectable;
import palio.pelements.PObject;
import palio.util.FileStorage;

public class GroovyEngine {

	public static final String GROOVY_SUFFIX = ".groovy";

	private final Instance instance;
	/**
	 * Directory for the source files: java.io.tmpdir joined with the server context path, the
	 * instance name and "/groovy".
	 */
	private final File root;
	/**
	 * rootPath ends with '/'; rootSlashPath is the same text with backslashes turned into slashes,
	 * so the resource loader can strip either form of the root from a name.
	 */
	private final String rootPath;
	private final String rootSlashPath;
	/**
	 * Maps object ID to the dotted class code of its written file, so clearCache can find and
	 * delete the old file even if CODE has since changed in the database.
	 */
	private final ConcurrentHashMap<Long, String> idToCode = new ConcurrentHashMap<Long, String>(2048);
	private final HashSet<Long> groovyDependency = new HashSet<Long>(2048);
	/**
	 * Null until the first getLoader call and reset to null by clearCache, so the next lookup
	 * builds a fresh loader and no class compiled by the old one is reused.
	 */
	private GroovyClassLoader classLoader;

	public ClassLoader getClassLoader() {
		return getLoader();
	}

	/**
	 * Notes an object whose compiled code refers to a class of this engine; clearCache returns it
	 * when a class changes, so that it is compiled again.
	 */
	public void addGroovyDependency(final Long ID) {
		synchronized (groovyDependency) {
			groovyDependency.add(ID);
		}
	}

	public GroovyEngine(final Instance instance) throws PalioException {
		this.instance = instance;
		root = new File(System.getProperty("java.io.tmpdir"), PalioServer.getContextPath() + instance.getName() + "/groovy");
		rootPath = root.getPath() + '/';
		rootSlashPath = rootPath.replace('\\', '/');
		writeAllFiles();
	}

	private void writeAllFiles() throws PalioException {

		// TAG holds the source text, written to the file named after CODE; only rows whose TYPE_ID
		// lies in the GROOVY range are read.
		instance.getPalioConnector().fastRead(new SQLConnectable.QueryReader() {

			@Override
			public void read(Object[] row) throws PalioException {
				final String code = (String)row[1];
				final Long id = (Long)row[0];
				final String tag = (String)row[2];
				final File file = getFile(code);
				writeToFile(file, tag, id, code);
			}
		}, "select ID, CODE, TAG from P_OBJECTS where TYPE_ID between " + PObject.TypeFamily.GROOVY.getIdLowerLimit() + " and "
				+ PObject.TypeFamily.GROOVY.getIdUpperLimit());

	}

	private File getFile(final String code) {
		// A dotted code becomes a nested path, e.g. "a.b.C" becomes root/a/b/C.groovy.
		return new File(root, code.replace('.', File.separatorChar) + GROOVY_SUFFIX);
	}

	private void writeToFile(final File file, final String tag, final Long id, final String code) throws PalioException {
		try {
			// The old file is deleted before writing, deleteOnExit removes the generated source
			// when the JVM stops, and idToCode is updated only after the write succeeds.
			if (file.exists()) {
				file.delete();
			}
			FileStorage.writeToFile(file, tag);
			file.deleteOnExit();
		} catch (final IOException e) {
			throw new PalioException("Cannot write groovy class to file " + file.getPath(), e);
		}
		idToCode.put(id, code);
	}

	/**
	 * Each ID's old file is deleted, then its row is re-read limited to GROOVY types, so a deleted
	 * or non-Groovy object gets no file. The result holds all input IDs plus, if any Groovy source
	 * was rewritten, every registered dependent: checking {5} where 5 is Groovy and 7 and 9 are
	 * registered returns {5,7,9} and empties the dependency set.
	 */
	public Set<Long> clearCache(final Collection<Long> objectsToCheck) throws PalioException {
		final Set<Long> objectsToClear = new HashSet<Long>(objectsToCheck);
		boolean anyGroovyChanged = false;
		synchronized (groovyDependency) {
			for (final Long objectID : objectsToCheck) {
				final String code = idToCode.remove(objectID);
				if (code != null) {
					final File file = getFile(code);
					if (file.exists()) {
						file.delete();
					}
				}
				final Object[] row =
						instance.getPalioConnector().readLine(
								"select CODE, TAG from P_OBJECTS where ID=? and TYPE_ID between ? and ?",
								new Object[] { objectID, PObject.TypeFamily.GROOVY.getIdLowerLimit(), PObject.TypeFamily.GROOVY.getIdUpperLimit() });
				if (row != null) {
					final File file = getFile((String)row[0]);
					anyGroovyChanged = true;
					writeToFile(file, (String)row[1], objectID, (String)row[0]);
				}
			}
			if (anyGroovyChanged) {
				objectsToClear.addAll(groovyDependency);
				groovyDependency.clear();
				classLoader = null;
			}
		}
		// The REFRESH event is fired after the lock is released.
		if (anyGroovyChanged) {
			instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.REFRESH));
		}
		return objectsToClear;
	}

	/**
	 * Full reset: deletes every known file, rewrites all sources from the database, then drops
	 * dependencies and the loader, always firing REFRESH.
	 */
	public void clearCache() throws PalioException {
		synchronized (groovyDependency) {
			for (final String code : idToCode.values()) {
				getFile(code).delete();
			}
			idToCode.clear();
			writeAllFiles();
			groovyDependency.clear();
			classLoader = null;
		}
		instance.invokeListeners(new InstanceEvent(instance, InstanceEvent.Type.REFRESH));
	}

	public Class<?> compileToPalioClass(final Long ID, final String code, final String body) throws ClassNotFoundException {
		// Only code is used; the shared loader finds the class or compiles it from its source file
		// on first use.
		return getLoader().loadClass(code);
	}

	private GroovyClassLoader getLoader() {
		synchronized (groovyDependency) {
			if (classLoader == null) {
				classLoader = new PalioGroovyClassLoader();
				// With recompilation off, a class compiled once stays until clearCache discards
				// the loader.
				classLoader.setShouldRecompile(false);
				classLoader.setResourceLoader(new GroovyResourceLoader() {

					@Override
					public URL loadGroovySource(final String name) throws MalformedURLException {
						// The name may be a dotted class name or a path, with or without the
						// .groovy suffix, that contains the root. The suffix and root prefix are
						// stripped and dots become slashes, e.g. "a.b.C" maps to rootPath +
						// "a/b/C.groovy". Null is returned when that file does not exist.
						String path = name;
						if (path.endsWith(GROOVY_SUFFIX)) {
							path = path.substring(0, path.length() - GROOVY_SUFFIX.length());
						}
						int indexOfRoot = path.indexOf(rootPath);
						if (indexOfRoot != -1) {
							path = path.substring(indexOfRoot + rootPath.length());
						} else {
							indexOfRoot = path.indexOf(rootSlashPath);
							if (indexOfRoot != -1) {
								path = path.substring(indexOfRoot + rootSlashPath.length());
							}
						}
						path = rootPath + path.replace('.', '/') + GROOVY_SUFFIX;
						final File file = new File(path);
						return file.exists() ? file.toURI().toURL() : null;
					}
				});
			}
			return classLoader;
		}
	}

	public CompilationFailedException getCompilationError(final String code, final String body) {
		try {
			// The body is compiled in a temporary child loader, so the checked class is defined
			// there rather than in the shared loader; null means it compiled.
			new GroovyClassLoader(getLoader()).parseClass(body, code.replace('.', File.separatorChar) + GROOVY_SUFFIX);
		} catch (final CompilationFailedException e) {
			return e;
		}
		return null;
	}

	public Class<?> getCompiledClass(final String name) throws ClassNotFoundException {
		return getLoader().loadClass(name);
	}

	public Class<?> loadClass(final String name) throws ClassNotFoundException {
		return getLoader().loadClass(name);
	}

	public ClassLoader getGroovyClassLoader() {
		return getLoader();
	}

	/**
	 * Inner class, so the security check and logging use the enclosing engine's instance.
	 */
	public class PalioGroovyClassLoader extends GroovyClassLoader {

		/**
		 * Loads only classes that PalioSecurity allows for this instance type.
		 */
		@Override
		public Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
			if (PalioSecurity.canReferenceToClass(name, instance.getInstanceType())) {
				return super.loadClass(name, resolve);
			}
			throw new ClassNotFoundException(name);
		};

		/**
		 * Ensures the file name ends with the groovy suffix.
		 */
		@Override
		public Class<?> parseClass(final InputStream in, String fileName) throws CompilationFailedException {
			if (!fileName.endsWith(GROOVY_SUFFIX)) {
				fileName = fileName + GROOVY_SUFFIX;
			}
			return super.parseClass(in, fileName);
		};

		// Logs the compilation and traces the compiled class
		@Override
		public Class<?> parseClass(final GroovyCodeSource codeSource, final boolean shouldCacheSource) throws CompilationFailedException {
			Logger.getLogger(instance, "compiler").debug("Compiling groovy script/class " +codeSource.getName());
			final Class justCompiledClass = super.parseClass(codeSource, shouldCacheSource);
			PermanentGenerationMonitor.traceClass(justCompiledClass);
			return justCompiledClass;
		};

		@Override
		public Class<?> loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript) throws ClassNotFoundException, CompilationFailedException {
			if (PalioSecurity.canReferenceToClass(name, instance.getInstanceType())) {
				return super.loadClass(name, lookupScriptFiles, preferClassOverScript);
			}
			throw new ClassNotFoundException(name);
		}


	}

}
