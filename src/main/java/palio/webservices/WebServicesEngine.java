/*
 * Publishes an instance's configured service classes as JAX-WS endpoints on CXF under
 * "/<instance>/<service name>". It then adds interceptors to each endpoint. One sets the thread's
 * Current for the instance on every incoming message. Two others log faults together with the raw
 * SOAP text. WSS4J security interceptors are built from the service's in and out security params,
 * with callback handlers that supply passwords or authorize users. Republishing stops an existing
 * endpoint and publishes it again. setCurrent runs first on each entry path so that class lookup
 * through Groovy happens in the instance's context.
 */
package palio.webservices;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.ws.security.WSPasswordCallback;

import palio.Current;
import palio.Groovy;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.webservices.security.PalioTokenValidator;
import palio.webservices.security.UserAuthorizationHandler;

public class WebServicesEngine {

    /**
     * A null service list publishes nothing. Each service catches its own errors, so one failure
     * does not block the rest.
     */
    static void publishInstanceWebServices(Instance instance) {
        List<WebServiceData> webServicesData = instance.getWebServicesData();
        if (webServicesData != null) {
            setCurrent(instance);
            for (WebServiceData webServiceData : webServicesData) {
                publishInstanceWebService(instance, webServiceData);
            }
        }
    }

    static void republishInstanceWebServices(Instance instance) {
        List<WebServiceData> webServicesData = instance.getWebServicesData();
        if (webServicesData != null) {
            setCurrent(instance);
            for (WebServiceData webServiceData : webServicesData) {
                republishInstanceWebService(instance, webServiceData);
            }
        }
    }

    /**
     * Stopping first frees the address before the same path is published again. Failures are
     * logged, not thrown.
     */
    public static void republishInstanceWebService(Instance instance, WebServiceData webServiceData) {
        try {
            setCurrent(instance);
            unpublishInstanceWebService(webServiceData);
            publishInstanceWebService(instance, webServiceData);
        } catch (Throwable ex) {
            Logger.fatal(instance, "Error while republishing service: " + webServiceData.getServiceClassName(), ex);
        }
    }

    public static void unpublishInstanceWebService(WebServiceData webServiceData) {
        Endpoint endpoint = webServiceData.getEndpoint();
        // An endpoint that was never published, or was already stopped, is left as is and keeps
        // its reference.
        if (endpoint != null && endpoint.isPublished()) {
            endpoint.stop();
            webServiceData.setEndpoint(null);
        }
    }

