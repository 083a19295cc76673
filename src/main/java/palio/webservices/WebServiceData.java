package palio.webservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.Endpoint;

/**
 * One web service of an instance as configured under webServices/service: the service class, its
 * params and the WS-Security in/out params, plus the endpoint it is published at and the sessions its
 * users were given (user id to session id).
 */
public class WebServiceData {

    private final String serviceClassName;
    private final Map<String, String> params;
    private final Map<String, String> securityInParams;
    private final Map<String, String> securityOutParams;
    private final Map<Long, Long> sessions = new ConcurrentHashMap<Long, Long>();
    private volatile Endpoint endpoint;

    /**
     * @param serviceClassName class of the service, annotated with WebService
     * @param params service params (enableMTOM); may be null
     * @param securityInParams WS-Security params for incoming messages (action, privs, authorizationHandlerClass, ...); may be null
     * @param securityOutParams WS-Security params for outgoing messages; may be null
     */
    public WebServiceData(String serviceClassName, Map<String, String> params,
            Map<String, String> securityInParams, Map<String, String> securityOutParams) {
        this.serviceClassName = serviceClassName;
        this.params = params;
        this.securityInParams = securityInParams;
        this.securityOutParams = securityOutParams;
    }

    public String getServiceClassName() {
        return serviceClassName;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getSecurityInParams() {
        return securityInParams;
    }

    public Map<String, String> getSecurityOutParams() {
        return securityOutParams;
    }

    /**
     * @return the endpoint the service is published at, or null when it is not published
     */
    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * @return user id to session id of the sessions opened for this service's callers; thread-safe
     */
    public Map<Long, Long> getSessions() {
        return sessions;
    }
}
