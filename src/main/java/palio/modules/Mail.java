package palio.modules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.config.PalioConfig;
import palio.modules.core.Module;
import palio.modules.mail.MailAuthenticator;
import palio.modules.mail.MailMessage;
import palio.resources.PResources;

/**
 * Provides methods for composing, sending and receiving emails.
 * <p><b>Configuration sample:</b>
 * <pre>
 * &lt;mail type="palio.modules.Mail" security-key="email"&gt;
 *   charset="ISO-8859-2"
 *   smtp_host="localhost"
 *   smtp_port="25"
 *   smtp_auth="true"
 *   smtp_starttls="true"
 * &lt;/mail&gt;
 * </pre>
 * <br><b>Method calling sample:</b>
 * <pre>
 * &lt;i:palio.mail.createMessage /&gt;
 * &lt;i:palio.mail.setSubject&gt;RE:&lt;/i:palio.mail.setSubject&gt;
 * &lt;i:palio.mail.setFrom&gt;sender@mail.example&lt;/i:palio.mail.setFrom&gt;
 * &lt;i:palio.mail.addRecipient recipientType="to"&gt;recipient@mail.example&lt;/i:palio.mail.addRecipient&gt;
 * &lt;i:palio.mail.setMessageContent type="text/plain"&gt;This is a test email.&lt;/i:palio.mail.setMessageContent&gt;
 * &lt;i:palio.mail.send /&gt;
 * </pre>
 */
public class Mail extends Module implements Constants {

	private static final String VERSION = "1.2.6";

	/**
	 * OK, ERROR and BAD_EMAIL are the status codes handed back to templates. The sendMessage
	 * overloads here return only OK or BAD_EMAIL; every other failure surfaces as an exception.
	 */
	public static final Long OK;

	public static final Long ERROR;

	public static final Long BAD_EMAIL;

	/// Returns Mail module version
	public String getVersion() {
		return VERSION;
	}

	static {
		// Registration and the status-code assignment both run once, when the class is first
		// loaded. The codes take the values of LONG_ZERO, LONG_ONE and LONG_TWO from Constants.
		ModuleManager.registerModule("mail", Mail.class, 3);
		OK = LONG_ZERO;
		ERROR = LONG_ONE;
		BAD_EMAIL = LONG_TWO;
	}

	protected final String smtpHost;

	protected final javax.mail.Session session;
	
	protected final String charset;

	/**
	 * Constructs new Mail.
	 * 
	 * @param p Setting properties.
	 */
	public Mail(Instance instance, Properties p) {
		super(instance, p);
		// smtp_host takes precedence; smtp_server is read only when smtp_host is absent.
		String smtpHost = getConfigParam("smtp_host");
		if (smtpHost == null) smtpHost = getConfigParam("smtp_server");
		this.smtpHost = smtpHost;
		String smtpAuth = getConfigParam("smtp_auth");
		String smtpPort = getConfigParam("smtp_port");
		String smtpStarttls = getConfigParam("smtp_starttls");
		String charset = getConfigParam("charset");
		// A charset missing from the module configuration falls back to the instance-wide charset.
		// Every send path below encodes subject and text with it.
		if (charset == null) charset = PalioConfig.getCharset();
		this.charset = charset;
		Properties sessionProperties = new Properties();
		// Properties rejects null values, so if neither smtp_host nor smtp_server is configured,
		// construction fails here with a NullPointerException.
		sessionProperties.setProperty("mail.smtp.host", this.smtpHost);
		if (smtpPort != null)
			sessionProperties.setProperty("mail.smtp.port", smtpPort);
		if ("true".equalsIgnoreCase(smtpAuth))
			sessionProperties.setProperty("mail.smtp.auth", "true");
		// Enabling STARTTLS also forces SMTP authentication on. The port becomes 587 only when
		// smtp_port was not given; an explicit port is always kept.
		if ("true".equalsIgnoreCase(smtpStarttls)) {
			sessionProperties.setProperty("mail.smtp.auth", "true"); // possible duplicate - ok
			sessionProperties.setProperty("mail.smtp.starttls.enable", "true");
			if (smtpPort == null) // use different default
				sessionProperties.setProperty("mail.smtp.port", "587");
		}
		// The session carries no authenticator; credentials are supplied per send through
		// MailMessage.send(login, passwd).
		session = javax.mail.Session.getInstance(sessionProperties, null);
	}

