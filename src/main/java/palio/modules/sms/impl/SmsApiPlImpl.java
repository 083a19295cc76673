package palio.modules.sms.impl;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

import palio.Instance;
import palio.PalioException;
import palio.modules.Crypto;
import palio.modules.Net;
import palio.modules.Sms;
import palio.modules.sms.SmsMessageTypeUnsupportedException;
import palio.modules.sms.SmsServiceApi;
import palio.modules.sms.SmsServiceUnavailableException;
import palio.modules.sms.model.Message;
import palio.modules.sms.model.MessageRecipient;

/**
 * SMSAPI.PL SMS service implementation. This module sends SMS's and MMS's via
 * the SMSAPI.PL service.
 */
public class SmsApiPlImpl extends SmsServiceApi {
    /**
     * Service URL.
     */
    private static final String SERVICE_URL =
            "https://ssl.smsapi.pl/send.do";

    /**
     * Service URL for MMS messages.
     */
    private static final String SERVICE_MMS_URL =
            "https://ssl.smsapi.pl/mmssend.do";

    /**
     * Recipients separator for request.
     */
    private static final String RECIPIENTS_SEPARATOR = ",";

    /**
     * Recipients separator for response.
     */
    private static final String RESPONSE_RECIPIENTS_SEPARATOR = ";";

    /**
     * Response fields separator.
     */
    private static final String RESPONSE_FIELDS_SEPARATOR = ":";

    /**
     * Username parameter name.
     */
    private static final String PARAM_USERNAME = "username";

    /**
     * Password parameter name.
     */
    private static final String PARAM_PASSWORD = "password";

    /**
     * Recipient number(s) parameter name.
     */
    private static final String PARAM_TO = "to";

    /**
     * Sender number parameter name.
     */
    private static final String PARAM_FROM = "from";

    /**
     * Message text parameter name.
     */
    private static final String PARAM_MESSAGE = "message";

    /**
     * Delivery date parameter name.
     */
    private static final String PARAM_DATE = "date";

    /**
     * Flash message type parameter name.
     */
    private static final String PARAM_FLASH = "flash";

    /**
     * Message encoding parameter name.
     */
    private static final String PARAM_ENCODING = "encoding";

    /**
     * Test mode parameter name.
     */
    private static final String PARAM_TEST = "test";
    
    /**
     * MMS subject parameter name.
     */
    private static final String PARAM_SUBJECT = "subject";
    
    /**
     * MMS content parameter name.
     */
    private static final String PARAM_SMIL = "smil";

    /**
     * Creates new SMSAPI.PL service implementation with specified account
     * information.
     * 
     * @param instance Sms module instance owning this service.
     * @param username login name to SMSAPI.PL service.
     * @param password password to SMSAPI.PL service.
     */

    public SmsApiPlImpl(Instance instance, String username, String password) {
        super(instance, username, password);
    }
    
    /**
     * Sends passed message to passed recipients.
     */
    public void send(Message message, List<MessageRecipient> recipients)
            throws SmsServiceUnavailableException, SmsMessageTypeUnsupportedException {
        // Only the supported branches below assign this, so it is non-null by the time the request
        // is posted.
        String destination = null;

        // Base params
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_USERNAME, getUsername());
        params.put(PARAM_PASSWORD, getPassword());

        // Recipients
        StringBuilder recipientsParam = new StringBuilder();
        for (MessageRecipient recipient : recipients) {
            // Every number is followed by a separator, so the value ends with one, e.g.
            // "500000000,600000000,". An empty list gives an empty "to" value.
            recipientsParam.append(recipient.getPhoneNumber()).append(RECIPIENTS_SEPARATOR);
        }
        params.put(PARAM_TO, recipientsParam.toString());
        // Delivery date
        if (message.getDeliveryDate() != null) {
            // The date is sent as whole seconds since the epoch, e.g. 1500000000999 ms becomes
            // "1500000000".
            params.put(PARAM_DATE,
                    String.valueOf(message.getDeliveryDate().getTime() / 1000));
        }

        // SIMPLE and FLASH share one URL and differ only in flash=1. MMS goes to its own URL and
        // sends subject and smil, but no sender.
        if (Message.Type.SIMPLE == message.getType()) {
            destination = SERVICE_URL;
            if (message.getSender() != null) {
                params.put(PARAM_FROM, message.getSender());
            }
            params.put(PARAM_MESSAGE, message.getContent());
        } else if (Message.Type.FLASH == message.getType()) {
            destination = SERVICE_URL;
            params.put(PARAM_FLASH, "1");
            if (message.getSender() != null) {
                params.put(PARAM_FROM, message.getSender());
            }
            params.put(PARAM_MESSAGE, message.getContent());
        } else if (Message.Type.MMS == message.getType()) {
            destination = SERVICE_MMS_URL;
            params.put(PARAM_SUBJECT, message.getSubject());
            params.put(PARAM_SMIL, message.getContent());
        } else {
           // This is thrown before the test-mode lookup and before any request.
           throw new SmsMessageTypeUnsupportedException();
        }
        
