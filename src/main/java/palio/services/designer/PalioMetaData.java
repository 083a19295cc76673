/*
 * Builds the single designer metadata and its pools during class initialization, registering each
 * pool with the model by passing this to its SimplePool or PairPool constructor. Every simple pool
 * is keyed by Long except globals, which is keyed by String. Every reference names an earlier pool
 * or the pool itself, and each pair pool joins two simple pools as left and right. The static
 * accessors return the singleton's pools. SQLConnectorDatabase uses those same objects as keys of
 * its table map, so a slot here is read or written only under a name mapped there.
 */
package palio.services.designer;

import java.util.Date;

import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

/**
 * Object model of the designer: the content of an instance (tree types, mime types, objects and
 * their code, media and their data, pages, privileges, roles, tasks, global parameters and the
 * links between them) and the designer's own administration pools (patches, designer users, their
 * roles and tree types). Pools are defined in the order their rows may be inserted. The tables and
 * columns behind the slots are given by SQLConnectorDatabase.
 */
public final class PalioMetaData extends OmeaMetaData {

	/**
	 * Created during class initialization, before any accessor can run, so the accessors never
	 * meet a null instance.
	 */
	private static final PalioMetaData instance = new PalioMetaData();

	/**
	 * Each pool field is assigned once in the constructor and reached from outside only through
	 * the static accessor of the same name.
	 */
	private final SimplePool types;
	private final SimplePool mimeTypes;
	private final SimplePool objects;
	private final SimplePool objectTags;
	private final SimplePool media;
	private final SimplePool mediaContents;
	private final SimplePool pages;
	private final SimplePool privs;
	/**
	 * The three pair pools carry no slots; a row is only a link between two keys.
	 */
	private final PairPool pagesPrivs;
	private final SimplePool roles;
	private final PairPool privsRoles;
	private final SimplePool tasksGroups;
	private final SimplePool tasks;
	private final SimplePool globals;
	private final SimplePool patches;
	private final SimplePool designerUsers;
	private final SimplePool designerRoles;
	private final PairPool designerUsersTypes;