	/**
	 * A configuration parameter giving access to SMTP server name.
	 */
	public String getSmtpHost() {
		return smtpHost;
	}
	
	/**
	 * Default character set to be used by MailMessages 
	 * when no character set has been explicitly set,
	 * configured by a &quot;charset&quot; parameter in a Mail
	 * configuration element, 
	 * or if missing, by a default character set assigned to a Palio instance.
	 * See also:
	 * @see palio.config.PalioConfig#getCharset()
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * Returns a Session object configured by parameters in a configuration element.
	 */
	javax.mail.Session getSession() {
		return session;
	}
	
	/**
	 * The message under construction is kept per current instance under "mail.Message". Every
	 * composing method goes through here, so createMessage must run first or they fail with a
	 * NullPointerException carrying a localized text.
	 */
	private static MailMessage getCurrentMailMessage() {
		MailMessage message = (MailMessage)Instance.getCurrent().getModuleData("mail.Message");
		if (message == null) 
			throw new NullPointerException(PResources.get("Module.Mail.Error.MailMessageIsNotSet"));
		return message;
	}

	/**
	 * Creates a remembered Mail Message.
	 * Parts of the message are then filled with previously set methods:
	 * <ul>
	 * <li>setSubject</li>
	 * <li>setFrom</li>
	 * <li>addRecipient</li>
	 * <li>setMessageContent</li>
	 * <li>addAttachment</li>
	 * </ul>
	 * Message is send by:
	 * @see #send(String, String)
	 */
	public void createMessage() {
		// Each call replaces any message still being composed; parts set on the earlier one are
		// discarded.
		Instance.getCurrent().setModuleData("mail.Message", new MailMessage(instance, session));
	}
	
	/**
	 * Sets the subject for a remembered message.
	 * @param subject The subject to be set.
	 * @exception MessagingException May be thrown by 
	 * {@link javax.mail.Message#setSubject(String)}
	 */
	public static void setSubject(String subject) throws MessagingException {
		getCurrentMailMessage().setSubject(subject);
	}
	
	/**
	 * Sets the from address for a remembered message.
	 * @param address The address email to be set.
	 * @exception MessagingException Thrown if invalid mail address has been provided.
	 * @see Mail#setFrom(String, String)
	 */
	public static void setFrom(String address) throws MessagingException {
		getCurrentMailMessage().setFrom(address);
	}
	
	/**
	 * Sets the from address for a remembered message.
	 * @param address The address to be set.
	 * @param charset A character set to be used.
	 * @exception MessagingException Thrown if invalid mail address has been provided.
	 * @exception UnsupportedEncodingException 
	 * @see Mail#setFrom(String)
	 */
	public static void setFrom(String address, String charset) throws MessagingException, UnsupportedEncodingException {
		getCurrentMailMessage().setFrom(address, charset);
	}
	
	/**
	 * Adds a recipient for a remembered message.
	 * TO, CC, BCC made as a String only, the way they are represented in the XML config file.
	 * @param recipientType A type of the recipient: &quot;to&quot;, &quot;cc&quot; or &quot;bcc&quot;.
	 * @param address The recipient address to be added to the setting.
	 * @exception MessagingException Thrown when unknown recipient type is passed.
	 * @see Mail#setFrom(String, String)
	 * @see javax.mail.Message#addRecipient(javax.mail.Message.RecipientType, Address)
	 */
	public static void addRecipient(String recipientType, String address) throws MessagingException {
		getCurrentMailMessage().addRecipient(recipientType, address);
	}
	
	public static void setMessageContent(String content, String charset, String mimeType, Boolean embeddMedia) throws MessagingException {
		getCurrentMailMessage().setMessageContent(content, charset, mimeType, embeddMedia);
	}
	
	/**
	 * Sets content for the remembered mail message.
	 * @param content The content to be set.
	 * @param charset Character set to be used while converting content String into an array of raw bytes.
	 * @param mimeType Mime type of the content, in a typical "type/subtype" format, e.g. "text/plain".
	 * @see String#getBytes(java.lang.String)
	 */
	public static void setMessageContent(String content, String charset, String mimeType) throws MessagingException {
		getCurrentMailMessage().setMessageContent(content, charset, mimeType);
	}
	