        // This is checked after the type check, so an unsupported type never reaches the sms
        // module lookup.
        if (isTestModeEnabled()) {
            params.put(PARAM_TEST, "1");
        }

        String response = null;
        try {
            // The response bytes are decoded with the platform default charset.
            response = new String(Net.httpPost(gatewayUrl(destination), params));
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            // Any failure of the post, not only a network one, becomes
            // SmsServiceUnavailableException. The cause is only printed.
            throw new SmsServiceUnavailableException();
        }

        if (response.startsWith("ERROR")) {
            // Response is like:
            // ERROR:11
            String[] responseFields = response.split(RESPONSE_FIELDS_SEPARATOR);
            // A whole-request error is recorded on the message only. Recipients keep their
            // providerId and status as they were.
            message.setErrorCode(responseFields[1]);
        } else {
            // Response is like:
            // OK:123456:348.23:700000001
            // OK:234567:123.45:700000002
            for (String recipientResponse : response.split(RESPONSE_RECIPIENTS_SEPARATOR)) {
                String[] responseFields = recipientResponse.split(RESPONSE_FIELDS_SEPARATOR);
                if ("OK".equals(responseFields[0])) {
                    // Fourth field should contain recipient's phone number.
                    String recipientPhoneNumber = null;

                    // In the four-field form, field 3 is the number. Any other length is treated
                    // as the single-recipient form.
                    if (responseFields.length == 4) {
                        recipientPhoneNumber = responseFields[3];
                    } else {
                        // Without a phone number in the response the first recipient is used.
                        recipientPhoneNumber = recipients.get(0).getPhoneNumber();
                    }

                    MessageRecipient recipient = responseFields.length == 4
                            ? getMessageRecipient(recipientPhoneNumber, recipients) : recipients.get(0);
                    // Field 1 is the provider's id for this recipient, e.g. "123456" in
                    // "OK:123456:348.23:700000001".
                    if (recipient != null) {
                        recipient.setProviderId(responseFields[1]);
                    }
                }
            }

            // Process recipients without providerId as REJECTED
            for (MessageRecipient recipient : recipients) {
                // Only recipients left without a providerId are touched here. Recipients that were
                // matched keep whatever status they already had.
                if (recipient.getProviderId() == null) {
                    recipient.setStatus(MessageRecipient.Status.REJECTED);
                }
            }
        }
    }

    /**
     * The "serviceUrl" setting of the sms module, when given, takes the place of the gateway's
     * address: "http://127.0.0.1:8080/" makes "http://127.0.0.1:8080/send.do".
     */
    private String gatewayUrl(String url) throws PalioException {
        String serviceUrl = ((Sms) getInstance().getModule("sms")).getConfigParam("serviceUrl");
        return serviceUrl != null ? serviceUrl + url.substring(url.lastIndexOf('/') + 1) : url;
    }

    /**
     * Method returns MD5 hashed password for authentication purposes.
     * 
     */
    @Override
    protected String getPassword() {
        // The stored plain password is hashed on every call. The result is 32 lowercase hex
        // characters from the bytes in the platform default charset.
        String password = super.getPassword();
        try {
            return new String(Hex.encodeHex(Crypto.digest(password.getBytes(), "MD5")));
        } catch (NoSuchAlgorithmException ex) {
        }

        // This is reached only when the MD5 algorithm is not available, and the password parameter
        // is then null.
        return null;
    }

    /**
     * Method returns explanation of provider error code.
     * 
     * @param errorCode provider error code.
     * 
     * @return error description.
     */
    @Override
    public String explainErrorCode(String errorCode) {
        // Codes are compared as exact strings, so " 11" or "011" falls through to "Unknown".
        if (errorCode.equals("11")) {
            return "Message too long or no message";
        } else if (errorCode.equals("12")) {
            return "More than one Sms with single parameter specified";
        } else if (errorCode.equals("13")) {
            return "Invalid recipient phone number";
        } else if (errorCode.equals("14")) {
            return "Invalid sender name";
        } else if (errorCode.equals("15")) {
            return "No priviledges for given sender number";
        } else if (errorCode.equals("16")) {
            return "No priviledges for given sender name";
        } else if (errorCode.equals("17")) {
            return "Unable to send flash Sms with special characters";
        } else if (errorCode.equals("18")) {
            return "Invalid parameters number";
        } else if (errorCode.equals("19")) {
            return "Too many messages in one request (max 100)";
        } else if (errorCode.equals("20")) {
            return "Invalid IDX parameters number";
        } else if (errorCode.equals("21")) {
            return "MMS too big (max 100kB)";
        } else if (errorCode.equals("22")) {
            return "Invalid smil format.";
        } else if (errorCode.equals("101")) {
            return "No/incomplete authorization data";
        } else if (errorCode.equals("102")) {
            return "Inalid login or pasword";
        } else if (errorCode.equals("103")) {
            return "No credits";
        } else if (errorCode.equals("104")) {
            return "No template defined";
        } else if (errorCode.equals("105")) {
            return "Invalid ip (API filter)";
        } else if (errorCode.equals("200")) {
            return "Sending failed";
        } else if (errorCode.equals("300")) {
            return "Invalid points field value (required '1')";
        } else if (errorCode.equals("301")) {
            return "Message ID doesn't exist";
        } else if (errorCode.equals("400")) {
            return "Invalid message status ID";
        } else if (errorCode.equals("999")) {
            return "Internal error";
        }

        // Unlisted codes, including the status codes handled in getMessageRecipientStatus, end up
        // here.
        return "Unknown";
    }

    /**
     * Method returns MessageRecipient with matching phone number from provided
     * messages recipients list.
     * 
     * @param recipientPhoneNumber phone number to match.
     * @param messageRecipients list of MessageRecipient's.
     * 
     * @return MessageRecipient object.
     */
    private static MessageRecipient getMessageRecipient(String recipientPhoneNumber,
            List<MessageRecipient> messageRecipients) {
        for (MessageRecipient messageRecipient : messageRecipients) {
            String recipientPhoneNumberFromList = messageRecipient.getPhoneNumber();
            // A nine-digit stored number is prefixed with "48" before comparing, e.g. "500000000"
            // matches "48500000000". Numbers of any other length must match the response exactly.
            if (recipientPhoneNumberFromList.length() == 9) {
                recipientPhoneNumberFromList = "48" + recipientPhoneNumberFromList;
            }

            if (recipientPhoneNumber.equals(recipientPhoneNumberFromList)) {
                return messageRecipient;
            }
        }

        // This is reached when no recipient matches the number from the response.
        return null;
    }

    /**
     * Method returns status of recipient for status code passed as a parameter.
     * 
     * @param status status code.
     * 
     * @return status as an enum value.
     */
    @Override
    public MessageRecipient.Status getMessageRecipientStatus(String status) {
        // Provider status codes are mapped to the common enum. Any unlisted code becomes UNKNOWN.
        if (status.equals("403")) {
            return MessageRecipient.Status.SENT;
        } else if (status.equals("404")) {
            return MessageRecipient.Status.DELIVERED;
        } else if (status.equals("405")) {
            return MessageRecipient.Status.UNDELIVERED;
        } else if (status.equals("409")) {
            return MessageRecipient.Status.QUEUED;
        } else if (status.equals("402")) {
            return MessageRecipient.Status.EXPIRED;
        } else if (status.equals("406")) {
            return MessageRecipient.Status.FAILED;
        } else if (status.equals("407")) {
            return MessageRecipient.Status.REJECTED;
        }

        return MessageRecipient.Status.UNKNOWN;
    }
 
    
    /**
     * Sends one MMS with a smil body and a subject to one recipient, using fixed account values.
     */
    public static void main(String[] args) 
          throws SmsServiceUnavailableException, SmsMessageTypeUnsupportedException{

        SmsApiPlImpl service = new SmsApiPlImpl(null, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
        
        Message message = new Message();
        message.setId(1L);
        message.setType(Message.Type.MMS);
        message.setContent("<smil><head><layout><root-layout width=\"360\" height=\"50\"/><region id=\"Image\" width=\"160\" height=\"114\" left=\"0\" top=\"0\"/></layout></head><body><par dur=\"0s\"><img src=\"http://media.example:9080/img/logo.gif\" region=\"Image\" /></par></body></smil>");
        message.setSubject("temat");
        
       
        List<MessageRecipient> recipients = new ArrayList();
        MessageRecipient recipient = new MessageRecipient();
        recipient.setId(1L);
        recipient.setPhoneNumber("48500000000");
        recipient.setMessageId(1L);
        recipients.add(recipient);
        
        service.send(message, recipients);
        
          
    }
    
}
