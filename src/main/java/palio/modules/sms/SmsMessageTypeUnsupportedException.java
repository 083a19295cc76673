package palio.modules.sms;

/**
 * Exception thrown when caller try to send message witch unsupported type.
 */
public class SmsMessageTypeUnsupportedException extends SmsException {
    
	private static final long serialVersionUID = 3837824167121432468L;

	/**
	 * The error code lets callers classify this failure without checking the exception class.
	 */
	@Override
    public ErrorCode getErrorCode() {
        return ErrorCode.MESSAGE_TYPE_UNSUPPORTED;
    }
}
