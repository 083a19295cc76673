package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import palio.Instance;
import palio.Logger;
import palio.PalioException;

/**
 * Abstract class for internal authorization.
 */

public abstract class Authorization implements Serializable {

	private static final long serialVersionUID = 6590098063413698193L;
	protected Long ID;
	protected Instance instance;
	protected Locale locale;
	protected Map<Long, Map<Long, Date>> rolesRegions = new HashMap<Long, Map<Long, Date>>();
	
	private Map<Long, Map<Long, Date>> privsRegions = new HashMap<Long, Map<Long, Date>>();
	private boolean privsMustBuild = true;

	protected final void authorize(Authorization from) throws PalioException{
		if(from.privsMustBuild)from.rebuildPrivs();
		this.locale = from.getLocale();
		synchronized(from.rolesRegions){
			for(Map.Entry<Long, Map<Long, Date>> role : from.rolesRegions.entrySet()) rolesRegions.put(role.getKey(), new HashMap<Long, Date>(role.getValue()));
		}
		synchronized(from.privsRegions){
			for(Map.Entry<Long, Map<Long, Date>> priv : from.privsRegions.entrySet()) privsRegions.put(priv.getKey(), new HashMap<Long, Date>(priv.getValue()));
		}
	}

	private void rebuildPrivs() throws PalioException{
		if(privsMustBuild){
			synchronized(rolesRegions){
				if(privsMustBuild){
					Map<Long, Map<Long, Date>> tmpPrivsRegions = new HashMap<Long, Map<Long, Date>>();
					for(Map.Entry<Long, Map<Long, Date>> role : rolesRegions.entrySet()){
						Iterator<Long> privs = instance.getRole(role.getKey()).getPrivsIterator();
						while(privs.hasNext()){
							Long priv = privs.next();
							Map<Long, Date> pRegions = tmpPrivsRegions.get(priv);
							if(pRegions == null){
								pRegions = new HashMap<Long, Date>();
								tmpPrivsRegions.put(priv, pRegions);
							}
							Map<Long, Date> rRegions = role.getValue();
							for(Map.Entry<Long, Date> rregion : rRegions.entrySet()) if(pRegions.containsKey(rregion.getKey())){
								Date pregionDate = pRegions.get(rregion.getKey());
								if(pregionDate!=null){
									Date rregionDate = rregion.getValue();
									if(rregionDate==null || rregionDate.after(pregionDate)) pRegions.put(rregion.getKey(), rregionDate);
								}
							}else{
								pRegions.put(rregion.getKey(), rregion.getValue());
							}
						}
					}
					privsRegions = tmpPrivsRegions;
					privsMustBuild = false;
				}
			}
		}
	}

	/**
	 * Removes all roleregions priviliges
	 */
	public void clearAll(){
		synchronized(rolesRegions){
			rolesRegions.clear();
		}
		synchronized(privsRegions){
			privsRegions.clear();
			privsMustBuild = false;
		}
	}
	
	public void setPrivsMustBuild(){
		privsMustBuild = true;
	}

	protected final void putRole(Long roleID, Long regionID, Date expireDate){
		synchronized(rolesRegions){
			Map<Long, Date> regions = rolesRegions.get(roleID);
			if(regions==null){
				regions = new HashMap<Long, Date>();
				rolesRegions.put(roleID, regions);
			}
			regions.put(regionID, expireDate);
			privsMustBuild = true;
		}
	}

	/**
	 * Adds role with region to authoriztion
	 * @param roleID
	 * @param regionID
	 * @throws PalioException
	 */
	public final void addRoleExternal(Long roleID, Long regionID, Date date) throws PalioException{
		putRole(roleID, regionID, date);
	}


	protected Map<Long, Date> removeRoleExternal(Long roleID){
		synchronized(rolesRegions){
			Map<Long, Date> role = rolesRegions.remove(roleID);
			privsMustBuild = true;
			return role;
		}
	}