	private PalioMetaData() {
		super("palio.designer");

		types = new SimplePool(this, "types", Long.class);
		// A type's parent is another type, so types form a tree; the parent is stored as
		// PARENT_ID.
		types.addReference("parent", types);
		types.addAttribute("code", String.class);
		types.addAttribute("name", String.class);
		types.addAttribute("description", String.class);
		types.addAttribute("number-from", Long.class);
		types.addAttribute("number-count", Long.class);

		mimeTypes = new SimplePool(this, "mime types", Long.class);
		mimeTypes.addAttribute("name", String.class);
		mimeTypes.addAttribute("value", String.class);

		objects = new SimplePool(this, "objects", Long.class);
		objects.addReference("type", types);
		objects.addAttribute("code", String.class);
		objects.addAttribute("name", String.class);
		objects.addAttribute("description", String.class);
		// The four-argument form takes a flag and a value: false and 1 here, false and "N" for
		// several String slots below.
		objects.addAttribute("language-type", Long.class, false, Long.valueOf(1));
		objects.addAttribute("compression", String.class, false, "N");
		objects.addAttribute("compatible", Long.class);
		// created, last-updated and md5 take true with no value. SQLConnectorDatabase never writes
		// slots it finds readonly, and these columns are kept by the server.
		objects.addAttribute("created", Date.class, true, null);
		objects.addAttribute("last-updated", Date.class, true, null);
		objects.addAttribute("md5", String.class, true, null);

		// the code of an object, kept apart from its other slots
		objectTags = new SimplePool(this, "object tags", Long.class);
		// A String content goes the CLOB way when LOBs are written apart. Its Long key is the id
		// of the object whose P_OBJECTS row holds it.
		objectTags.addAttribute("content", String.class);

		media = new SimplePool(this, "media", Long.class);
		media.addReference("type", types);
		media.addReference("mime-type", mimeTypes);
		media.addAttribute("code", String.class);
		media.addAttribute("name", String.class);
		media.addAttribute("file-name", String.class);
		media.addAttribute("description", String.class);
		media.addAttribute("as-attachment", String.class, false, "N");
		media.addAttribute("no-checksum", String.class, false, "N");
		// Its column starts at 0 on insert and is reset to the content's length whenever the media
		// content is written.
		media.addAttribute("doc-size", Long.class, true, null);
		media.addAttribute("last-updated", Date.class, true, null);

		// the data of a medium, kept apart from its other slots
		mediaContents = new SimplePool(this, "media contents", Long.class);
		// A byte[] content goes the BLOB way, and its length in bytes becomes DOC_SIZE.
		mediaContents.addAttribute("content", byte[].class);

		pages = new SimplePool(this, "pages", Long.class);
		pages.addReference("type", types);
		pages.addReference("header", objects);
		// Header and body both point at objects; either may be unset.
		pages.addReference("body", objects);
		pages.addReference("mime-type", mimeTypes);
		pages.addAttribute("code", String.class);
		pages.addAttribute("name", String.class);
		pages.addAttribute("protected", String.class, false, "N");
		pages.addAttribute("req-unique-id", String.class, false, "N");
		pages.addAttribute("binary", String.class, false, "N");
		pages.addAttribute("no-checksum", String.class, false, "N");
		pages.addAttribute("lang-category-code", String.class, false, "N");
		pages.addAttribute("created", Date.class, true, null);
		pages.addAttribute("last-updated", Date.class, true, null);
		pages.addAttribute("last-visited", Date.class, true, null);
		pages.addAttribute("visited-count", Long.class, true, null);

		privs = new SimplePool(this, "privs", Long.class);
		privs.addReference("type", types);
		privs.addAttribute("code", String.class);
		privs.addAttribute("name", String.class);
		privs.addAttribute("description", String.class);

		// pages is left and privs is right, matching P_PAGE_ID and P_PRIV_ID in that order.
		pagesPrivs = new PairPool(this, "pages privs", pages, privs);

		roles = new SimplePool(this, "roles", Long.class);
		// A role's parent is another role, giving a tree of roles.
		roles.addReference("parent", roles);
		roles.addAttribute("name", String.class);
		roles.addAttribute("display-name", String.class);
		roles.addAttribute("description", String.class);

		// privs is left and roles is right, matching P_PRIV_ID and P_ROLE_ID.
		privsRoles = new PairPool(this, "privs roles", privs, roles);

		tasksGroups = new SimplePool(this, "tasks groups", Long.class);
		tasksGroups.addAttribute("name", String.class);
		tasksGroups.addAttribute("description", String.class);

		tasks = new SimplePool(this, "tasks", Long.class);
		tasks.addReference("object", objects);
		tasks.addReference("group", tasksGroups);
		tasks.addAttribute("active", String.class, false, "N");
		tasks.addAttribute("global", String.class, false, "N");
		tasks.addAttribute("start-date", Date.class);
		tasks.addAttribute("period", Long.class);
		tasks.addAttribute("priority", Long.class);
		tasks.addAttribute("name", String.class);
		tasks.addAttribute("description", String.class);

		// global parameters, identified by their names
		globals = new SimplePool(this, "globals", String.class);
		// The String key is the parameter's name, stored in the NAME column.
		globals.addAttribute("value", String.class);
		globals.addAttribute("default-value", String.class);
		globals.addAttribute("description", String.class);

		patches = new SimplePool(this, "patches", Long.class);
		patches.addReference("parent", patches);
		patches.addAttribute("name", String.class);
		patches.addAttribute("description", String.class);
		patches.addAttribute("start-date", Date.class);
		patches.addAttribute("end-date", Date.class);
		// A byte[] LOB in the patch's own DS_PATCHES row, whose Long ID lets writeLobs select it.
		patches.addAttribute("content", byte[].class);

		designerUsers = new SimplePool(this, "designer users", Long.class);
		designerUsers.addReference("current-patch", patches);
		designerUsers.addAttribute("login", String.class);
		// Not mapped as a LOB, so the bytes are always bound as an ordinary parameter.
		designerUsers.addAttribute("password", byte[].class);
		designerUsers.addAttribute("first-name", String.class);
		designerUsers.addAttribute("last-name", String.class);
		designerUsers.addAttribute("description", String.class);
		designerUsers.addAttribute("locked", String.class, false, "N");
		// When null at insert, CREATE_DATE is filled with the current time.
		designerUsers.addAttribute("create-date", Date.class);
		designerUsers.addAttribute("delete-date", Date.class);

		designerRoles = new SimplePool(this, "designer roles", Long.class);
		designerRoles.addReference("user", designerUsers);
		designerRoles.addAttribute("system-id", String.class);

		// designerUsers is left and types is right, matching DS_USER_ID and P_TREE_TYPE_ID.
		designerUsersTypes = new PairPool(this, "designer users types", designerUsers, types);
	}

	/**
	 * The model handed to SQLConnectorDatabase when the designer context of an instance is built.
	 */
	public static PalioMetaData getInstance() {
		return instance;
	}

	/**
	 * Each accessor returns the singleton's pool object, the same object used to find its table.
	 */
	public static SimplePool types() {
		return instance.types;
	}

	public static SimplePool mimeTypes() {
		return instance.mimeTypes;
	}

	public static SimplePool objects() {
		return instance.objects;
	}

	public static SimplePool objectTags() {
		return instance.objectTags;
	}

	public static SimplePool media() {
		return instance.media;
	}

	public static SimplePool mediaContents() {
		return instance.mediaContents;
	}

	public static SimplePool pages() {
		return instance.pages;
	}

	public static SimplePool privs() {
		return instance.privs;
	}

	public static PairPool pagesPrivs() {
		return instance.pagesPrivs;
	}

	public static SimplePool roles() {
		return instance.roles;
	}

	public static PairPool privsRoles() {
		return instance.privsRoles;
	}

	public static SimplePool tasksGroups() {
		return instance.tasksGroups;
	}

	public static SimplePool tasks() {
		return instance.tasks;
	}

	public static SimplePool globals() {
		return instance.globals;
	}

	public static SimplePool patches() {
		return instance.patches;
	}

	public static SimplePool designerUsers() {
		return instance.designerUsers;
	}

	public static SimplePool designerRoles() {
		return instance.designerRoles;
	}

	public static PairPool designerUsersTypes() {
		return instance.designerUsersTypes;
	}
}