    public static void publishInstanceWebService(Instance instance, WebServiceData webServiceData) {
        setCurrent(instance);
        try {
            // The class is resolved through Groovy, so script-defined service classes work.
            Class<?> clazz = Groovy.getClass(webServiceData.getServiceClassName());
            WebService webServiceAnnotation = clazz.getAnnotation(WebService.class);
            if (webServiceAnnotation == null) {
            	Logger.fatal(instance, "Service cannot be published. WebService annotation is required in a class: "+clazz.getName());
            	throw(new RuntimeException("WebService annotation is required in a class " + clazz.getName()));
            }
            String serviceName = webServiceAnnotation.serviceName();
            // Example: class OrderApi with no serviceName in instance "shop" is published at
            // "/shop/OrderApiService".
            if (serviceName == null || serviceName.equals("")) {
                serviceName = clazz.getSimpleName() + "Service";
            }
            // A public no-argument constructor is required. Its absence is caught below and
            // reported as a publish error.
            EndpointImpl endpoint = (EndpointImpl) Endpoint.publish("/" + instance.getName() + "/" + serviceName,
                                            clazz.getConstructor().newInstance());
            Map<String, String> params = webServiceData.getParams();
            if (params != null) {
                String paramValue = params.get("enableMTOM");
                // Boolean.valueOf gives false for a missing value, so MTOM is enabled only when
                // enableMTOM is "true", in any case.
                if (Boolean.valueOf(paramValue)) {
                    SOAPBinding binding = (SOAPBinding) endpoint.getBinding();
                    binding.setMTOMEnabled(true);
                }
            }

            Map<String, Object> props = endpoint.getProperties();
            // Username tokens are validated by this class, named as a CXF property.
            props.put("ws-security.ut.validator", PalioTokenValidator.class.getName());
            // Added to the in chain so every request runs with a Current bound to this instance.
            endpoint.getServer().getEndpoint().getInInterceptors().add(new CurrentSetterInterceptor(instance));

            endpoint.getServer().getEndpoint().getInFaultInterceptors().add(new AbstractSoapInterceptor(Phase.MARSHAL) {
                public void handleMessage(SoapMessage message) throws Fault {
                    String clientIP = "";
                    // The fault content is cast to Fault and only its cause is logged.
                    Fault fault = (Fault) message.getContent(Exception.class);
                    HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");
                    if (request != null) {
                        clientIP = request.getRemoteAddr();
                    }
                    Logger.error(instance, "Webservice IN fault: "+clientIP+" | " + message.toString(), fault.getCause());
                    // Any unread request body is copied and logged under a logger named "SOAP_"
                    // plus the client address, or plain "SOAP_" when there is no HTTP request.
                    InputStream is = (InputStream) message.getContent(InputStream.class);
                    if (is != null) {
                        message.put(Message.ENCODING, "UTF-8");
                        CachedOutputStream bos = new CachedOutputStream();
                        try {
                            IOUtils.copy(is, bos);
                            String soapMessage = new String(bos.getBytes());
                            Logger.getLogger(instance, "SOAP_" + clientIP).info("\n" + soapMessage);
                            bos.flush();
                        } catch (IOException ioe) {
                            Logger.getLogger(instance, "SOAP_" + clientIP).error("Can't save SOAP message", ioe);
                        } finally {
                            // Both streams are closed whatever happens, and close errors are
                            // ignored so the fault path is not disturbed.
                            try { is.close(); } catch (Exception e) {}
                            try { bos.close(); } catch (Exception e) {}
                        }
                    }
                }
            });


            Map<String, String> inSecurityParams = webServiceData.getSecurityInParams();
            if (inSecurityParams != null && inSecurityParams.size() > 0) {
                // WSS4J takes an Object-valued map, so the string params are copied across as they
                // are.
                Map<String, Object> inProps = new HashMap<String, Object>();
                for (Map.Entry<String, String> entry : inSecurityParams.entrySet()) {
                    inProps.put(entry.getKey(), entry.getValue());
                }
                String action = inSecurityParams.get("action");
                if (action != null && action.contains("UsernameToken")) {
                    // Put after the copy, so for UsernameToken actions this replaces any
                    // configured passwordType.
                    inProps.put("passwordType", "PasswordText");
                }
                // Supplies the decryption key password and checks username-token credentials; see
                // InSecurityHandler.
                inProps.put("passwordCallbackRef", new InSecurityHandler(instance, webServiceData));
                endpoint.getServer().getEndpoint().getInInterceptors().add(new WSS4JInInterceptor(inProps));
            }
            Map<String, String> outSecurityParams = webServiceData.getSecurityOutParams();
            if (outSecurityParams != null && outSecurityParams.size() > 0) {
                Map<String, Object> outProps = new HashMap<String, Object>();
                for (Map.Entry<String, String> entry : outSecurityParams.entrySet()) {
                    outProps.put(entry.getKey(), entry.getValue());
                }
                // Supplies the key password when outgoing messages are encrypted.
                outProps.put("passwordCallbackRef", new OutSecurityHandler(webServiceData));
                endpoint.getServer().getEndpoint().getOutInterceptors().add(new WSS4JOutInterceptor(outProps));
            }

            // Same logging as the in-fault interceptor, with an OUT label.
            endpoint.getServer().getEndpoint().getOutFaultInterceptors().add(new AbstractSoapInterceptor(Phase.MARSHAL) {
                public void handleMessage(SoapMessage message) throws Fault {
                    String clientIP = "";
                    Fault fault = (Fault) message.getContent(Exception.class);
                    HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");
                    if (request != null) {
                        clientIP = request.getRemoteAddr();
                    }
                    Logger.error(instance, "Webservice OUT fault: "+clientIP+" | " + message.toString(), fault.getCause());
                    InputStream is = (InputStream) message.getContent(InputStream.class);
                    if (is != null) {
                        message.put(Message.ENCODING, "UTF-8");
                        CachedOutputStream bos = new CachedOutputStream();
                        try {
                            IOUtils.copy(is, bos);
                            String soapMessage = new String(bos.getBytes());
                            Logger.getLogger(instance, "SOAP_" + clientIP).info("\n" + soapMessage);
                            bos.flush();
                        } catch (IOException ioe) {
                            Logger.getLogger(instance, "SOAP_" + clientIP).error("Can't save SOAP message", ioe);
                        } finally {
                            try { is.close(); } catch (Exception e) {}
                            try { bos.close(); } catch (Exception e) {}
                        }
                    }
                }
            });

            // Stored only after all setup succeeds, so unpublishInstanceWebService can later stop
            // it.
            webServiceData.setEndpoint(endpoint);
            Logger.info(instance, "Service published: " + webServiceData.getServiceClassName());
        } catch (Throwable ex) {
        	Instance.userInformation.get(instance.getName()).addError("Error while publishing service: " + webServiceData.getServiceClassName(), ex);
        	Logger.fatal(instance, "Error while publishing service: " + webServiceData.getServiceClassName(), ex);
        }
    }

