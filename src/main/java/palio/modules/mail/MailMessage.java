/*
 * Builds a MIME email in memory and sends it over SMTP. Text set before any attachment or embedded
 * media is held in the tmp fields. The first attachment or embedded-media call creates a
 * multipart, and from then on content and attachments become body parts in call order.
 * closeMessage, run by send, uses either the multipart or the held text as the body and saves the
 * headers, so every setter must be called before send. Images in HTML can be fetched from their
 * URLs and referenced by Content-ID.
 */
package palio.modules.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import palio.Instance;
import palio.Logger;
import palio.modules.Text;
import palio.resources.PResources;

public class MailMessage {
    private Instance instance;
    private PalioMimeMessage message;
    private Session session;
    /**
     * Stays null until an attachment or embedded media is added; once set, every later content
     * call adds a body part to it.
     */
    private Multipart multipart;
    /**
     * Held content, used while no multipart exists; addAttachment replays it as the first part, or
     * closeMessage writes it as the plain body.
     */
    private String tmpMessageContent;
    private String tmpCharset;
    private String tmpType;
    /**
     * Tells addAttachment and closeMessage whether there is held content to use.
     */
    private boolean isMessageContentSet = false;

    public MailMessage(Instance instance, Session session) {
        this.instance = instance;
        this.session = session;
        this.message = new PalioMimeMessage(session);
    }

    public void setFrom(String address) throws javax.mail.MessagingException {
        this.message.setFrom(new InternetAddress(address));
    }