	/**
	 * Removes role from authorization
	 * @param roleID
	 * @param regionID
	 */
	public final void removeRoleExternal(Long roleID, Long regionID){
		synchronized(rolesRegions){
			if(regionID==null){
				rolesRegions.remove(roleID);
			}else{
				Map<Long, Date> role = rolesRegions.get(roleID);
				if(role==null)return;
				role.remove(regionID);
				if(role.size() == 0)rolesRegions.remove(roleID);
			}
			privsMustBuild = true;
		}
	}

	/**
	 * Get all priviliges
	 */
	public final Set<Long> getAllPrivs(){
		return Collections.unmodifiableSet(getPrivsRegions().keySet());
	}

	/**
	 * Get all priviliges in repository indexedValue
	 */
	public final List<String> getAllPrivsNames() throws PalioException{
		Set<Long> privs = getAllPrivs();
		List<String> names = new ArrayList<String>(privs.size()); 
		for(Long id:privs){
			names.add(instance.getPriv(id).getIndexedValue());
		}
		return names;
	}	

	/**
	 * Get priviliges regions
	 * @param privID - index of priviliges
	 * @return unmodifiable Map or null if no privilige
	 */
	public final Map<Long, Date> getPrivRegions(Long privID){
		Map<Long, Date> result = getPrivsRegions().get(privID);
		if(result != null)return Collections.unmodifiableMap(result);
		return null;
	}

	/**
	 * Get priviliges regions
	 * @param priv - privilige name
	 * @return unmodifiable Map or null if no privilige
	 * @throws PalioException no such privilige
	 */
	public final Map<Long, Date> getPrivRegions(String priv) throws PalioException{
		Map<Long, Date> result = getPrivsRegions().get(instance.getPriv(priv).getID());
		if(result != null)return Collections.unmodifiableMap(result);
		return null;
	}

