package palio.modules.sms;

import java.util.List;

import palio.Instance;
import palio.Logger;
import palio.modules.Sms;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

/**
 * Base for provider back ends. Subclasses supply sending, error-code text and status mapping, and
 * read the account data through the protected getters so they can transform it.
 */
public abstract class SmsServiceApi {
    /**
     * Sms module instance.
     */
    private final Instance instance;
     
    /**
     * SMS service API username.
     */
    private final String username;
    
    /**
     * SMS service API password.
     */
    private final String password;
    
    /**
     * Creates new instance of SMS service API using passed data.
     * 
     * @param instance Sms module instance owning this service.
     * @param username SMS service API login name.
     * @param password SMS service API password.
     */
    public SmsServiceApi(Instance instance, String username, String password) {
        this.instance = instance;
        this.username = username;
        this.password = password;
    }
    
    /**
     * Sends passed message.
     * 
     * @param message message to send.
     * @param recipients list of message recipients.
     */
    public abstract void send(Message message, List<MessageRecipient> recipients) throws
        SmsServiceUnavailableException, SmsMessageTypeUnsupportedException;

    /**
     * Method returns description of provider error code. Code
     * would be returned by {@code send} method as 
     * {@code Message.errorCode} property in case of 
     * unsuccessfull response.
     * 
     * @param errorCode provider error code.
     * 
     * @return error description.
     */
    public abstract String explainErrorCode(String errorCode);
    
    /**
     * Method returns status of recipient on base of status code passed 
     * as a parameter. Every provider could return different codes which
     * need to be translated into one of {@link MessageRecipient.Status}
     * enumeration values.
     * 
     * @param code status as a code.
     * 
     * @return status as an enum value.
     */
    protected abstract MessageRecipient.Status getMessageRecipientStatus(String code);
            
    /**
     * Method returns SMS service API username.
     * 
     * @return SMS service API username.
     */
    protected String getUsername() {
        return username;
    }
    
    /**
     * Method returns SMS service API password.
     * 
     * @return SMS service API password.
     */
    protected String getPassword() {
        return password;
    }
    
    /**
     * Method returns SMS Instance.
     * 
     * @return SMS instance.
     */
    protected Instance getInstance() {
        return instance;
    }
    
    /**
     * Method return test mode flag state.
     * 
     * @return {@code true} if test mode is enabled, otherwise {@code false}.
     */
    protected boolean isTestModeEnabled() {
        try {
            // The sms module is looked up on every call, so a test-mode change takes effect on the
            // next send.
            return ((Sms)instance.getModule("sms")).isTestModeEnabled();
        } catch (Exception ex) {
            // Any lookup failure is logged and rethrown unchecked, which aborts the send before
            // any request is made.
            Logger.error(instance, "Error on send mode check: ", ex);
            throw new RuntimeException(ex);
        }
    }
}