	/**
	 * Sets content for the remembered mail message, using the module's default character set.
	 * @param content The content to be set.
	 * @param mimeType Mime type of the content, in a typical "type/subtype" format, e.g. "text/plain".
	 * @see String#getBytes(java.lang.String)
	 */
	public void setMessageContent(String content, String mimeType) throws MessagingException {
		// This overload is non-static because it reads the module's configured charset rather than
		// taking one as an argument.
		getCurrentMailMessage().setMessageContent(content, charset, mimeType);
	}
	
	/**
	 * Adds an attachment to a remembered mail message.
	 * @param content The attached data itself to be added.
	 * @param fileName The name of the attached file.
	 * @param mimeType Mime type of the attachment, in a typical "type/subtype" format, e.g. "text/plain".
	 * @exception MessagingException Thrown if mime type is invalid or if a content has been already set.
	 */
	public static void addAttachment(byte[] content, String fileName, String mimeType) throws MessagingException {
		getCurrentMailMessage().addAttachment(content, fileName, mimeType);
	}
	
	/**
	 * Sends the remembered mail message previously composed
	 * with methods:
	 * <ul>
	 * <li>createMessage</li>
	 * <li>setSubject</li>
	 * <li>setFrom</li>
	 * <li>addRecipient</li>
	 * <li>setMessageContent</li>
	 * <li>addAttachment</li>
	 * </ul>
	 * @exception MessagingException Thrown for a various reasons.
	 */
	public static void send(String login, String passwd) throws MessagingException {
		getCurrentMailMessage().send(login, passwd);
	}
	
	/**
	 * Sends remembered message with no authentication mode.
	 * @exception MessagingException Thrown for a various reasons.
	 */
	public static void send() throws MessagingException {
		// Null login and password mean the message is sent without authentication.
		getCurrentMailMessage().send(null, null);
	}
	
	/**
	 * Sends the specified message.
	 * @param from The from address.
	 * @param to The recipient address.
	 * @param subject The message subject.
	 * @param text The message text.
	 * @return The short code of the sending status. 
	 * If the operation succeeded, the method should return <code>Mail.OK</code>.
	 * If a recipient address was incorrectly written, the method should return <code>Mail.BAD_EMAIL</code>.
	 * @exception MessagingException Thrown if invalid mail address has been provided.
	 */
	public Long sendMessage(String from, String to, String subject, String text) throws MessagingException {
		return sendMessage(from, new String[] {to}, subject, text);
	}
	
	/**
	 * Sends the specified message.
	 * @param from The from address.
	 * @param to The recipient address.
	 * @param subject The message subject.
	 * @param text The message text.
	 * @param attachmentName The name of the attachment file.
	 * @param attachmentContent the corresponding attachment contents
	 * @param attachmentMimeType Mime type of the attachment, in a typical "type/subtype" format, e.g. "text/plain"
	 * @return The short code of the sending status. 
	 * If the operation succeeded, the method should return <code>Mail.OK</code>.
	 * If a recipient address was incorrectly written, the method should return <code>Mail.BAD_EMAIL</code>.
	 * @exception MessagingException Thrown if invalid mail address has been provided.
	 */
	public Long sendMessage(String from, String to, String subject, String text, String attachmentName, byte[] attachmentContent, String attachmentMimeType) throws MessagingException {
		return sendMessage(from, new String[] {to}, subject, text, attachmentName, attachmentContent, attachmentMimeType);
	}
	
	/**
	 * Sends the specified message.
	 * @param from The from address.
	 * @param to A list of the recipient addresses.
	 * @param subject The message subject.
	 * @param text The message text.
	 * @return The short code of the sending status. 
	 * If the operation succeeded, the method should return <code>Mail.OK</code>.
	 * If a recipient address was incorrectly written, the method should return <code>Mail.BAD_EMAIL</code>.
	 * @exception MessagingException Thrown if invalid mail address has been provided.
	 */
	public Long sendMessage(String from, Object[] to, String subject, String text) throws MessagingException {
		return sendMessage(from, to, subject, text, null, null, null);
	}
	