	final boolean hasPriv(Long privID) {
		Map<Long, Map<Long, Date>> privsRegions = getPrivsRegions();
		if(privsRegions.containsKey(privID)){
			Map<Long, Date> regions = privsRegions.get(privID);
			for(Date expired:regions.values()){
				if(expired == null || expired.after(new Date()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Check privilige for given region
	 * @param privID
	 * @param regionID
	 * @return
	 */
	public final boolean hasPriv(Long privID, Long regionID) {
		if(regionID != null){
			Map<Long, Date> regions = getPrivsRegions().get(privID);
			if(regions != null && regions.containsKey(regionID)){
				Date expired = regions.get(regionID);
				if(expired == null || expired.after(new Date())){
					return true;
				}
			}
			return false;
		}else return getPrivsRegions().containsKey(privID);
	}

	/**
	 * Checks privilige
	 * @param privID
	 * @param region
	 * @return true if given role has priviliege in given region
	 * @throws PalioException if no such region
	 */
	public final boolean hasPriv(Long privID, String region) throws PalioException{
		return hasPriv(privID, instance.getRegion(region).getID());
	}

	/**
	 * Checks priviliges
	 * @param priv
	 * @param regionID
	 * @return true if given role, region has priviliege
	 * @throws PalioException if no such priviliege
	 */
	public final boolean hasPriv(String priv, Long regionID) throws PalioException {
		return hasPriv(instance.getPriv(priv).getID(), regionID);
	}

	/**
	 * Check priviliege
	 * @param priv
	 * @param region
	 * @return true if given priviliege in given region granted
	 * @throws PalioException
	 */
	public final boolean hasPriv(String priv, String region) throws PalioException {
		return hasPriv(instance.getPriv(priv).getID(), instance.getRegion(region).getID());
	}


	/**
	 * Checks whether the user has one of the priviliges with given ids in given region
	 * @param objects privsIDs
	 * @param regionID
	 */
	public final boolean hasOneOfPrivsID(Object[] privsIDs, Long regionID){
		for(Object pid : privsIDs) if(hasPriv((Long) pid, regionID)) return true; 
		return false;
	}

	/**
	 * Checks whether the user has one of the priviliges with given names in given region
	 * @param objects privsNames
	 * @param regionID
	 */
	public final boolean hasOneOfPrivsNames(Object[] privsNames, Long regionID) throws PalioException{
		for(Object pname : privsNames) if(hasPriv((String) pname, regionID)) return true; 
		return false;
	}

	/**
	 * Checks whether the user has one of the priviliges with given ids in given region name
	 * @param objects privsIDs
	 * @param regionName
	 */
	public final boolean hasOneOfPrivsID(Object[] privsIDs, String regionName) throws PalioException{
		for(Object pid : privsIDs) if(hasPriv((Long) pid, regionName)) return true; 
		return false;
	}

	/**
	 * Checks whether the user has one of the priviliges with given names in given region name
	 * @param objects privsNames
	 * @param regionID
	 */
	public final boolean hasOneOfPrivsNames(Object[] privsNames, String regionName) throws PalioException{
		for(Object pname : privsNames) if(hasPriv((String) pname, regionName)) return true; 
		return false;
	}

	/**
	 * Returns all roles granted
	 * @return all granted roles
	 */
	public final Set<Long> getAllRoles(){
		synchronized(rolesRegions){
			return new HashSet<Long>(rolesRegions.keySet());
		}
	}

	/**
	 * Returns all granted roles names
	 * @throws PalioException 
	 */
	public final List<String> getAllRolesNames() throws PalioException{
		Set<Long> roles = getAllRoles();
		List<String> names = new ArrayList<String>(roles.size()); 
		for(Long id:roles){
			names.add(instance.getRole(id).getIndexedValue());
		}
		return names;
	}	

	/**
	 * Get roles regions
	 * @param roleID
	 * @return user role regions
	 */
	public final Map<Long, Date> getRoleRegions(Long roleID){
		synchronized(rolesRegions){
			Map<Long, Date> tmp = rolesRegions.get(roleID);
			return tmp != null? new HashMap<Long, Date>(tmp) : null;
		}
	}

	/**
	 * Get roles regions
	 * @param roleName
	 * @return user role regions or null
	 */
	public final Map<Long, Date> getRoleRegions(String roleName) throws PalioException{
		synchronized(rolesRegions){
			Map<Long, Date> tmp = rolesRegions.get(instance.getRole(roleName).getID());
			return tmp != null ? new HashMap<Long, Date>(tmp) : null;
		}
	}

	/**
	 * Check roles
	 * @param roleID
	 * @param regionID could be null
	 * @return true if user has a role roleID granted in region regionID 
	 */
	public final boolean hasRole(Long roleID, Long regionID){
		return hasRole(roleID, regionID, false);
	}

	/**
	 * Check roles
	 * @param roleID
	 * @param regionID could be null
	 * @param force - do not care about time based role
	 * @return true if user has a role roleID granted in region regionID 
	 */
	public final boolean hasRole(Long roleID, Long regionID, boolean force){
		synchronized(rolesRegions){
			if(regionID != null){
				Map<Long, Date> regions = rolesRegions.get(roleID);
				if(regions != null && regions.containsKey(regionID)){
					if(force) return true;
					Date expired = regions.get(regionID);
					if(expired == null || expired.after(new Date())){
						return true;
					}
				}
				return false;
			}else return rolesRegions.containsKey(roleID);
		}
	}

	/**
	 * Check roles
	 * @param role - name of role
	 * @param regionID
	 * @return true if user has a role roleID granted in region regionID
	 * @throws PalioException error on getting role or region
	 */
	public final boolean hasRole(String role, Long regionID) throws PalioException {
		return hasRole(instance.getRole(role).getID(), regionID);
	}

	/**
	 * Check roles
	 * @param roleID
	 * @param region - name of region
	 * @return true if user has a role roleID granted in region regionID
	 * @throws PalioException error on getting region or role
	 */
	public final boolean hasRole(Long roleID, String region) throws PalioException {
		return hasRole(roleID, instance.getRegion(region).getID());
	}

	/**
	 * Check roles
	 * @param role
	 * @param region
	 * @return true if user has the role
	 * @throws PalioException error on getting region or role
	 */
	public final boolean hasRole(String role, String region) throws PalioException {
		return hasRole(instance.getRole(role).getID(), instance.getRegion(region).getID());
	}

	public final boolean hasOneOfRolesID(Object[] rolesIDs, Long regionID){
		for(Object rid : rolesIDs) if(hasRole((Long) rid, regionID)) return true; 
		return false;
	}

	public final boolean hasOneOfRolesNames(Object[] rolesNames, Long regionID) throws PalioException{
		for(Object rname : rolesNames) if(hasRole((String) rname, regionID)) return true; 
		return false;
	}

	public final boolean hasOneOfRolesID(Object[] rolesIDs, String regionName) throws PalioException{
		for(Object rid : rolesIDs) if(hasRole((Long) rid, regionName)) return true; 
		return false;
	}

	public final boolean hasOneOfRolesNames(Object[] rolesNames, String regionName) throws PalioException{
		for(Object rname : rolesNames) if(hasRole((String) rname, regionName)) return true; 
		return false;
	}

	public void setLocale(String language) throws PalioException {
		this.locale = language != null ? new Locale(language) : null;
	}

	public final Locale getLocale() {
		return locale;	
	}

	public final String getLocaleAsString() {
		return locale != null ? locale.getLanguage() : null;	
	}

	public final boolean hasRole(Long roleID, Long regionID, boolean checkRolesHierarchy, boolean checkRegionsHierarchy) throws PalioException{
		if(!checkRegionsHierarchy && !checkRolesHierarchy) return hasRole(roleID, regionID);
		else if(checkRolesHierarchy && checkRegionsHierarchy){
			if(hasRole_RegionsHierarchy(roleID, regionID)) return true;
			Long currentRoleID = instance.getRole(roleID).getParentID();
			if(currentRoleID == null) return hasRole_RegionsHierarchy(roleID, regionID);
			else while(currentRoleID != null){
				if(hasRole(currentRoleID, regionID)) return true;
				if(hasRole_RegionsHierarchy(currentRoleID, regionID)) return true;
				currentRoleID = instance.getRole(currentRoleID).getParentID();
			}
		}else if(checkRolesHierarchy) return hasRole_RolesHierarchy(roleID, regionID);
		else if(checkRegionsHierarchy) return hasRole_RegionsHierarchy(roleID, regionID);
		return false;
	}

	private final boolean hasRole_RegionsHierarchy(Long roleID, Long regionID) throws PalioException{
		if(hasRole(roleID, regionID)) return true;
		Long currentRegionID = instance.getRegion(regionID).getParentID();
		while(currentRegionID != null){
			if(hasRole(roleID, currentRegionID)) return true;
			currentRegionID = instance.getRegion(currentRegionID).getParentID();
		}
		return false;
	}

	private final boolean hasRole_RolesHierarchy(Long roleID, Long regionID) throws PalioException{
		if(hasRole(roleID, regionID)) return true;
		Long currentRoleID = instance.getRole(roleID).getParentID();
		while(currentRoleID != null){
			if(hasRole(currentRoleID, regionID)) return true;
			currentRoleID = instance.getRole(currentRoleID).getParentID();
		}
		return false;
	}

	/**
	 * Check Privile in region and in hierarchy.
	 * ALGORITHM: checks for priviliege in regionID (existed in region - subregions are not important) 
	 * Then check for priviliege in parent regions.
	 * After that it tests all roles from Role hierarchy in given region. 
	 * 
	 * @param privID - Privilege IDentifier
	 * @param regionID - region Identificator 
	 * @param checkRolesHierarchy - check for inherited roles 
	 * @param checkRegionsHierarchy - check for parent regions
	 * @return true if priviliege is granted
	 * @throws PalioException if instantial error
	 */
	public final boolean hasPriv(Long privID, Long regionID, boolean checkRolesHierarchy, boolean checkRegionsHierarchy) throws PalioException{ 

		if(!checkRegionsHierarchy && !checkRolesHierarchy) return hasPriv(privID, regionID);	// there is no hierarchy
		else if(checkRolesHierarchy && checkRegionsHierarchy){
			if(hasPriv_RolesHierarchy(privID, regionID)) return true; // check if there is a priv or inherited role for region
			
			Long currentRegionID = instance.getRegion(regionID).getParentID(); // get parent region to start with
			// do not need check current region, check if there is no parent region to start with
			if(currentRegionID == null) return hasPriv_RolesHierarchy(privID, regionID);
			else while(currentRegionID != null){ 
				if(hasPriv_RolesHierarchy(privID, currentRegionID)) return true;// chek privs in parents regions in hierarchy
				currentRegionID = instance.getRegion(currentRegionID).getParentID();
			}
		}else{
			if(checkRolesHierarchy) return hasPriv_RolesHierarchy(privID, regionID); 
			else if(checkRegionsHierarchy) return hasPriv_RegionsHierarchy(privID, regionID);
			return false;
		}
		return false;
	}

	/**
	 * Find Privilege in hierarchy
	 * ALGORITHM: checks for priviliege in regionID (existed in region - subregions are not important) 
	 * After that it tests all roles from Role hierarchy in given region. 
	 * 
	 * @param privID - Privilege IDentifier
	 * @param regionID - region identifier 
	 * @return true if priviliege is granted
	 * @throws PalioException if instantial error
	 */
	private final boolean hasPriv_RolesHierarchy(Long privID, Long regionID) throws PalioException{ 
		if(hasPriv(privID, regionID)) return true;
		// get array of roleID`s to check currentRoleID in regions
		Object[] roles = instance.getPrivRolesHierarchy(privID).toArray(); 
		return hasOneOfRolesID(roles, regionID); 					
	}

	/**
	 * Find Privilege in hierarchy
	 * ALGORITHM:checks for priviliege in regionID (existed in region - subregions are not important) 
	 * Then check for priviliege in parent regions.
	 * 
	 * @param privID - Privilege IDentifier
	 * @param regionID - region identifier 
	 * @return true if priviliege is granted
	 * @throws PalioException if instantial error
	 */
	private final boolean hasPriv_RegionsHierarchy(Long privID, Long regionID) throws PalioException{ 
		if(hasPriv(privID, regionID)) return true;
		Long currentRegionID = instance.getRegion(regionID).getParentID(); // get parent region to start with
		while(currentRegionID != null){ 
			if(hasPriv(privID, currentRegionID)) return true;// chek privs in parents regions in hierarchy
			currentRegionID = instance.getRegion(currentRegionID).getParentID();
		}
		return false;
	}

	public void setInstance(Instance instance) {  
		this.instance = instance;
	}

	public Instance getInstance() {  
		return instance;
	}
	
	public void setDirty(){
		privsMustBuild = true;
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeObject(getPrivsRegions());
		stream.writeObject(rolesRegions);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		privsRegions = (Map<Long, Map<Long, Date>>) stream.readObject();
		rolesRegions = (Map<Long, Map<Long, Date>>) stream.readObject();
	}

	protected Map<Long, Map<Long, Date>> getPrivsRegions() {
		if(privsMustBuild) try{
			rebuildPrivs();
		}catch(PalioException ex){
			Logger.error(instance, "Error while rebuilding privs", ex);
			return new HashMap<Long, Map<Long, Date>>();
		}
		return privsRegions;
	}
}
