/*
 * Reads version strings once, in the static initializer, from the manifest of the jPalio JAR under
 * the base directory's lib folder, or from classes/manifest.mf when no JAR manifest is found.
 * Module versions come from a palio-modules JAR manifest, else copy the palio values. The getters
 * only return these cached fields, so every value is fixed when the class loads.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import palio.config.PalioConfig;

import pl.com.torn.jpalio.util.VersionUtils;

public class Version
{
	private static String PALIO_IMPLEMENTATION_VERSION = null;
	private static String PALIO_SPECIFICATION_VERSION = null;
	private static String PALIO_PUBLIC_VERSION = null;
	private static String MODULES_IMPLEMENTATION_VERSION = null;
	private static String MODULES_SPECIFICATION_VERSION = null;
	private static String REQUIRED_DESIGNER_VERSION = null;
	private static String REQUIRED_DATABASE_VERSION = null;
	/**
	 * Numeric form of the required database version from VersionUtils; stays 0 when no manifest is
	 * read.
	 */
	private static int REQ_DATABASE_VERSION;

	/*
	 * Version is read from jPalioJar MANIFEST
	 */
	static
	{

		try
		{
			final File libDir = new File(PalioConfig.getBaseDir(), "lib");
			// An exact jPalio.jar wins; otherwise the first match such as jpalio-2.1.0.jar. Both
			// helpers return null when lib is missing or nothing matches.
			Properties palioManifest = Utils.readJARManifest(Utils.getOneOfFiles(libDir, "jPalio.jar", "jpalio-(\\d\\.\\d\\..*)\\.jar"));
			if (palioManifest == null)
			{
				palioManifest = Utils.readFileManifest(new File(PalioConfig.getBaseDir(), "classes/manifest.mf"));
			}
			if (palioManifest != null)
			{
				PALIO_IMPLEMENTATION_VERSION = palioManifest.getProperty("Implementation-Version");
				PALIO_SPECIFICATION_VERSION = palioManifest.getProperty("Specification-Version");
				PALIO_PUBLIC_VERSION = palioManifest.getProperty("Public-Version");
				REQUIRED_DESIGNER_VERSION = palioManifest.getProperty("Required-Designer-Version");
				REQUIRED_DATABASE_VERSION = palioManifest.getProperty("Required-Database-Version");
				REQ_DATABASE_VERSION = VersionUtils.decodePalioVersion(REQUIRED_DATABASE_VERSION);
			}
			// jPalio.jar is tried first here too, so when it exists its manifest also supplies the
			// module versions.
			final Properties modulesManifest = Utils.readJARManifest(Utils.getOneOfFiles(libDir, "jPalio.jar", "palio-modules-(\\d\\.\\d\\..*)\\.jar"));
			if (modulesManifest != null)
			{
				MODULES_IMPLEMENTATION_VERSION = modulesManifest.getProperty("Implementation-Version");
				MODULES_SPECIFICATION_VERSION = modulesManifest.getProperty("Specification-Version");
			}
			else
			{
				// These copies may be null when no palio manifest was found either.
				MODULES_IMPLEMENTATION_VERSION = PALIO_IMPLEMENTATION_VERSION;
				MODULES_SPECIFICATION_VERSION = PALIO_SPECIFICATION_VERSION;
			}
		}
		catch (final IOException e)
		{
			// The exception is only printed, so fields not yet set keep null (or 0) for the
			// getters.
			e.printStackTrace();
		}
	}

	public static String getPublicVersion()
	{
		return PALIO_PUBLIC_VERSION;
	}

	public static String getSpecificationVersion()
	{
		return PALIO_SPECIFICATION_VERSION;
	}

	public static String getImplementationVersion()
	{
		return PALIO_IMPLEMENTATION_VERSION;
	}

	public static String getModulesImplementationVersion()
	{
		return MODULES_IMPLEMENTATION_VERSION;
	}

	public static String getModulesSpecificationVersion()
	{
		return MODULES_SPECIFICATION_VERSION;
	}

	public static String getRequiredDesignerVersion()
	{
		return REQUIRED_DESIGNER_VERSION;
	}

	public static String getRequiredDatabaseVersion()
	{
		return REQUIRED_DATABASE_VERSION;
	}

	public static int requiredDatabaseVersion()
	{
		return REQ_DATABASE_VERSION;
	}
}
