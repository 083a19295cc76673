package palio.modules.sms.model;

/**
 * One recipient of a message, a row of SMS_MESSAGE_RECIPIENTS. The provider fills providerId and
 * status after sending; the status is stored by its name.
 */
public class MessageRecipient {

    /**
     * Delivery state of one recipient, the common form of the providers' own status codes.
     */
    public enum Status {
        SENT,
        DELIVERED,
        UNDELIVERED,
        QUEUED,
        EXPIRED,
        FAILED,
        REJECTED,
        UNKNOWN
    }

    private Long id;
    private Long messageId;
    private String phoneNumber;
    private String providerId;
    private Status status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
