package palio.modules.sms.model;

import java.util.Date;

/**
 * One SMS or MMS message as the sms module stores it in SMS_MESSAGES and hands it to the
 * provider (SmsServiceApi). The provider sets errorCode when the whole request failed.
 */
public class Message {

    /**
     * Kind of message. The type code is what SMS_MESSAGES.TYPE (varchar 10) holds.
     */
    public enum Type {
        SIMPLE("SIMPLE"),
        FLASH("FLASH"),
        MMS("MMS");

        private final String typeCode;

        private Type(String typeCode) {
            this.typeCode = typeCode;
        }

        public String getTypeCode() {
            return typeCode;
        }
    }

    private Long id;
    private String subject;
    private String content;
    private String sender;
    private Date createDate;
    private Date deliveryDate;
    private Type type;
    private String errorCode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
