package palio.instance.config;

import static palio.config.ConfigurationUtils.getElement;
import static palio.config.ConfigurationUtils.getElements;
import static palio.config.ConfigurationUtils.getProperties;
import static palio.config.ConfigurationUtils.isFilled;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

import palio.PalioException;
import palio.services.portal.importing.PortalImportOptions;

/**
 * Immutable settings for a scheduled portal synchronization, read once from a DOM element in the
 * constructor; missing required values fail construction with a PalioException, and optional
 * values get defaults.
 */
public class SynchronizationConfig {
	
	private final String treeBranch;
	
	/**
	 * Each merge option below is read from the same-named key under importOptions; the first nine
	 * default to UPDATE_ALL_INSERT, while tasks, task groups and globals default to INSERT.
	 */
	private final PortalImportOptions.MergeOption typesOption;
	private final PortalImportOptions.MergeOption mimeTypeOption;
	private final PortalImportOptions.MergeOption mediaOption;
	private final PortalImportOptions.MergeOption objectsOption;
	private final PortalImportOptions.MergeOption pagesOption;
	private final PortalImportOptions.MergeOption privsOption;
	private final PortalImportOptions.MergeOption pagesPrivsOption;
	private final PortalImportOptions.MergeOption rolesOption;
	private final PortalImportOptions.MergeOption privsRolesOption;
	private final PortalImportOptions.MergeOption tasksOption;
	private final PortalImportOptions.MergeOption tasksGroupsOption;
	private final PortalImportOptions.MergeOption globalsOption;
	
	private final Date startDate;
	/**
	 * Interval in milliseconds, converted from the configured minutes.
	 */
	private final Long interval;
	
	/**
	 * True exactly when a logging element is present, in which case logConnectorName is non-null.
	 */
	private final Boolean externalLogging;
	private final String logConnectorName;
	
	private final String updateObject;
	
	/**
	 * Per-connector overrides keyed by the connector's name attribute; a connector appears only if
	 * it set a non-empty value for that option.
	 */
	private final Map<String, PortalImportOptions.MergeOption> roleMergeOptionsForConnector;
	private final Map<String, PortalImportOptions.MergeOption> privsRolesMergeOptionsForConnector;
	
	/**
	 * True exactly when a databaseStructure element is present, in which case sourceConnector is
	 * non-null.
	 */
	private final Boolean synchronizeDatabaseStructure;
	
	private final String sourceConnector;
	
	/**
	 * Holds only true values, so absence is the sole way a connector counts as not excluded.
	 */
	private final Map<String, Boolean> excludedTargetConnectors;
	