	/**
	 * Sends message.
	 * @param from The from address.
	 * @param to List OBJECTS!! of the recipient addresses.
	 * @param subject The message subject.
	 * @param text The message text.
	 * @param attachmentName The name attached file.
	 * @param attachmentContent the corresponding attachment content
     * @param attachmentMimeType Mime type of the attachment, in a typical "type/subtype" format, e.g. "text/plain"
	 * @return The short code of the sending status. 
	 * If the operation succeeded, the method should return <code>Mail.OK</code>.
	 * If a recipient address was incorrectly written, the method should return <code>Mail.BAD_EMAIL</code>.
	 */
	public Long sendMessage(String from, Object[] to, String subject, String text, String attachmentName, byte[] attachmentContent, String attachmentMimeType) throws MessagingException {
		
		// A copy of the JVM-wide properties object, so the host written here stays local to this
		// send.
		Properties props = (Properties) System.getProperties().clone();
		props.put("mail.smtp.host", smtpHost);
		
		// A session of its own: the JVM's default session may have been made earlier with other
		// properties (no host, another authenticator), which would send elsewhere or fail.
		javax.mail.Session session = javax.mail.Session.getInstance(props, null);
		
		MimeMessage message = new MimeMessage(session);
		
		message.setFrom(new InternetAddress(from));
		
		InternetAddress[] addresses = new InternetAddress[to.length];
		// Each element of to must be a String, or the cast fails. All addresses are checked before
		// anything is sent; the first one rejected by validateEmail ends the call with BAD_EMAIL.
		for (int i = 0; i < to.length; i++) {
			if (!validateEmail((String)to[i]).booleanValue())
				return BAD_EMAIL;
			addresses[i] = new InternetAddress((String)to[i]);
		}
		message.addRecipients(Message.RecipientType.TO, addresses);

		message.setSubject(subject, charset);
		message.setSentDate(new Date());
		
		// The plain-text body is always the first part of the multipart. An attachment, if any,
		// follows as the second part.
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(text, charset);
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messageBodyPart);
		
		// The attachment is added only when its bytes are non-null; a null MIME type becomes
		// application/octet-stream in ByteArrayDataSource.
		if (attachmentContent != null) {
			// Part two is attachment
			messageBodyPart = new MimeBodyPart();
			DataSource source = new ByteArrayDataSource(attachmentContent, attachmentMimeType, attachmentName);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setFileName(attachmentName);
			multipart.addBodyPart(messageBodyPart);
		}
		
		// Put parts in message
		message.setContent(multipart);
		
		Transport.send(message);
		
