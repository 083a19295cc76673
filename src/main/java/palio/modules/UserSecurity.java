/*
 * Checks passwords against configured rules, checks password age and generates passwords,
 * resolving a user to its full set of roles before handing off to a UserSecurityPasswordRules
 * object. The rules come from a builder that exists only when the "source" parameter is
 * "xmlObject". That builder reads the object named by "objectCode" and is built once at
 * construction, again through reloadConfig, and again from an instance listener whenever that
 * object changes. Every check and generation method reads the shared passwordRules field. When it
 * is null, test methods log a warning and return true, while generation methods throw
 * UserSecurityException.
 */
package palio.modules;

import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import jpalio.commons.builder.Builder;

import org.apache.log4j.Logger;

import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceListener;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.modules.usersecurity.UserSecurityException;
import palio.modules.usersecurity.UserSecurityPasswordRule;
import palio.modules.usersecurity.UserSecurityPasswordRules;
import palio.modules.usersecurity.UserSecurityPasswordRulesXmlBuilder;
import palio.pelements.PElement;
import palio.pelements.PObject;
import palio.pelements.PUser;

/**
 * UserSecurity module.
 */
public class UserSecurity extends Module {

    private static final String VERSION = "1.0.0";

    /**
     * Constructs <code>UserSecurity</code> module passing parameters to super.
     * 
     * @param params
     *            Parameters for a Module.
     */
    public UserSecurity(Instance instance, Properties params) {
        super(instance, params);
        this.logger = palio.Logger.getLogger(instance, "userSecurity");
        // The field is static, so each newly constructed module replaces the rule seen through
        // every instance; it is set after logger because the rule is given that logger.
        DEFAULT_MODULE_PASSWORD_RULE = new UserSecurityPasswordRule(logger);
        // initialize runs last because it logs through logger and loads the rules that every test
        // and generation method depends on.
        this.initialize(instance, params);
    }

    /**
     * Returns version of a UserSecurity module object.
     * 
     * @return version of a UserSecurity module object.
     */
    public String getVersion() {
        return VERSION;
    }

    static {
        // Registers the module under "userSecurity" with the module manager when the class is
        // loaded.
        ModuleManager.registerModule("userSecurity", //
                UserSecurity.class, 3);
    }

    private Logger logger;
    /**
     * Null when no builder exists or building failed; every test method then returns true and
     * every generation method throws.
     */
    private UserSecurityPasswordRules passwordRules;
    public static UserSecurityPasswordRule DEFAULT_MODULE_PASSWORD_RULE;
    public static final String DEFAULT_CONFIGURATION_OBJECT_CODE  = "jpalio.configuration.usersecurity";
    private String configSource;
    private String configDataSource;
    /**
     * Stays null unless the source parameter equals "xmlObject".
     */
    private Builder<UserSecurityPasswordRules> passwordRulesBuilder = null;
    private static final String XML_OBJECT_SOURCE = "xmlObject";

