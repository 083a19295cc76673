package palio.services.portal.agents;

import java.util.Date;

import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.std.SimplePool;

/**
 * Object model of the versioner: a tree of versions (branches and folders), the release files
 * stored in them and the files' contents (portal archives). An instance serves it as
 * "palio.versioner-sql"; another instance's &lt;versioner&gt;&lt;source&gt; reads it to synchronize.
 * The tables behind the slots (DS_VERSIONS, DS_VERSION_FILES) are given by SQLConnectorDatabase.
 */
public final class VersionerMetaData extends OmeaMetaData {

	private static final VersionerMetaData instance = new VersionerMetaData();

	private final SimplePool versions;
	private final SimplePool files;
	private final SimplePool contents;

	private VersionerMetaData() {
		super("palio.versioner");

		versions = new SimplePool(this, "versions", Long.class);
		versions.addReference("parent", versions);
		versions.addAttribute("name", String.class);
		versions.addAttribute("description", String.class);
		versions.addAttribute("create-date", Date.class);

		files = new SimplePool(this, "files", Long.class);
		files.addReference("version", versions);
		files.addReference("diff-version", versions);
		files.addAttribute("create-date", Date.class);

		// the archive of a file, kept apart from its other slots
		contents = new SimplePool(this, "contents", Long.class);
		contents.addAttribute("content", byte[].class);
	}

	public static VersionerMetaData getInstance() {
		return instance;
	}

	public static SimplePool versions() {
		return instance.versions;
	}

	public static SimplePool files() {
		return instance.files;
	}

	public static SimplePool contents() {
		return instance.contents;
	}
}