    /**
     * The address is parsed once to split the mail address from the personal name, then rebuilt so
     * the personal name is encoded in the given charset.
     */
    public void setFrom(String address, String charset) throws MessagingException, UnsupportedEncodingException {
        InternetAddress tmpAddr = new InternetAddress(address);
        this.message.setFrom(new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset));
    }

    public void addRecipient(String recipientType, String address) throws MessagingException {
        // Upper-casing lets "to", "cc" or "bcc" resolve by reflection to the public static field
        // of the same name in Message.RecipientType; any other name raises
        // IllegalArgumentException with a localized message.
        recipientType = recipientType.toUpperCase();
        try {
            this.message.addRecipient(
                        (Message.RecipientType)Message.RecipientType.class.getField(recipientType).get(Message.RecipientType.class),
                        new InternetAddress(address)
                  );
        }
        catch(IllegalAccessException e)
        { throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType")); }
        catch(NoSuchFieldException e)
        { throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType")); }
    }

    public void setRecipient(String recipientType, String address) throws MessagingException {
        // Same lookup as addRecipient, but the recipients of that type are replaced rather than
        // added to.
        recipientType = recipientType.toUpperCase();
        try {
            this.message.setRecipient(
                        (Message.RecipientType)Message.RecipientType.class.getField(recipientType).get(Message.RecipientType.class),
                        new InternetAddress(address)
                  );
        }
        catch(IllegalAccessException e)
        { throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType")); }
        catch(NoSuchFieldException e)
        { throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType")); }
    }

    public void setSubject(String subject) throws MessagingException {
        this.message.setSubject(subject);
    }

    public void setSubject(String subject, String charset) throws MessagingException {
        this.message.setSubject(subject, charset);
    }

    public void setMessageContent(String message, String charset, String type) throws MessagingException {
        setMessageContent(message, charset, type, Boolean.FALSE);
    }

    public void setMessageContent(String message, String charset, String type, Boolean embedMedia) throws MessagingException {
        // Only HTML with embedMedia true takes the embedding path; that path calls back here with
        // FALSE, so it is not entered twice.
        if("html".equalsIgnoreCase(type) && embedMedia)
        {
            setMessageContentWithEmbeddedMedia(message, charset, "html");
            isMessageContentSet = true;
            return;
        }

        // With a multipart present each call adds another text part, so two calls give two parts;
        // without one, a second call overwrites the held text.
        if(this.multipart != null)
        {
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setText(message, charset, type);
            this.multipart.addBodyPart(messageBodyPart);
        }
        else
        {
            this.tmpMessageContent = message;
            this.tmpCharset = charset;
            this.tmpType = type;
        }
        isMessageContentSet = true;
    }

    private void setMessageContentWithEmbeddedMedia(String message, String charset, String type) throws MessagingException {
        // retrieving all the image tags from the code
        String upperCaseMessage = message.toUpperCase();
        HashMap media = new HashMap();   // hashmap of media linked in the message (url -> cid)
        int index = 0;
        int mediaIndex = 0;
        int imgEndIndex;

        while(index < message.length())
        {
            // Tags are searched in the upper-cased copy so "<img" and "src=" match in any case,
            // and the positions found are used to cut from the original message.
            index = upperCaseMessage.indexOf("<IMG", index);
            if(index == -1) break;

            // A SRC= counts only if it lies before this tag's closing ">", otherwise the tag is
            // skipped.
            int imgSrcStartIndex = upperCaseMessage.indexOf("SRC=", index);
            imgEndIndex = upperCaseMessage.indexOf(">", index);
            if(imgEndIndex == -1) break;

            if(imgSrcStartIndex != -1 && imgSrcStartIndex < imgEndIndex)
            {            	
                // The value ends at the first space or ">" after SRC=, whichever comes first.
                int imgSrcEndIndex = upperCaseMessage.indexOf(" ", imgSrcStartIndex);
                int tmp = upperCaseMessage.indexOf(">", imgSrcStartIndex);
                if(imgSrcEndIndex == -1 || tmp < imgSrcEndIndex)
                    imgSrcEndIndex = tmp;
                if(imgSrcEndIndex != -1)
                {
                    // For a self-closing tag such as src="a.png"/>, a slash right after a quote is
                    // left out, so the value is "a.png" with its quotes.
                    if(imgSrcEndIndex == tmp && imgSrcEndIndex > imgSrcStartIndex + 5 && message.charAt(imgSrcEndIndex-1) == '/' && "\"'".indexOf(message.charAt(imgSrcEndIndex-2)) != -1)
                        imgSrcEndIndex--;
                    // The offset 4 skips the characters "SRC=" themselves.
                    String url = message.substring(imgSrcStartIndex+4, imgSrcEndIndex);
                    // Quotes are stripped, and the URL is mapped to a Content-ID media0, media1
                    // and so on. A repeated URL overwrites its earlier id, so it gets one part,
                    // while the counter still advances.
                    media.put(url.replaceAll("[\"\']", ""), "media" + (mediaIndex++));
                }
            }
            // The next search resumes from this tag's ">".
            index = imgEndIndex;
        }

        if(! media.isEmpty())
        {
            if(multipart == null)
            {
                // The "related" subtype groups the HTML with the images it references. A multipart
                // that already exists, for example from an earlier attachment, is reused as it is.
                multipart = new MimeMultipart("related");
            }
            // collecting the body parts of the embedded media
            LinkedList bodyParts = new LinkedList();
            String key;
            String keyUrl;
            URL url = null;
            URLConnection conn = null;
            MimeBodyPart messageBodyPart;
            DataSource data;
            Iterator it = media.keySet().iterator();
            while(it.hasNext())
            {
            	keyUrl = (String) it.next();
            	// "&amp;" in the HTML attribute is decoded to "&" only for fetching; the message
            	// text is still searched with the undecoded key.
            	key = Text.replace(keyUrl, "&amp;", "&");
                // An IOException, including a malformed URL, is logged and that image is skipped,
                // so its original URL stays in the HTML.
                try
                {
                    // Trying to create connection with filename to embed
                    url = new URL(key);
                    conn = url.openConnection();
                    // Creating new body part
                    messageBodyPart = new MimeBodyPart();
                    // Making body part with the media from given URL
                    InputStream in = conn.getInputStream();
                    try
                    {
                        // The whole response is read into memory, typed with the Content-Type the
                        // server reports.
                        data = new ByteArrayDataSource(in, conn.getContentType());
                    }
                    finally
                    {
                        in.close();
                    }
                    messageBodyPart.setDataHandler(new DataHandler(data));
                    // The Content-ID in angle brackets matches the "cid:mediaN" reference that
                    // replaces the URL in the HTML.
                    messageBodyPart.setHeader("Content-ID", "<" + (String) media.get(keyUrl) + ">");
                    // Replacing url with cid that points to a local part
                    message = Text.replace(message, keyUrl, "cid:" + (String) media.get(keyUrl));
                    bodyParts.add(messageBodyPart);
                }
                catch(IOException e)
                { Logger.error(instance, "mail", PResources.get("Module.Mail.Error.FailedToEmbedMedia") + ": " + keyUrl, e, true); }
            }
            // setting modified message and adding the collected parts to the multipart (if there are any)
            setMessageContent(message, charset, type, Boolean.FALSE);
            // Since the multipart is already non-null, the HTML was added as a body part just
            // above, so the images follow it in the multipart.
            if(! bodyParts.isEmpty())
            {
                it = bodyParts.iterator();
                while(it.hasNext())
                {
                	MimeBodyPart mimeBodyPart = (MimeBodyPart) it.next();
                	this.multipart.addBodyPart(mimeBodyPart);
                }
            }
        }
        else
        {
            // No image source was found, so the content is handled like plain content and is held
            // until a multipart exists.
            setMessageContent(message, charset, type, Boolean.FALSE);
        }
    }

    public void addAttachment(byte[] content, String fileName, String mimeType) throws MessagingException {
        // A null content is ignored without error.
        if(content != null)
        {
            // A no-argument MimeMultipart has subtype "mixed". Held text is replayed here so it
            // becomes the first part, ahead of the attachment.
            if(this.multipart == null)
            {
                this.multipart = new MimeMultipart();
                if(isMessageContentSet)
                {
                    setMessageContent(tmpMessageContent, tmpCharset, tmpType);
                }
            }
        	MimeBodyPart messageBodyPart = new MimeBodyPart();
            DataSource source = new ByteArrayDataSource(content, mimeType);
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(fileName);
            this.multipart.addBodyPart(messageBodyPart);
        }
    }

    private void closeMessage() throws MessagingException {
        if(this.multipart != null)
        {
            this.message.setContent(this.multipart);
        }
        else if(isMessageContentSet)
        {
            // With no attachments or media, the message is a single text part.
            this.message.setText(this.tmpMessageContent, this.tmpCharset, this.tmpType);
        }
        // saveChanges updates the headers, which calls PalioMimeMessage.updateMessageID to set
        // Message-ID and X-Mailer.
        this.message.saveChanges();
    }

    public void send(String username, String password) throws MessagingException {
        closeMessage();
        this.message.setSentDate(new Date());
        Transport transport = this.session.getTransport("smtp");
        try {
            // The host comes from the session property "mail.smtp.host"; the credentials are those
            // given to send.
            transport.connect(this.session.getProperty("mail.smtp.host"), username, password);
            transport.sendMessage(this.message, this.message.getAllRecipients());
        }
        finally {
            // The transport is closed whether sending succeeds or throws.
            transport.close();
        }
    }
}