    private void initialize(Instance instance, Properties params) {
        logger.info("Module initialization started.");
        configSource = params.getProperty("source");
        // working on xml
        if (XML_OBJECT_SOURCE.equals(configSource)) {
            // Falls back to DEFAULT_CONFIGURATION_OBJECT_CODE when no objectCode parameter is
            // given.
            configDataSource = params.getProperty("objectCode", DEFAULT_CONFIGURATION_OBJECT_CODE);
            logger.info("xml: " + params.getProperty("objectCode", DEFAULT_CONFIGURATION_OBJECT_CODE));
            passwordRulesBuilder  = new UserSecurityPasswordRulesXmlBuilder(configDataSource, instance);
            // Listening is on unless objectListener is exactly "false"; a missing parameter or any
            // other value, such as "no", keeps it on.
            final boolean autoReload = !"false".equals(params.getProperty("objectListener"));
            if (autoReload) {
                // rebuild the rules when the configuration object changes
                instance.addInstanceListener(new InstanceListener(){
                    @Override
                    public void handleInstanceEvent(InstanceEvent ie) throws PalioException {
                        switch (ie.getEventType()) {
                            case ELEMENT_CHANGED: {
                                // Only a change to a PObject whose code equals configDataSource
                                // triggers a rebuild; changes to other elements are ignored.
                                if (isXmlConfigObject(ie.getElement())) {
                                    passwordRules = passwordRulesBuilder.build();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } // handleInstanceEvent
                });
            } // objectListener
        }
        // Only a warning; execution continues to the build call below.
        if (passwordRulesBuilder == null) {
            logger.warn("Configuration builder not created.");
        }
        try {
            // Any exception, including the NullPointerException thrown when no builder was
            // created, is logged and leaves passwordRules null instead of failing construction.
            passwordRules = passwordRulesBuilder.build();
        } catch (Exception e) {
            logger.error("Configuration builder error occurred: ", e);
            passwordRules = null;
        }
        logger.info("Module initialization finished.");
    }

    /**
     * True only for a PObject whose code matches the configured object code; false for any other
     * element type or when configDataSource is null, which it is unless the source is "xmlObject".
     */
    private boolean isXmlConfigObject(PElement element) {
        if (element instanceof PObject) {
            PObject palioObject = (PObject) element;
            if (configDataSource != null && configDataSource.equals(palioObject.getCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike initialize, exceptions from build are not caught here and reach the caller, and when
     * build throws the previous rules stay in place because the assignment never happens.
     */
    public void reloadConfig() {
        if (passwordRulesBuilder == null) {
            logger.warn("Configuration builder not created.");
            return;
        }
        passwordRules = passwordRulesBuilder.build();
    }

    /**
     * Throws for any source other than "xmlObject", including a missing one, in which case the
     * message ends in "null".
     */
    public String getConfigurationObjectCode() throws UserSecurityException {
        if (XML_OBJECT_SOURCE.equals(configSource)) {
            return configDataSource;
        }
        throw new UserSecurityException("Builder source other than xml: " + configSource);
    }

    // roles
    public Boolean testRolesPassword(String password, Set<Long> roles) throws UserSecurityException {
        // With no rules loaded, any password passes the check.
        if (passwordRules == null) {
            logger.warn("No password rules configuration: returning true.");
            return true;
        }
        return passwordRules.testPasswordRules(password, roles);
    }

    /**
     * A null roleId yields an empty role set rather than an exception, so the rules are tested
     * with no roles.
     */
    public Boolean testRolePassword(String password, Long roleId) throws UserSecurityException {
        Set<Long> roles = new HashSet<Long>();
        if (roleId != null) {
            roles.add(roleId);
        }
        return testRolesPassword(password, roles);
    }

    // users
    public Boolean testUserPassword(String password, PUser user) throws UserSecurityException {
        if (user == null) {
            throw new UserSecurityException("User cannot be null.");
        }
        // Tests against every role returned by getAllRoles, not against a single role.
        return testRolesPassword(password, user.getAllRoles());
    }

    public Boolean testUserPassword(String password, Long userId) throws UserSecurityException, PalioException {
        if (userId == null) {
            throw new UserSecurityException("User id cannot be null.");
        }
        // The connector argument is passed as null here; the three-argument overload lets the
        // caller choose it.
        return testUserPassword(password, instance.getUser(null, userId));
    }

    public Boolean testUserPassword(String password, Long userId, String connectorName) throws UserSecurityException, PalioException {
        if (userId == null) {
            throw new UserSecurityException("User id cannot be null.");
        }
        return testUserPassword(password, instance.getUser(connectorName, userId));
    }


    // user's password age
    public Boolean testUserPasswordAge(PUser user, Date currentDate) throws UserSecurityException {
        if (user == null) {
            throw new UserSecurityException("User id cannot be null.");
        }
        if (passwordRules == null) {
            logger.warn("No password rules configuration: returning true.");
            return true;
        }
        return passwordRules.testUserPasswordAge(user, currentDate);
    }

    public Boolean testUserPasswordAge(PUser user) throws UserSecurityException {
        // currentDate is passed on as null; which date is then used is decided by
        // UserSecurityPasswordRules.
        return testUserPasswordAge(user, null);
    }

    public Boolean testUserPasswordAge(Long userId, Date currentDate) throws PalioException {
        if (userId == null) {
            throw new UserSecurityException("User id cannot be null.");
        }
        PUser user = instance.getUser(null, userId);
        return testUserPasswordAge(user, currentDate);
    }

    public Boolean testUserPasswordAge(Long userId, Date currentDate, String connectorName) throws PalioException {
        if (userId == null) {
            throw new UserSecurityException("User id cannot be null.");
        }
        PUser user = instance.getUser(connectorName, userId);
        return testUserPasswordAge(user, currentDate);
    }
    public Boolean testUserPasswordAge(Long userId) throws PalioException {
        // Passes both the date and the connector on as null.
        return testUserPasswordAge(userId, null, null);
    }

    public Boolean testUserPasswordAge(Long userId, String connectorName) throws PalioException {
        return testUserPasswordAge(userId, null, connectorName);
    }

    /**
     * Looks the user up by name instead of by id; the exception text still says "User id".
     */
    public Boolean testUserPasswordAge(String userName, Date currentDate) throws PalioException {
        if (userName == null) {
            throw new UserSecurityException("User id cannot be null.");
        }
        PUser user = instance.getUser(null, userName);
        return testUserPasswordAge(user, currentDate);
    }

    public Boolean testUserPasswordAge(String userName, Date currentDate, String connectorName) throws PalioException {
        if (userName == null) {
            throw new UserSecurityException("User id cannot be null.");
        }
        PUser user = instance.getUser(connectorName, userName);
        return testUserPasswordAge(user, currentDate);
    }
    public Boolean testUserPasswordAge(String userName) throws PalioException {
        return testUserPasswordAge(userName, null);
    }

    // generate password
    // roles
    public String generatePasswordForRoles(Set<Long> roles) throws UserSecurityException {
        // Unlike the test methods, generation refuses to proceed when no rules are loaded.
        if (passwordRules == null) {
            throw new UserSecurityException("No password rules configuration.");
        }
        return passwordRules.generatePasswordForRoles(roles);
    }

    public String generatePasswordForRole(Long roleId) throws UserSecurityException {
        Set<Long> roles = new HashSet<Long>();
        roles.add(roleId);
        return generatePasswordForRoles(roles);
    }

    // users
    public String generatePasswordForUser(PUser user) throws PalioException {
        if (user == null) {
            throw new UserSecurityException("User cannot be null.");
        }
        // The password is generated for the user's full role set.
        return generatePasswordForRoles(user.getAllRoles());
    }

    public String generatePasswordForUser(Long userId) throws PalioException {
        if (userId == null) {
            throw new UserSecurityException("User id cannot be null.");
        }
        PUser user = instance.getUser(null, userId);
        return generatePasswordForUser(user);
    }

    public String generatePasswordForUser(Long userId, String connectorName) throws PalioException {
        if (userId == null) {
            throw new UserSecurityException("User id cannot be null.");
        }
        PUser user = instance.getUser(connectorName, userId);
        return generatePasswordForUser(user);
    }
}
