package palio.modules.sms;

import palio.PalioException;

/**
 * Base of the sms module's failures. Each subclass names its {@link ErrorCode}; the code's value
 * is what the module stores in SMS_MESSAGES.ERROR_CODE and is also the exception's message.
 */
public abstract class SmsException extends PalioException {

    private static final long serialVersionUID = -2386018645383146372L;

    /**
     * The module's own error codes. Provider codes (as returned by the gateway) are stored as
     * they come, so these values are kept distinct from them.
     */
    public enum ErrorCode {
        SERVICE_UNAVAILABLE("SMS_SERVICE_UNAVAILABLE"),
        MESSAGE_TYPE_UNSUPPORTED("SMS_MESSAGE_TYPE_UNSUPPORTED");

        private final String value;

        private ErrorCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    protected SmsException() {
        super();
        // getErrorCode of the subclasses returns a constant, so it is safe to read here.
        setMessage(getErrorCode().getValue());
    }

    /**
     * Returns the code classifying this failure.
     */
    public abstract ErrorCode getErrorCode();
}
