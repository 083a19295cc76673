package palio.modules.sms;

/**
 * Thrown by a provider when its service cannot be reached or the request to it fails.
 */
public class SmsServiceUnavailableException extends SmsException {

    private static final long serialVersionUID = 5120935478223370245L;

    public SmsServiceUnavailableException() {
        super();
    }

    @Override
    public ErrorCode getErrorCode() {
        return ErrorCode.SERVICE_UNAVAILABLE;
    }
}
