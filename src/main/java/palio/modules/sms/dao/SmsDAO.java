/*
 * Stores outgoing SMS messages and their recipients through the instance's sql module on one named
 * connector, falling back to "data" when none is given. Each insert draws a new ID from a
 * sequence, writes the row, and only then assigns the ID to the model object. Recipient inserts
 * need the parent's ID, so addMessage must run before addMessageRecipient. The error, provider-ID
 * and status columns are not in the inserts. Separate updates fill them after sending: one by
 * message ID, one by recipient ID, and one by provider ID.
 */
package palio.modules.sms.dao;

import palio.Instance;
import palio.PalioException;
import palio.modules.Sql;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

/**
 * DAO class for SMS message data.
 * 
 */
public class SmsDAO {

    /**
     * SMS module instance.
     */
    private final Instance instance;

    /**
     * Sms service database connector.
     */
    private final String connectorName;

    /**
     * SQL for adding message.
     */
    private static final String ADD_MESSAGE_SQL =
            "insert into SMS_MESSAGES(ID, SUBJECT, CONTENT, CREATE_DATE, SENDER, DELIVERY_DATE, TYPE)"
            + " values(?, ?, ?, ?, ?, ?, ?)";

    /**
     * SQL for setting error code in specified Message
     */
    private static final String SET_MESSAGE_ERROR_CODE_SQL =
            "update SMS_MESSAGES set ERROR_CODE=? where ID=?";

    /**
     * SQL for adding message recipient.
     */
    private static final String ADD_MESSAGE_RECIPIENT_SQL =
            "insert into SMS_MESSAGE_RECIPIENTS(ID, MESSAGE_ID, PHONE_NUMBER)"
            + " values(?, ?, ?)";

    /**
     * SQL for updating message recipient's sending data.
     */
    private static final String SET_MESSAGE_RECIPIENT_SENDING_DATA_SQL =
            "update SMS_MESSAGE_RECIPIENTS set PROVIDER_ID=?, STATUS=? where ID=?";

    /**
     * SQL for updating message recipient's status.
     */
    private static final String SET_MESSAGE_RECIPIENT_STATUS_SQL =
            "update SMS_MESSAGE_RECIPIENTS set STATUS=? where PROVIDER_ID=?";

    /**
     * A null connectorName is allowed; getConnectorName then substitutes "data".
     */
    public SmsDAO(Instance instance, String connectorName) {
        this.instance = instance;
        this.connectorName = connectorName;
    }

    /**
     * The message's type must not be null, because its type code is read for the insert.
     */
    public void addMessage(Message message) throws PalioException {
        Long id = sql().getSequence(getConnectorName(), "SMS_MESSAGES_S");
        sql().write(getConnectorName(), ADD_MESSAGE_SQL,
                new Object[]{
                    id,
                    message.getSubject(),
                    message.getContent(),
                    message.getCreateDate(),
                    message.getSender(),
                    message.getDeliveryDate(),
                    message.getType().getTypeCode()});
        // Set only after the write succeeds, so a failed insert leaves the message without an ID.
        message.setId(id);
    }

    /**
     * The arguments follow placeholder order: the error code first, then the message ID for the
     * where clause.
     */
    public void setMessageErrorCode(Long messageId, String errorCode) throws PalioException {
        sql().write(getConnectorName(), SET_MESSAGE_ERROR_CODE_SQL,
                new Object[]{errorCode, messageId});
    }

    /**
     * The recipient's messageId must already point to a stored message, because of the foreign
     * key.
     */
    public void addMessageRecipient(MessageRecipient recipient) throws PalioException {
        Long id = sql().getSequence(getConnectorName(), "SMS_MESSAGE_RECIPIENTS_S");
        sql().write(getConnectorName(), ADD_MESSAGE_RECIPIENT_SQL,
                new Object[]{
                    id,
                    recipient.getMessageId(),
                    recipient.getPhoneNumber()});
        recipient.setId(id);
    }

    /**
     * Updates one recipient by its own ID, storing the provider's ID and a status string in a
     * single write.
     */
    public void setMessageRecipientSendigData(Long id, String providerId, String status)
            throws PalioException {
        sql().write(getConnectorName(), SET_MESSAGE_RECIPIENT_SENDING_DATA_SQL,
                new Object[]{providerId, status, id});
    }

    /**
     * Matches rows by provider ID rather than primary key, so a given providerId may update none,
     * one or several rows.
     */
    public void setMessageRecipientStatus(String providerId, String status)
            throws PalioException {
        sql().write(getConnectorName(), SET_MESSAGE_RECIPIENT_STATUS_SQL,
                new Object[]{status, providerId});
    }

    /**
     * Method returns connector name to be used.
     * 
     * @return connector name to be used.
     */
    public String getConnectorName() {
        // For example, new SmsDAO(instance, null) reads and writes through the "data" connector.
        return connectorName != null ? connectorName : "data";
    }

    /**
     * Method returns SQL module to be used.
     * 
     * @return SQL module to be used.
     */
    private Sql sql() throws PalioException {
        // The module is looked up on each call rather than cached.
        return (Sql) instance.getModule("sql");
    }
}