		return OK;
		
	}
	
	/**
	 * Sends message.
	 * @param login The login.
	 * @param passwd The password.
	 * @param from The from address.
	 * @param to List of the recipient addresses.
	 * @param subject The message subject.
	 * @param text The message text.
	 * @param cc List of the carbon copy recipient addresses.
	 * @param bcc List of the blind carbon copy recipient addresses.
	 * @throws PalioException
	 */
	public Long sendMessage(String login, String passwd, String from, Object[] to, String subject, String text, Object[] cc, Object[] bcc) throws PalioException {
		// This overload sends with credentials and optional cc and bcc, but no attachments.
		return sendMessage(login, passwd, from, to, subject, text, null, cc, bcc);
	}
	
	public Long sendMessage(String login, String passwd, String from, String to, String subject, String text) throws PalioException {
		return sendMessage(login, passwd, from, new String[] {to}, subject, text);
	}
	
	public Long sendMessage(String login, String passwd, String from, Object[] to, String subject, String text) throws PalioException {
		return sendMessage(login, passwd, from, to, subject, text, null, null, null, null, null);
	}
	
	public Long sendMessage(String login, String passwd, String from, String to, String subject, String text, String attachmentName, byte[] attachmentContent, String attachmentMimeType) throws PalioException {
		return sendMessage(login, passwd, from, new String[] {to}, subject, text, attachmentName, attachmentContent, attachmentMimeType, null, null);
	}

	/**
	 * A single attachment is wrapped as one {name, bytes, mimeType} triple, the element shape the
	 * attachments array below expects. With null content the attachments argument is null instead.
	 */
	public Long sendMessage(String login, String passwd, String from, Object[] to, String subject, String text, String attachmentName, byte[] attachmentContent, String attachmentMimeType, Object[] cc, Object[] bcc) throws PalioException {
		if (attachmentContent == null)
			return sendMessage(login, passwd, from, to, subject, text, null, cc, bcc);
		else
			return sendMessage(login, passwd, from, to, subject, text, new Object[] {new Object[] {attachmentName, attachmentContent, attachmentMimeType}}, cc, bcc);
	}

	/**
	 * Sends message - with attachments.
	 * @param from The from address.
	 * @param to List OBJECTS!! of the recipient addresses.
	 * @param subject The message subject.
	 * @param text The message text.
	 * @return The short code of the sending status. 
	 * If the operation succeeded, the method should return <code>Mail.OK</code>.
	 * If a recipient address was incorrectly written, the method should return <code>Mail.BAD_EMAIL</code>.
	 * @exception PalioException If sending fails.
	 */
	public Long sendMessage(String login, String passwd, String from, Object[] to, String subject, String text, Object[] attachments, Object[] cc, Object[] bcc) throws PalioException {
		// SMTP authentication is always switched on here, with credentials provided by
		// MailAuthenticator.
		Authenticator auth = new MailAuthenticator(login, passwd);
		// A copy, so that the host and auth set below do not stay in the JVM's own properties.
		Properties props = (Properties) System.getProperties().clone();
		props.putAll(this.session.getProperties());
		javax.mail.Session session = javax.mail.Session.getInstance(props, auth);
		session.getProperties().setProperty("mail.smtp.host", smtpHost);
		session.getProperties().setProperty("mail.smtp.auth", "true");
		
		MimeMessage message = new MimeMessage(session);
		
		try {

			InternetAddress tmpAddr = new InternetAddress(from);
			message.setFrom(new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset));
			
			InternetAddress[] addresses = new InternetAddress[to.length];
			// BAD_EMAIL is returned directly, not wrapped in a PalioException, and nothing has
			// been sent at that point. The same holds for cc and bcc below.
			for (int i = 0; i < to.length; i++) {
				if (!validateEmail((String)to[i]).booleanValue())
					return BAD_EMAIL;
				addresses[i] = new InternetAddress((String)to[i]);
			}
			message.addRecipients(Message.RecipientType.TO, addresses);
			
			// cc and bcc are optional; null skips them. Their elements must be Strings, like those
			// of to.
			if (cc != null) {
				InternetAddress[] ccAddresses = new InternetAddress[cc.length];
				for (int i = 0; i < cc.length; i++) {
					if (!validateEmail((String)cc[i]).booleanValue())
						return BAD_EMAIL;
					ccAddresses[i] = new InternetAddress((String)cc[i]);
				}
				message.addRecipients(Message.RecipientType.CC, ccAddresses);
			}
				
			if (bcc != null) {
				InternetAddress[] bccAddresses = new InternetAddress[bcc.length];
				for (int i = 0; i < bcc.length; i++) {
					if (!validateEmail((String)bcc[i]).booleanValue())
						return BAD_EMAIL;
					bccAddresses[i] = new InternetAddress((String)bcc[i]);
				}
				message.addRecipients(Message.RecipientType.BCC, bccAddresses);
			}

			message.setSubject(subject, charset);
			message.setSentDate(new Date());

			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(text, charset);
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			if (attachments != null) {
				for (Object attach : attachments) {
					// Each attachment must be an Object[] holding name, bytes and MIME type at
					// indexes 0, 1 and 2. Entries whose bytes are null are skipped without error.
					String attachmentName = (String)((Object[])attach)[0];
					byte[] attachmentContent = (byte[])((Object[])attach)[1];
					String attachmentMimeType = (String)((Object[])attach)[2];
					if (attachmentContent != null) {
						// Part two is the attachment
						messageBodyPart = new MimeBodyPart();
						DataSource source = new ByteArrayDataSource(attachmentContent, attachmentMimeType, attachmentName);
						messageBodyPart.setDataHandler(new DataHandler(source));
						messageBodyPart.setFileName(attachmentName);
						multipart.addBodyPart(messageBodyPart);
					} // if
				} // for
			} // if

			// Put parts in message
			message.setContent(multipart);

			Transport.send(message);
		
		} catch (Exception ex) {
			// Any failure while building or sending, including malformed addresses and transport
			// errors, reaches the caller as a PalioException.
			throw new PalioException(ex);
		}
		
		return OK;
		
	}

	/**
	 * Validates the mail address provided.
	 * @param email The mail address to be validated.
	 * @return True if the mail address is correct, false otherwise.
	 */
	public static Boolean validateEmail(String email) {
		String regexp = "^(\\w|-|_|\\.|\\+)+@((\\w|-|_)+\\.)+(\\w|-|_){2,}$";
		Pattern p = Pattern.compile(regexp);
		Matcher m = p.matcher(email);
		return m.matches() ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Returns the number of messages in INBOX.
	 *
	 * @param login The login.
	 * @param pswd The password.
	 * @param host POP3 host.
	 * @param protocol Mail protocol.
	 */
	public static Long getMessageCount(final String login, final String pswd, final String host, final String protocol) throws PalioException {

		// Collect message parameters
		Properties settings = new Properties();
		
		int counter = 0;
		Store store = null;
		
		try {

		    // Get a session for the specified properties
		    javax.mail.Session connection = javax.mail.Session.getInstance(
			settings, 
			new javax.mail.Authenticator() {
			    public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(login, pswd);
			    }
			} 
		    );
		
		    // Create a message store
		    store = connection.getStore(protocol);
		    // User and password are passed as null, so the store asks the session's authenticator,
		    // which returns login and pswd.
		    store.connect(host, null, null);

		    // Get a handle for the default folder
		    Folder root = store.getFolder("inbox");
		    if (root == null) throw new PalioException("Root folder is unavaible.");
		
		    // Count the messages
		    root.open(Folder.READ_ONLY);
		    counter = root.getMessageCount();
		    root.close(false);
		
		    // Close the store
		    store.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw PalioException.putException(e);
		} finally {
			close(null, store);
		}

		return (long)counter;

	}
	
	/**
	 * Gets all messages in INBOX and returns its content as a LinkedList.
	 *
	 * @param login The login.
	 * @param pswd The password.
	 * @param host POP3 host.
	 * @param protocol Mail protocol.
	 * @param remMsgs Remove messages after receiving, true or false(default).
	 */
	public static LinkedList receiveAllMessages(final String login, final String pswd, final String host, final String protocol, Boolean remMsgs) throws PalioException {
		return receiveMessages(login, pswd, host, protocol, null, null, remMsgs);
	}
	
	/**
	 * Gets last $number message from INBOX and returns its content as a LinkedList.
	 *
	 * @param login The login.
	 * @param pswd The password.
	 * @param host POP3 host.
	 * @param protocol Mail protocol.
	 * @param number Number of the last messages selected.
	 * @param remMsgs Remove messages after receiving, true or false(default).
	 */
	public static LinkedList receiveLastMessages(final String login, final String pswd, final String host, final String protocol, final Long number, Boolean remMsgs) throws PalioException {
		return receiveMessages(login, pswd, host, protocol, number, null, remMsgs);
	}
	
	/**
	 * Gets other-than-last messages from INBOX and returns its content as a LinkedList.
	 *
	 * @param login The login.
	 * @param pswd The password.
	 * @param host POP3 host.
	 * @param protocol Mail protocol.
	 * @param start Message index to select range of messages to fetch. Messages selected: start, ..., end.
	 * @param end Message index to select range of messages to fetch. Messages selected: start, ..., end.
	 * @param remMsgs Remove messages after receiving, true or false(default).
	 */
	public static LinkedList receiveMessages(final String login, final String pswd, final String host, final String protocol, Long start, Long end, Boolean remMsgs) throws PalioException {
		if (remMsgs == null) remMsgs = Boolean.FALSE;
		Store store = null;
		Folder root = null;

		// Reserve an object
    	LinkedList list = new LinkedList();

		// Collect message parameters
		Properties settings = new Properties();
		
		try {

		    // Get a session for the specified properties
		    javax.mail.Session connection = javax.mail.Session.getInstance(
			settings, 
			new javax.mail.Authenticator() {
			    public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(login, pswd);
			    }
			} 
		    );
		
		    // Create a message store
		    store = connection.getStore(protocol);
		    store.connect(host, null, null);

		    // Get a handle for the default folder
		    root = store.getFolder("inbox");
		    if (root == null) throw new PalioException("Root folder is unavaible.");
		
		    // Open writable only when messages are to be removed
		    if (remMsgs) {
    			root.open(Folder.READ_WRITE);
	    	} else {
				root.open(Folder.READ_ONLY);
	    	}
    	
	    	Message messages[];
    		// A start without an end means "the last start messages". Folder numbering is 1-based,
    		// so with 10 messages and start 3 this fetches messages 8 to 10. With both given, the
    		// range start..end is inclusive.
    		if (start != null) {
    			if (end == null) {
    				start = root.getMessageCount()-start+1;
    				end = (long)root.getMessageCount();
	    		}
    			messages = root.getMessages(start.intValue(), end.intValue());
	    	} else {
    			messages = root.getMessages();
    		}

		    for (Message message : messages) {
				// Collect message data
				Object[] line = new Object[10];
				line[0] = InternetAddress.toString(message.getFrom());
				line[1] = InternetAddress.toString(message.getReplyTo());
				line[2] = InternetAddress.toString(message.getRecipients(Message.RecipientType.TO));
				line[3] = InternetAddress.toString(message.getRecipients(Message.RecipientType.CC));
				line[4] = InternetAddress.toString(message.getRecipients(Message.RecipientType.BCC));
				line[5] = message.getSubject();
				line[6] = message.getSentDate();
				line[7] = message.getReceivedDate();
	
				// Get the message contents
				try {
					// A message whose content is not a Multipart falls into the ClassCastException
					// handler below. There its content string becomes the body and the files array
					// holds a single null.
					Multipart content = (Multipart)message.getContent();
					// Files are indexed by body-part position, so slots for parts that are not
					// attachments stay null.
					Object[] files = new Object[content.getCount()];
			
					int n = content.getCount();
					for (int i=0; i<n; i++) {
						Part mailObject = content.getBodyPart(i);
						// Check if ATTACHMENT or INLINE
						String mailObjectType = mailObject.getDisposition();
						// Only parts explicitly marked attachment or inline are collected as
						// files; any other part is treated as body text.
						if ( mailObjectType != null && (
								mailObjectType.equals("attachment") || 
								mailObjectType.equals("inline") ) ) {
							// Get it through InputStream
							InputStream mailObjectFile = null;
							ByteArrayOutputStream tmpFile = null;
							try {
								int ileSkopiowano = 0;
								int bytes = 0;
								byte[] bajty = new byte[128];
								tmpFile = new ByteArrayOutputStream(bytes);
								mailObjectFile = mailObject.getInputStream();
								while((ileSkopiowano = mailObjectFile.read(bajty, 0, bajty.length)) > -1) {
									tmpFile.write(bajty, 0, ileSkopiowano);
									bytes += ileSkopiowano;
								}
							} finally {
								try {
									if (tmpFile != null) {
										tmpFile.close();
										String fileName = mailObject.getFileName();
										// Unnamed parts are named after their part index, for
										// example "2.tmp" for the third part.
										if (fileName == null) fileName = i+".tmp";
										// Each file entry is {bytes, file name, size reported by
										// the part, content type up to its first ';'}.
										Object[] file = new Object[] {
												tmpFile.toByteArray(),
												fileName,
												mailObject.getSize(),
												mailObject.getContentType().split(";")[0] };
										files[i] = file;
									}
								} catch (IOException e) { }
								try {
									if (mailObjectFile != null){
										mailObjectFile.close();
									}
								} catch (IOException e) { }
							}
						} else {
							line[8] = getText(mailObject);
							// line[9] is the same files array that later parts keep filling, so
							// attachments after the body part still show up in the row.
							line[9] = files;
						}
					}
				} catch(java.lang.ClassCastException aaa) {
					line[8] = message.getContent().toString();
					Object[] files = new Object[] { null };
					line[9] = files;
				}
			
				list.add(line);
	
				// Deleted messages are removed from the server when the folder is closed with
				// expunge set to remMsgs below.
				if (remMsgs)
				    message.setFlag(Flags.Flag.DELETED, true);
		    }
		
		    root.close(remMsgs);
		    store.close();

		} catch (Exception e) {
			// Errors are printed and then passed to the caller as a PalioException.
			e.printStackTrace();
			throw PalioException.putException(e);
		} finally {
			close(root, store);
		}

		return list;

	}

	/**
	 * Gets other-than-last messages headers from INBOX and returns its content as a LinkedList.
	 *
	 * @param login The login.
	 * @param pswd The password.
	 * @param host POP3 host.
	 * @param protocol Mail protocol.
	 * @param start Message index to select range of messages to fetch. Messages selected: start, ..., end.
	 * @param end Message index to select range of messages to fetch. Messages selected: start, ..., end.
	 */
	public static LinkedList receiveMsgsHeaders(final String login, final String pswd, final String host, final String protocol, Long start, Long end) throws PalioException {

		// Reserve an object
    	LinkedList list = new LinkedList();

		// Collect message parameters
		Properties settings = new Properties();
		Store store = null;
		Folder root = null;
		
		try {

		    // Get a session for the specified properties
		    javax.mail.Session connection = javax.mail.Session.getInstance(
			settings, 
			new javax.mail.Authenticator() {
			    public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(login, pswd);
			    }
			} 
		    );
		
		    // Create a message store
		    store = connection.getStore(protocol);
		    store.connect(host, null, null);

		    // Get a handle for the default folder
		    root = store.getFolder("inbox");
		    if (root == null) throw new PalioException("Root folder is unavaible.");
		
		    // Retrieve message headers for each new message
		    root.open(Folder.READ_ONLY);
    	
	    	Message messages[];
    		if (start != null) {
    			if (end == null) {
    				// Same "last start messages" rule as in receiveMessages: with 10 messages and
    				// start 3, headers 8 to 10 are returned.
    				start = root.getMessageCount()-start+1;
    				end = (long)root.getMessageCount();
	    		}
    			messages = root.getMessages(start.intValue(), end.intValue());
	    	} else {
    			messages = root.getMessages();
    		}

		    for (Message message : messages) {
		    	// Collect message data
				Object[] line = new Object[8];
				line[0] = InternetAddress.toString(message.getFrom());
				line[1] = InternetAddress.toString(message.getReplyTo());
				line[2] = InternetAddress.toString(message.getRecipients(Message.RecipientType.TO));
				line[3] = InternetAddress.toString(message.getRecipients(Message.RecipientType.CC));
				line[4] = InternetAddress.toString(message.getRecipients(Message.RecipientType.BCC));
				line[5] = message.getSubject();
				line[6] = message.getSentDate();
				line[7] = message.getReceivedDate();
		
				list.add(line);
		    }
		
		    root.close(false);
		    store.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw PalioException.putException(e);
		} finally {
			close(root, store);
		}

		return list;

	}
	
	/**
	 * Closes a folder left open, without expunging, then a store left connected; failures are
	 * ignored.
	 */
	private static void close(Folder root, Store store) {
		try {
			if (root != null && root.isOpen()) root.close(false);
		} catch (MessagingException e) { }
		try {
			if (store != null && store.isConnected()) store.close();
		} catch (MessagingException e) { }
	}

	/**
	 * Returns the text of a part, taking the first part of a nested multipart.
	 */
	private static String getText(Part part) throws MessagingException, IOException {
		Object content = part.getContent();
		if (content instanceof Multipart) {
			Multipart multipart = (Multipart) content;
			return multipart.getCount() > 0 ? getText(multipart.getBodyPart(0)) : "";
		}
		return content.toString();
	}

	/**
	 * A read-only DataSource over an in-memory byte array, used for outgoing attachments.
	 */
	static class ByteArrayDataSource implements DataSource {
		byte[] bytes;
		String contentType;
		String name;
	
		ByteArrayDataSource(byte[] bytes, String contentType, String name) {
			this.bytes = bytes;
			// A missing MIME type falls back to application/octet-stream.
			if (contentType == null) this.contentType = "application/octet-stream";
			else this.contentType = contentType;
			this.name = name;
		}
	
		@Deprecated
		public String getContentType() {
			return contentType;
		}
	
		@Deprecated
		public InputStream getInputStream() {
			return new ByteArrayInputStream(bytes, 0, bytes.length);
		}
	
		@Deprecated
		public String getName() {
			return name;
		}
	
		@Deprecated
		public OutputStream getOutputStream() throws IOException {
			// Writing is not supported; any request for an output stream fails.
			throw new FileNotFoundException();
		}
	}

}
