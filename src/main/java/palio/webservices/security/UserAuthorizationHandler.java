package palio.webservices.security;

import palio.Instance;
import palio.webservices.WebServiceData;

/**
 * Checks the user of a web service call. WebServicesEngine builds the class named by the
 * authorizationHandlerClass security param through the (Instance, WebServiceData) constructor;
 * a refused user is signalled by throwing SecurityException.
 */
public abstract class UserAuthorizationHandler {

    protected final Instance instance;
    protected final WebServiceData webServiceData;

    public UserAuthorizationHandler(Instance instance, WebServiceData webServiceData) {
        this.instance = instance;
        this.webServiceData = webServiceData;
    }

    /**
     * Checks the login and password and that the user holds one of the privs (null: any user).
     * @throws SecurityException when the user is refused
     */
    public abstract void authorize(String login, String password, String[] privs);

    /**
     * Checks the login, without a password, and that the user holds one of the privs (null: any user).
     * @throws SecurityException when the user is refused
     */
    public abstract void authorize(String login, String[] privs);

    /**
     * @return the stored password of the login, as the security layer compares it
     * @throws SecurityException when there is no such user
     */
    public abstract String getPassword(String login);
}