	/**
	 * Reads sections in a fixed order (branch, schedule, import options, logging, database
	 * structure) and throws on the first missing required value. An enum value not matching a
	 * MergeOption constant name makes valueOf throw IllegalArgumentException, and a non-numeric
	 * interval makes parseLong throw NumberFormatException.
	 */
	public SynchronizationConfig(Element synchronization) throws PalioException, ParseException {
		
		// tree branch and update object
		
		Properties syncProps = getProperties(synchronization);
		
		// Optional and not validated, so it may be null.
		updateObject = syncProps.getProperty("updateObject");
		
		treeBranch = syncProps.getProperty("treeBranch");
		// Tree branch is the only required property read directly from the synchronization
		// element.
		if (!isFilled(treeBranch)) {
			throw new PalioException("Tree branch must be set!");
		}
		
		// schedule
		
		Element schedule = getElement(synchronization, "schedule");
		
		// Unlike importOptions, logging and databaseStructure, the schedule section is mandatory.
		if (schedule == null) {
			throw new PalioException("Synchronization schedule element must be filled");
		}
		
		Properties scheduleProperties = getProperties(schedule);
		
		String startDateString = scheduleProperties.getProperty("startDate");
		if (!isFilled(startDateString)) {
			throw new PalioException("Synchronization start date must be set!");
		}
		
		// The pattern expects day-month-year, then hour without padding and two-digit minutes.
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing, and text that cannot be parsed raises ParseException from the constructor.
		startDate = new SimpleDateFormat("dd-MM-yyyy H:mm").parse(startDateString);
		if (startDate == null) {
			throw new PalioException("Wrong schynchronization start date format");
		}
		
		// The interval is given in whole minutes as a decimal integer.
		String intervalString = scheduleProperties.getProperty("interval");
		if (!isFilled(intervalString)) {
			throw new PalioException("Synchronization interval must be set");
		}
		
		// minutes to milliseconds
		this.interval = Long.parseLong(intervalString) * 60 * 1000;
		
		
		// import options
		
		Element importOptions = getElement(synchronization, "importOptions");
		
		Properties importOptionsProps = getProperties(importOptions);
		
		// The key is checked with isFilled before valueOf, so a missing or empty value takes the
		// default instead of reaching valueOf.
		typesOption = isFilled(importOptionsProps.getProperty("types")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("types"))
				: PortalImportOptions.MergeOption.UPDATE_ALL_INSERT;
		
		mimeTypeOption = isFilled(importOptionsProps.getProperty("mimeTypes")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("mimeTypes"))
				: PortalImportOptions.MergeOption.UPDATE_ALL_INSERT;
		
		mediaOption = isFilled(importOptionsProps.getProperty("media")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("media"))
				: PortalImportOptions.MergeOption.UPDATE_ALL_INSERT;
		
		objectsOption = isFilled(importOptionsProps.getProperty("objects")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("objects"))
				: PortalImportOptions.MergeOption.UPDATE_ALL_INSERT;		
		
		pagesOption = isFilled(importOptionsProps.getProperty("pages")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("pages"))
				: PortalImportOptions.MergeOption.UPDATE_ALL_INSERT;
		
		privsOption = isFilled(importOptionsProps.getProperty("privs")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("privs"))
				: PortalImportOptions.MergeOption.UPDATE_ALL_INSERT;
		
		pagesPrivsOption = isFilled(importOptionsProps.getProperty("pagesPrivs")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("pagesPrivs"))
				: PortalImportOptions.MergeOption.UPDATE_ALL_INSERT;
		
		rolesOption = isFilled(importOptionsProps.getProperty("roles")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("roles"))
				: PortalImportOptions.MergeOption.UPDATE_ALL_INSERT;
		
		privsRolesOption = isFilled(importOptionsProps.getProperty("privsRoles")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("privsRoles"))
				: PortalImportOptions.MergeOption.UPDATE_ALL_INSERT;
		
		tasksOption = isFilled(importOptionsProps.getProperty("tasks")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("tasks"))
				: PortalImportOptions.MergeOption.INSERT;
		
		tasksGroupsOption = isFilled(importOptionsProps.getProperty("tasksGroups")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("tasksGroups"))
				: PortalImportOptions.MergeOption.INSERT;
		
		globalsOption = isFilled(importOptionsProps.getProperty("globals")) ? PortalImportOptions.MergeOption.valueOf(importOptionsProps.getProperty("globals"))
				: PortalImportOptions.MergeOption.INSERT;
		
		// The optional forConnectors block overrides only the roles and privsRoles options, per
		// named connector.
		Element mergeOptionForConnectorsElement = getElement(importOptions, "forConnectors");
		
		Map<String, PortalImportOptions.MergeOption> rolesMergeOptionsForConnector = new HashMap<>();
		Map<String, PortalImportOptions.MergeOption> privsRolesMergeOptionsForConnector = new HashMap<>();
		
		if (mergeOptionForConnectorsElement != null) {
			
			List<Element> connectorsMergeOptionsElement = getElements(mergeOptionForConnectorsElement, "connector");
			// If two connector elements share a name, the later one's values replace the earlier
			// one's in each map.
			for (Element el : connectorsMergeOptionsElement) {
				
				String name = el.getAttribute("name");
				
				Properties mergeOptionsForConnectorProps = getProperties(el);
				
				// Roles and privsRoles are handled separately, so a connector may override one
				// option and inherit the global value for the other.
				if (isFilled(mergeOptionsForConnectorProps.getProperty("roles"))) {
					rolesMergeOptionsForConnector.put(name, PortalImportOptions.MergeOption.valueOf(mergeOptionsForConnectorProps.getProperty("roles")));
				}
				
				if (isFilled(mergeOptionsForConnectorProps.getProperty("privsRoles"))) {
					privsRolesMergeOptionsForConnector.put(name, PortalImportOptions.MergeOption.valueOf(mergeOptionsForConnectorProps.getProperty("privsRoles")));
				}
				
			}
		}
		
		// Wrapping in unmodifiable views keeps callers of the getters from altering the
		// per-connector choices after construction.
		this.roleMergeOptionsForConnector = Collections.unmodifiableMap(rolesMergeOptionsForConnector);
		this.privsRolesMergeOptionsForConnector = Collections.unmodifiableMap(privsRolesMergeOptionsForConnector);
		
		// logging
		
		Element logging = getElement(synchronization, "logging");
		// The presence of the logging element alone turns external logging on, which then requires
		// a connector name.
		if (logging != null) {
			externalLogging = true;
			Properties loggingProps = getProperties(logging);
			if (!isFilled(loggingProps.getProperty("logConnectorName"))) {
				throw new PalioException("Synchronization log connector name must be set");
			}
			logConnectorName = loggingProps.getProperty("logConnectorName");
		}
		else {
			externalLogging = false;
			logConnectorName = null;
		}
		
		// database structure
		
		Map<String, Boolean> excludedTargetConnectors = new HashMap<>();
		
		Element databaseStructure = getElement(synchronization, "databaseStructure");
		// The presence of the databaseStructure element alone turns structure synchronization on,
		// which then requires a source connector.
		if (databaseStructure != null) {
			synchronizeDatabaseStructure = true;
			Properties databaseStructureProps = getProperties(databaseStructure);
			if (!isFilled(databaseStructureProps.getProperty("sourceConnector"))) {
				throw new PalioException("Source connector must be set");
			}
			sourceConnector = databaseStructureProps.getProperty("sourceConnector");
			
			Element excludedTargetConnectorsElem = getElement(databaseStructure, "excludedTargetConnectors");
			List<Element> excludedTargetConnectorsElemList = getElements(excludedTargetConnectorsElem, "connector");
			
			// Each connector's text content is used verbatim as the key, including any surrounding
			// whitespace, so lookups must match it exactly.
			for(Element el : excludedTargetConnectorsElemList) {
				excludedTargetConnectors.put(el.getTextContent(), true);
			}
		}
		else {
			synchronizeDatabaseStructure = false;
			sourceConnector = null;
		}
		
		// fill
		
		this.excludedTargetConnectors = Collections.unmodifiableMap(excludedTargetConnectors);
		
	}
	