    /**
     * Replaces the thread's Current only when there is none or it belongs to another instance. The
     * comparison is by reference.
     */
    private static void setCurrent(Instance instance) {
        Current current = Instance.getCurrent();
        if (current == null || (instance != current.getInstance())) {
            Instance.setCurrent(new Current(instance));
        }
    }

    private static class InSecurityHandler implements CallbackHandler {
        private final Instance instance;
        private final WebServiceData webServiceData;

        public InSecurityHandler(Instance instance, WebServiceData webServiceData) {
            this.instance = instance;
            this.webServiceData = webServiceData;
        }

        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // Only the first callback is handled.
            WSPasswordCallback pc = (WSPasswordCallback) callbacks[0];
            Map<String, String> securityInParams = webServiceData.getSecurityInParams();
            if (securityInParams == null) {
                return;
            }
            // Usages other than these three leave the callback untouched.
            switch (pc.getUsage()) {
                case WSPasswordCallback.DECRYPT:
                    pc.setPassword(securityInParams.get("privateKeyPassword"));
                    break;
                case WSPasswordCallback.USERNAME_TOKEN_UNKNOWN:
                case WSPasswordCallback.USERNAME_TOKEN:
                    // Privileges are separated by single spaces: "read write" gives
                    // {"read","write"}. Null or blank gives null.
                    String privs = securityInParams.get("privs");
                    String[] privsArray = null;
                    if (privs != null && !privs.trim().isEmpty()) {
                        privsArray = privs.split(" ");
                    }
                    String authorizationHandlerClassName = securityInParams.get("authorizationHandlerClass");
                    if (authorizationHandlerClassName == null) {
                        authorizationHandlerClassName = "palio.webservices.security.PalioUserAuthorizationHandler";
                    }
                    try {
                    	@SuppressWarnings("unchecked")
						Class<? extends UserAuthorizationHandler> authorizationHandlerClass;
                    	// A class on the classpath is tried first, then a Groovy-defined one.
                    	try {
                    		authorizationHandlerClass = (Class<? extends UserAuthorizationHandler>) Class.forName(authorizationHandlerClassName);
                    	} catch (ClassNotFoundException e) {
                    		authorizationHandlerClass = Groovy.getClass(authorizationHandlerClassName);
                    	}
                        // The handler class needs a public constructor that takes (Instance,
                        // WebServiceData). A new handler is built for every callback.
                        UserAuthorizationHandler authorizationHandler = authorizationHandlerClass.getConstructor(
                                                                                Instance.class, WebServiceData.class).
                                                                                newInstance(instance, webServiceData);
                        String identifier = pc.getIdentifier();
                        // Any failure to load, build or authorize ends up as a SecurityException,
                        // which rejects the request.
                        authorizationHandler.authorize(identifier, pc.getPassword(), privsArray);
                    } catch (Exception ex) {
                    	Logger.error(instance, "AuthorizeError ", ex);
                        throw new SecurityException(ex);
                    }
                    break;
            }
        }
    }

    private static class OutSecurityHandler implements CallbackHandler {
        private final WebServiceData webServiceData;

        public OutSecurityHandler(WebServiceData webServiceData) {
            this.webServiceData = webServiceData;
        }

        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            WSPasswordCallback pc = (WSPasswordCallback) callbacks[0];
            Map<String, String> securityOutParams = webServiceData.getSecurityOutParams();
            if (securityOutParams == null) {
                return;
            }
            String action = securityOutParams.get("action");
            // The password is set only when the configured action mentions "Encrypt". Other
            // actions leave it unset.
            if (action.contains("Encrypt")) {
                pc.setPassword(securityOutParams.get("privateKeyPassword"));
            }
        }
    }

    /**
     * Runs in the RECEIVE phase, the earliest phase, so Current is set before later interceptors
     * and the service code run.
     */
    private static class CurrentSetterInterceptor extends AbstractPhaseInterceptor<Message> {
        private final Instance instance;

        public CurrentSetterInterceptor(Instance instance) {
            super(Phase.RECEIVE);
            this.instance = instance;
        }

        public void handleMessage(Message message) {
            HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");
            Current current;
            if (request!= null) {
                // For HTTP calls, Current is created with "scheduler" and the client address.
                // Otherwise only the instance is given.
                current = new Current(instance, "scheduler", request.getRemoteAddr());
            } else {
                current = new Current(instance);
            }
            Instance.setCurrent(current);
            // Adds an execution context with null arguments for code that expects one to exist.
            current.addObjectExecutionContext(new ObjectExecutionContext(null, null));
        }
    }

}