	public PortalImportOptions.MergeOption getTypesMergeOption() {
		return typesOption;
	}
	
	public String getTreeBranch() {
		return treeBranch;
	}
	
	/**
	 * Returns the mimeTypes option read from importOptions.
	 */
	public PortalImportOptions.MergeOption getMimeTypeMargeOption() {
		return mimeTypeOption;
	}
	
	public PortalImportOptions.MergeOption getMediaMergeOption() {
		return mediaOption;
	}
	
	public PortalImportOptions.MergeOption getObjectsMergeOption() {
		return objectsOption;
	}
	
	public PortalImportOptions.MergeOption getPagesMergeOption() {
		return pagesOption;
	}
	
	public PortalImportOptions.MergeOption getPrivsMergeOption() {
		return privsOption;
	}
	
	public PortalImportOptions.MergeOption getPagesPrivsMergeOption() {
		return pagesPrivsOption;
	}
	
	public PortalImportOptions.MergeOption getRolesMergeOption() {
		return rolesOption;
	}
	
	/**
	 * Falls back to the global roles option when the connector has no override; for example, with
	 * an override of INSERT for connector A and no other entries, A gets INSERT and every other
	 * name gets rolesOption.
	 */
	public PortalImportOptions.MergeOption getRolesMergeOption(String connectorName) {
		return roleMergeOptionsForConnector.getOrDefault(connectorName, rolesOption);
	}
	
	public PortalImportOptions.MergeOption getPrivsRolesMergeOption() {
		return privsRolesOption;
	}
	
	/**
	 * Same lookup as the per-connector roles option, but over the separate privsRoles override map
	 * and falling back to privsRolesOption.
	 */
	public PortalImportOptions.MergeOption getPrivsRolesMergeOption(String connectorName) {
		return privsRolesMergeOptionsForConnector.getOrDefault(connectorName, privsRolesOption);
	}
	
	public PortalImportOptions.MergeOption getTasksMergeOption() {
		return tasksOption;
	}
	
	public PortalImportOptions.MergeOption getTasksGroupsMergeOption() {
		return tasksGroupsOption;
	}
	
	public PortalImportOptions.MergeOption getGlobalsMergeOption() {
		return globalsOption;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	/**
	 * For example, an interval of 15 minutes is returned as 15 * 60 * 1000 = 900000.
	 */
	public Long getInterval() {
		return interval;
	}
	
	public Boolean getExternalLogging() {
		return externalLogging;
	}
	
	public String getLogConnectorName() {
		return logConnectorName;
	}
	
	public String getUpdateObject() {
		return updateObject;
	}
	
	/**
	 * Returns false for any name not listed under excludedTargetConnectors, including every name
	 * when no databaseStructure element was configured.
	 */
	public Boolean isTargetConnectorExcluded(String connectorName) {
		return excludedTargetConnectors.getOrDefault(connectorName, false);
	}
	
	public Boolean getSynchronizeDatabaseStructure() {
		return synchronizeDatabaseStructure;
	}
	
	/**
	 * Null when database structure synchronization is off.
	 */
	public String getSourceConnector() {
		return sourceConnector;
	}
	
}
