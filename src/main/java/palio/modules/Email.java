package palio.modules;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.util.MailSSLSocketFactory;

import groovy.lang.Closure;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.SentDateTerm;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.modules.mail.MailAuthenticator;
import palio.modules.mail.PalioMimeMessage;

/**
 * <p>Module from {@link Module abstract class} implementation able to operate
 * using email service (POP3, IMAP, SMTP).</p>
 * <p>The currently opened store and folder are kept in module data of the
 * current instance.</p>
 *
 * @see palio.modules.core.Module
 * @see Email#sendMessage(String host, String login, String password,
 *      String from, Object[] to, Object[] cc, Object[] bcc, String subject,
 *      String text, String charset, Object attachments)
 * @see palio.modules.Email#openMailBox(String host, String login, String password,
 *      String protocol, String folder)
 * @see palio.modules.Email#closeMailBox()
 */
public class Email extends Module
{

    /**
     * Constant containing description of version of implemented features.
     */
    private static final String VERSION = "0.4.0";

    // --------------------------------------------------------------------------

    /**
     * Registration of all Email module functions.
     */
    static
    {
        ModuleManager.registerModule(
                "email", Email.class, 2);
    }

    // --------------------------------------------------------------------------

    /**
     * Constructor used by the module system.
     * @param instance instance the module belongs to
     * @param par module configuration parameters
     */
    public Email ( final Instance instance, final Properties par )
    {
        super ( instance, par );
    }

    /**
     * Function returns current version of this module's interface
     * implementation.
     * @return current version of implementation
     */
    @Override
    public String getVersion ()
    {
        return VERSION;
    }

    /**
     * Function stores the <tt>X-Mailer</tt> value in module data.
     * @param mailer value of the field
     */
    public void setMailer ( final String mailer )
    {
        Instance.getCurrent().setModuleData("X-Mailer", mailer);
    }

    // --------------------------------------------------------------------------

    public void openMailBox(final String host,
                            final String login,
                            final String password,
                            final String protocol,
                            final String folder)
        throws MessagingException
    {
        openMailBox(host, login, password, protocol, folder, null);
    }

    public void openMailBox(final String host,
                            final String login,
                            final String password,
                            final String protocol,
                            final String folder,
                            Long port, boolean trust)
        throws MessagingException, GeneralSecurityException
    {
        final Properties props = new Properties();

        if ( "pop3s".equals(protocol) )
        {
            props.put("mail.host", host);
            props.put("mail.pop3s.auth", "true");
            if (port != null)
            {
                props.put("mail.pop3s.port", port.toString());
            }

            if (trust)
            {
                MailSSLSocketFactory socketFactory = new MailSSLSocketFactory();

                socketFactory.setTrustAllHosts(true);

                props.put("mail.pop3s.ssl.socketFactory", socketFactory);
            }
        }

        props.put("mail.store.protocol", protocol);
        props.put("mail.host", host);

        final javax.mail.Session session =
                javax.mail.Session.getInstance( props );
        final Store store = session.getStore();
        store.connect(login, password);

        Instance.getCurrent().setModuleData(
                "palio.modules.email.CurrentStore", store);

        String f = folder;
        if (f == null)
        {
            f = "INBOX";
        }

        Folder mailFolder = store.getDefaultFolder();
        mailFolder = mailFolder.getFolder(f);
        mailFolder.open(Folder.READ_WRITE);

        Instance.getCurrent().setModuleData(
                "palio.modules.email.CurrentFolder", mailFolder);
    }

    /**
     * Application entry point - access method to module function. Method gets
     * connection settings to pop3/imap server, connects the store, opens the
     * folder and keeps both in module data of the current instance.
     *
     *
     * @param host server name
     * @param login user login
     * @param password self explained
     * @param protocol "pop3" or "imap"
     * @param folder directory where store searches for mails (defaults to INBOX)
     * @param socketTimeout pass null to indicate that the timeout shouldn't be
     * set on the connection
     *
     * @throws External/Wrapped javax.mail.MessagingException eg. can't connect,
     * invalid credentials, invalid or unknown folder ...
     * @see javax.mail.MessagingException
     */
    public void openMailBox(final String host,
                            final String login,
                            final String password,
                            final String protocol,
                            final String folder,
                            final Long socketTimeout)
        throws MessagingException
    {
        final Properties props = new Properties();

        if (socketTimeout != null)
        {
            if (socketTimeout < 0L)
            {
                throw new IllegalArgumentException("socketTimeout");
            }
            final String value = socketTimeout.toString();
            if ("imap".equals(protocol))
            {
                // mail.imap.timeout - Socket read timeout value
                props.setProperty("mail.imap.timeout", value);
                // mail.imap.writetimeout - Socket write timeout value
                props.setProperty("mail.imap.writetimeout", value);
                // mail.imap.connectiontimeout - Socket connection timeout value
                props.setProperty("mail.imap.connectiontimeout", value);
            }
            else
            {
                // mail.pop3.timeout - Socket I/O timeout value
                props.setProperty("mail.pop3.timeout", value);
                // mail.pop3.connectiontimeout - Socket connection timeout value
                props.setProperty("mail.pop3.connectiontimeout", value);
            }
        }

        final javax.mail.Session session =
                javax.mail.Session.getInstance( props );
        final Store store = session.getStore( protocol );
        store.connect(host, login, password);

        Instance.getCurrent().setModuleData("palio.modules.email.CurrentStore",
                                         store);

        String f = folder;
        if (f == null)
        {
            f = "INBOX";
        }

        Folder mailFolder = store.getDefaultFolder();
        mailFolder = mailFolder.getFolder(f);
        mailFolder.open(Folder.READ_WRITE);

        Instance.getCurrent().setModuleData("palio.modules.email.CurrentFolder",
                                         mailFolder);
    }

    /**
     * @param expunge deletes messages marked for deletion upon close
     *
     * @throws External/Wrapped javax.mail.MessagingException eg. mails not
     * expunged successfully
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public void closeMailBox( final Boolean expunge )
        throws MessagingException
    {
        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            folder.close(expunge);
            Instance.getCurrent().setModuleData(
                    "palio.modules.email.CurrentFolder", null);
        }

        final Store store = (Store)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentStore");
        if (store != null)
        {
            store.close();
            Instance.getCurrent().setModuleData(
                    "palio.modules.email.CurrentStore", null);
        }
    }

    /**
     * Closes the mailbox expunging deleted messages.
     *
     * @throws External/Wrapped javax.mail.MessagingException eg. mails not
     * expunged successfully
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public void closeMailBox()
        throws MessagingException
    {
        closeMailBox(true);
    }

    // --------------------------------------------------------------------------

    /**
     * @return Number of message in current session folder
     *
     * @throws External/Wrapped javax.mail.MessagingException eg. no mailbox
     * opened in current session environment
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public Long getMessageCount()
        throws MessagingException
    {
        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            return Long.valueOf(folder.getMessageCount());
        }
        // mailbox is closed
        throw new MessagingException("No folder opened");
    }

    /**
     * @return Number of deleted messages in current session folder
     *
     * @throws External/Wrapped javax.mail.MessagingException
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public Long getDeletedMessageCount()
        throws MessagingException
    {
        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            return Long.valueOf(folder.getDeletedMessageCount());
        }
        // mailbox is closed
        throw new MessagingException("No folder opened");
    }

    /**
     * @return Number of unread messages in current session folder
     *
     * @throws External/Wrapped javax.mail.MessagingException
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public Long getUnreadMessageCount()
        throws MessagingException
    {
        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            return Long.valueOf(folder.getUnreadMessageCount());
        }
        // mailbox is closed
        throw new MessagingException("No folder opened");

    }

    // --------------------------------------------------------------------------

    /**
     * @param number 1-based index to {@link
     * javax.mail.Message#getMessageNumber() messageNumber}
     * @return map representation of email message, NULL if number is NULL
     *
     * @throws External/Wrapped javax.mail.MessagingException eg. no folder
     * opened
     * @throws External/Wrapped java.io.IOException
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    @SuppressWarnings("rawtypes")
    public Map getMessage( final Long number )
        throws MessagingException, IOException
    {
        if (number == null)
        {
            return null;
        }

        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            return messageToMap(folder.getMessage( number.intValue() ), folder, true);
        }
        // mailbox is closed
        throw new MessagingException("No folder opened");
    }

    /**
     * @param UID <tt>String</tt> for POP3 or <tt>Long</tt> for IMAP
     * @return map representation of email message.
     * NULL if no message matches or UID is NULL
     *
     * @throws External/Wrapped {@link javax.mail.MessagingException}
     * eg. no folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    @SuppressWarnings("rawtypes")
    public Map getMessage( final Object UID )
        throws MessagingException, IOException
    {
        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        return messageToMap(getMessageImpl(UID), folder, true);
    }

    /**
     * @param UID <tt>String</tt> for POP3 or <tt>Long</tt> for IMAP
     * @return message object from currently opened folder or NULL if UID is
     * NULL or no message matches it.
     *
     * @throws External/Wrapped {@link javax.mail.MessagingException}
     * eg. no folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    private Message getMessageImpl( final Object UID )
        throws MessagingException, IOException
    {
        if (UID == null)
        {
            return null;
        }

        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            if (folder instanceof POP3Folder)
            {
                POP3Folder pFolder = (POP3Folder)folder;
                for (Message m : pFolder.getMessages())
                {
                    // POP3 UID is a java.lang.String
                    if (UID.equals(pFolder.getUID(m)))
                    {
                        return m;
                    }
                }
            }
            else if (folder instanceof IMAPFolder)
            {
                IMAPFolder iFolder = (IMAPFolder)folder;
                for (Message m : iFolder.getMessages())
                {
                    // IMAP UID is compared as java.lang.Long
                    if (UID.equals(iFolder.getUID(m)))
                    {
                        return m;
                    }
                }
            }
            return null;
        }
        // folder is closed
        throw new MessagingException("No folder opened");
    }

    // --------------------------------------------------------------------------

    /**
     * @param UID <tt>String</tt> for POP3 or <tt>Long</tt> for IMAP
     * @param flagName name of a {@link javax.mail.Flags.Flag} constant
     * @param flagValue value the flag is set to
     *
     * @throws External/Wrapped {@link javax.mail.MessagingException }eg. no
     * folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @throws External/Wrapped {@link java.lang.NoSuchFieldException }
     * @throws External/Wrapped {@link java.lang.IllegalAccessException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public void flagMessage( final Object UID,
                             final String flagName,
                             final Boolean flagValue )
        throws IOException, MessagingException, NoSuchFieldException,
               IllegalAccessException
    {
        if (UID == null || flagName == null || flagValue == null)
        {
            return;
        }

        final Message m = getMessageImpl(UID);
        if (m != null)
        {
            m.setFlag(
                (Flags.Flag)Flags.Flag.class.getField(flagName).get(Flags.Flag.DELETED),
                flagValue);
        }
    }

    /**
     * @param UID <tt>String</tt> for POP3 or <tt>Long</tt> for IMAP
     * @param flagName name of a {@link javax.mail.Flags.Flag} constant
     * @return value of the flag indicated or NULL if flagName or UID is NULL or
     * message is missing
     *
     * @throws External/Wrapped {@link javax.mail.MessagingException }eg. no
     * folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @throws External/Wrapped {@link java.lang.NoSuchFieldException }
     * @throws External/Wrapped {@link java.lang.IllegalAccessException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public Boolean getFlag( final Object UID,
                            final String flagName )
        throws IOException, MessagingException, NoSuchFieldException,
               IllegalAccessException
    {
        if (UID == null || flagName == null)
        {
            return null;
        }

        final Message m = getMessageImpl(UID);
        if (m != null)
        {
            final Flags flags = m.getFlags();
            return Boolean.valueOf(
                     flags.contains(
                        (Flags.Flag)Flags.Flag.class.getField(flagName).get(Flags.Flag.DELETED)));
        }
        return null;
    }

    /**
     * @param number 1-based index to messageNumber
     * @param flagName name of a {@link javax.mail.Flags.Flag} constant
     * @param flagValue value the flag is set to
     *
     * @throws External/Wrapped {@link javax.mail.MessagingException }eg. no
     * folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @throws External/Wrapped {@link java.lang.NoSuchFieldException }
     * @throws External/Wrapped {@link java.lang.IllegalAccessException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public void flagMessage( final Long number,
                             final String flagName,
                             final Boolean flagValue)
        throws IOException, MessagingException, NoSuchFieldException,
               IllegalAccessException
    {
        if (number == null || flagName == null || flagValue == null)
        {
            return;
        }

        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            final Message m = folder.getMessage( number.intValue() );
            if (m != null)
            {
                m.setFlag(
                    (Flags.Flag)Flags.Flag.class.getField(flagName).get(Flags.Flag.DELETED),
                    flagValue);
            }
            return;
        }
        // mailbox is closed
        throw new MessagingException("No folder opened");
    }

    /**
     * @param number 1-based index to messageNumber
     * @param flagName name of a {@link javax.mail.Flags.Flag} constant
     * @return value of the flag indicated or NULL if number or flagName is
     * NULL or message is missing
     *
     * @throws External/Wrapped {@link javax.mail.MessagingException }eg. no
     * folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @throws External/Wrapped {@link java.lang.NoSuchFieldException }
     * @throws External/Wrapped {@link java.lang.IllegalAccessException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public Boolean getFlag( final Long number,
                            final String flagName )
        throws IOException, MessagingException, NoSuchFieldException,
               IllegalAccessException
    {
        if (number == null || flagName == null)
        {
            return null;
        }

        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            final Message m = folder.getMessage( number.intValue() );
            if (m != null)
            {
                final Flags flags = m.getFlags();
                return Boolean.valueOf(
                         flags.contains(
                            (Flags.Flag)Flags.Flag.class.getField(flagName).get(Flags.Flag.DELETED)));
            }
            return null;
        }
        // mailbox is closed
        throw new MessagingException("No folder opened");
    }

    // --------------------------------------------------------------------------

    /**
     * @param paramName name of dynamic parameter used in syntax code
     * @param getMessageContent <tt>Default = true:</tt> the message content
     * (including the text of a text part) is put into the map.  Pass as
     * <tt>false</tt> to indicate that the message content should not be
     * gotten
     * @param code code branch executed in current session environment for each
     * message
     *
     * @throws PalioException from syntax processor
     * @throws External/Wrapped {@link javax.mail.MessagingException }eg. no
     * folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public void listAllMessages( final String paramName,
                                 Boolean getMessageContent,
                                 final PalioCode code )
        throws MessagingException, PalioException, IOException
    {
        if (paramName == null || code == null)
        {
            return;
        }

        if (getMessageContent == null)
        {
            getMessageContent = true;
        }

        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            final Current current = Instance.getCurrent();
            for (Message m : folder.getMessages())
            {
                current.setDynamicParam(paramName,
                                                 messageToMap(m, folder, getMessageContent));
                PalioCompiler.execute( code.code );
            }
            return;
        }
        // mailbox is closed
        throw new MessagingException("No folder opened");
    }

    /**
     * @param paramName name of dynamic parameter used in syntax code
     * @param code code branch executed in current session environment for each
     * message
     *
     * @throws PalioException from syntax processor
     * @throws External/Wrapped {@link javax.mail.MessagingException }eg. no
     * folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public void listAllMessages( final String paramName,
                                 final PalioCode code  )
        throws MessagingException, PalioException, IOException
    {
        listAllMessages(paramName, true, code);
    }

    /**
     * @param paramName name of dynamic parameter used in syntax code
     * @param from 1-based index to messageNumber of the top list point -
     * if null default value 1 is used
     * @param to 1-based index to messageNumber of the bottom list point -
     * if null default value 1 is used; limited to the message count
     * @param code code branch executed in current session environment for each
     * message
     *
     * @throws PalioException from syntax processor
     * @throws External/Wrapped {@link javax.mail.MessagingException }eg. no
     * folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public void listMessages( final String paramName,
                              Long from,
                              Long to,
                              final PalioCode code )
        throws MessagingException, PalioException, IOException
    {
        if (paramName == null || code == null)
        {
            return;
        }

        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            final int count = folder.getMessageCount();
            // default values
            int _from = from == null ? 1 : from.intValue();
            int _to = to == null ? 1 : to.intValue();
            // limit them to the folder's message range
            if (_from < 1)
            {
                _from = 1;
            }
            if (_to > count)
            {
                _to = count;
            }
            if (_from > _to)
            {
                return;
            }
            Message[] rslt = folder.getMessages( _from, _to );

            final Current current = Instance.getCurrent();
            for (Message m : rslt)
            {
                current.setDynamicParam(paramName, messageToMap(m, folder, true));
                PalioCompiler.execute( code.code );
            }
            return;
        }
        // mailbox is closed
        throw new MessagingException("No folder opened");
    }

    /**
     * @param paramName name of dynamic parameter used in syntax code
     * @param from sent date condition processing messages - null means
     * <code>Palio.toDate("1900-01-01", "yyyy-MM-dd")</code>
     * @param to sent date condition processing messages - null means
     * <code>Palio.toDate("9999-12-31", "yyyy-MM-dd")</code>
     * @param code code branch executed in current session environment for each
     * message
     *
     * @throws PalioException from syntax processor
     * @throws External/Wrapped {@link javax.mail.MessagingException }eg. no
     * folder opened
     * @throws External/Wrapped {@link java.io.IOException }
     * @see Email#openMailBox(String host, String login, String password,
     * String protocol, String folder)
     */
    public void listMessagesBySentDate(final String paramName,
                                       Date from,
                                       Date to,
                                       final PalioCode code)
        throws MessagingException, PalioException, IOException
    {
        if (paramName == null || code == null)
        {
            return;
        }

        final Folder folder = (Folder)Instance.getCurrent().getModuleData(
                                                "palio.modules.email.CurrentFolder");
        if (folder != null)
        {
            if (from == null)
            {
                from = Palio.toDate("1900-01-01", "yyyy-MM-dd");
            }
            if (to == null)
            {
                to = Palio.toDate("9999-12-31", "yyyy-MM-dd");
            }
            if (from.after(to))
            {
                return;
            }
            final Message[] rslt = folder.search(
                    new AndTerm(
                        new SentDateTerm(ComparisonTerm.GE, from),
                        new SentDateTerm(ComparisonTerm.LE, to)));
            if (rslt.length == 0)
            {
                return;
            }

            final Current current = Instance.getCurrent();
            for (Message m : rslt)
            {
                current.setDynamicParam(paramName, messageToMap(m, folder, true));
                PalioCompiler.execute( code.code );
            }
            return;
        }
        // mailbox is closed
        throw new MessagingException("No folder opened");
    }

    /**
    * @param from sent date condition processing messages - null means
    * <code>Palio.toDate("1900-01-01", "yyyy-MM-dd")</code>
    * @param to sent date condition processing messages - null means
    * <code>Palio.toDate("9999-12-31", "yyyy-MM-dd")</code>
    * @param code closure called with the map representation of each message
    *
    * @throws PalioException from syntax processor
    * @throws External/Wrapped {@link javax.mail.MessagingException }eg. no
    * folder opened
    * @throws External/Wrapped {@link java.io.IOException }
    * @see Email#openMailBox(String host, String login, String password,
    * String protocol, String folder)
    */
	public void listMessagesBySentDate(
					Date from, Date to, final Closure code)
					throws MessagingException, PalioException, IOException {

		if (code == null) return;

		final Folder folder = (Folder) Instance.getCurrent().getModuleData(
				"palio.modules.email.CurrentFolder");
		if(folder != null)
		{
			if(from == null){
				from = Palio.toDate("1900-01-01", "yyyy-MM-dd");
			}
			if(to == null){
				to = Palio.toDate("9999-12-31", "yyyy-MM-dd");
			}

			if(from.after(to))
				return;

			final Message[] rslt = folder.search(
					new AndTerm(
							new SentDateTerm(ComparisonTerm.GE, from),
							new SentDateTerm(ComparisonTerm.LE, to)));
			if(rslt.length == 0)
				return;

			for(Message m : rslt){
				code.call( messageToMap(m, folder, true) );
			}

			return;
		}

		// mailbox is closed
		throw new MessagingException("No folder opened");
	}

    /**
     * Converts {@link javax.mail.Message Message} object to Map structure
     * containing this message attributes.
     * @param message Message object to be converted
     * @param folder Folder containind message
     * @param getMessageContent if false, Map will not include message content
     * @return Map with message attributes. If message is null, method will
     * return null
     * @throws MessagingException
     */
    private static Map<String,Object> messageToMap(final Message message,
                                                   final Folder folder,
                                                   final boolean getMessageContent)
        throws MessagingException, IOException
    {
        if (message == null)
        {
            return null;
        }
        final Map<String,Object> map = new HashMap<>();
        if (folder instanceof POP3Folder)
        {
            map.put("uid", ((POP3Folder)folder).getUID(message));
        }
        else if (folder instanceof IMAPFolder)
        {
            map.put("uid", ((IMAPFolder)folder).getUID(message));
        }
        map.put("number", message.getMessageNumber());
        map.put("sent_date", message.getSentDate());
        map.put("received_date", message.getReceivedDate());

        map.put("subject", message.getSubject());

        map.put("content_type", message.getContentType());
        map.put("description", message.getDescription());

        map.put("from", message.getFrom());
        map.put("reply_to", message.getReplyTo());
        map.put("recipients_to", message.getRecipients(Message.RecipientType.TO));
        map.put("recipients_cc", message.getRecipients(Message.RecipientType.CC));
        map.put("recipients_bcc", message.getRecipients(Message.RecipientType.BCC));

        if (getMessageContent)
        {
            Object content;
            try
            {
                content = message.getContent();
                if (content == null)
                    map.put("content_count", 0L);
                else if (content instanceof Multipart)
                {
                    Multipart multipartContent = (Multipart) content;
                    map.put("content_count", (long)multipartContent.getCount());

                    final Object[] contentTab =
                        new Object[multipartContent.getCount()];

                    Part part;
                    for (int i=contentTab.length-1; i>=0; --i)
                    {
                        part = multipartContent.getBodyPart( i );
                        contentTab[i] = part;
                        if (map.get("content_text") == null
                            && part.getContentType().indexOf("text/") == 0)
                            map.put("content_text",
                                    part.getContent().toString());
                    }

                    map.put("content_parts", contentTab);
                }
                else
                {
                    map.put("content_count", 1L);
                    map.put("content_text", content.toString());
                }
            }
            catch (UnsupportedEncodingException e)
            {
                map.put("content_count", 0L);
                map.put("content_text",
                        "Couldn't get message content: java.io.UnsupportedEncodingException: "
                        + e.getMessage());
            }
        }

        return map;
    }

    // --------------------------------------------------------------------------

    /**
     * Function returns array of email addresses from
     * {@link javax.mail.Address address} array.
     * @param addresses address array, eg. a value of the message map
     * @return array with emails from the {@link javax.mail.Address javax.mail.Address} array
     */
    public static Object[] getEmails(final Object addresses)
    {
        if (addresses == null)
        {
            return null;
        }

        if (addresses instanceof Address[])
        {
            Address addr[] = (Address[])addresses;
            Object tab[] = new Object[addr.length];
            for (int i=addr.length-1; i>=0; --i)
            {
                if (addr[i] != null && addr[i] instanceof InternetAddress)
                    tab[i] = ((InternetAddress) addr[i]).getAddress();
            }
            return tab;
        }
        throw new IllegalArgumentException("Not an instance of Address[]");
    }

    /**
     * Function returns email addresses from first address object from
     * {@link javax.mail.Address address} array.
     * @param addresses address array, eg. a value of the message map
     * @return the first email from the {@link javax.mail.Address javax.mail.Address} array
     */
    public static String getFirstEmail(final Object addresses)
    {
        if (addresses == null)
        {
            return null;
        }

        if (addresses instanceof Address[])
        {
            Address addr[] = (Address[])addresses;
            if (addr[0] != null && addr[0] instanceof InternetAddress)
                return ((InternetAddress) addr[0]).getAddress();
            return null;
        }
        throw new IllegalArgumentException("Not an instance of Address[]");
    }

    // --------------------------------------------------------------------------

    /**
     * Function reads headers of message part. Headers will be returned
     * as Name-Value Map
     * @param contentPart part of multipart e-mail message (attachment?)
     * @return {@link Map map} where data are being stored
     * @throws javax.mail.MessagingException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map getPartHeaders(final Object contentPart)
        throws MessagingException
    {
        if (contentPart == null)
        {
            return null;
        }

        if (contentPart instanceof Part)
        {
            Map retval = new HashMap();
            for (Enumeration e = ((Part)contentPart).getAllHeaders();
                 e.hasMoreElements();)
            {
                Header h = (Header)e.nextElement();
                retval.put(h.getName(), h.getValue());
            }
            return retval;
        }
        throw new IllegalArgumentException(
                "Not an instance of javax.mail.Part");
    }

    /**
     * Function reads content of message part. Content will be returned in byte array
     * @param contentPart part of multipart e-mail message (attachment?)
     * @return byte array holding part's content
     * @throws javax.mail.MessagingException
     */
    public static byte[] getPartContent(final Object contentPart)
        throws MessagingException, IOException
    {
        if (contentPart == null)
        {
            return null;
        }

        if (contentPart instanceof Part)
        {
            byte[] bytes = null;
            InputStream is = ((Part)contentPart).getInputStream();
            try
            {
                BufferedInputStream bis = new BufferedInputStream(is);
                // read until end of stream, available() may report only part of it
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = bis.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
            }
            finally
            {
                try{is.close();}catch(Throwable th){}
            }
            return bytes;
        }
        throw new IllegalArgumentException(
                "Not an instance of javax.mail.Part");
    }

    // --------------------------------------------------------------------------

    /**
     * Function takes all settings to setup information structure for message
     * and sends it as multipart message with the text part and the supplied
     * attachments.
     * @param host SMTP server name
     * @param login credentials - user name
     * @param password credentials - user password
     * @param from sender
     * @param to recipients
     * @param cc no comment
     * @param bcc no comment
     * @param subject no comment
     * @param text message body text
     * @param charset eg. iso-8859-2
     * @param attachments
     *      <ul>
     *        <li>
     *          type of data
     *          <ul>
     *            <li>
     *              Array - array contains only first attachment data
     *            </li>
     *            <li>
     *              Array list - list contains all attachments data
     *            </li>
     *          </ul>
     *        </li>
     *      </ul>
     * Data elements are arrays too, with fields containing:
     *      <ol>
     *        <li>attachment name</li>
     *        <li>data</li>
     *        <li>MIME type (data type)</li>
     *      </ol>
     *      Example: attachedFiles << [fileName, fileContents, fileMIMEType];
     * @throws PalioException wrapping any error raised while building or
     * sending the message
     */
    public static void sendMessage(final String host,
                                   final String login,
                                   final String password,
                                   final String from,
                                   final Object[] to,
                                   final Object[] cc,
                                   final Object[] bcc,
                                   final String subject,
                                   final String text,
                                   final String charset,
                                   final Object attachments)
        throws PalioException
    {
        sendMessage(host, login, password, from, to, cc, bcc, subject, text,
                    charset, (String)null, attachments);
    }

    public static void sendMessage(final String host,
                                   final String login,
                                   final String password,
                                   final String from,
                                   final Object[] to,
                                   final Object[] cc,
                                   final Object[] bcc,
                                   final String subject,
                                   final String text,
                                   final String charset,
                                   final String textType,
                                   final Object attachments)
        throws PalioException
    {
        sendMessage(host, login, password, from, to, cc, bcc, subject, text,
                    charset, textType, attachments, null);
    }

    public static void sendMessage(final String host,
                                   final String login,
                                   final String password,
                                   final String from,
                                   final Object[] to,
                                   final Object[] cc,
                                   final Object[] bcc,
                                   final String subject,
                                   final String text,
                                   final String charset,
                                   final String textType,
                                   final Object attachments,
                                   final Long port)
        throws PalioException
    {
        sendMessage(host, login, password, from, null, to, cc, bcc, subject, text,
                    charset, textType, attachments, port);
    }

    public static void sendMessage(final String host,
                                   final String login,
                                   final String password,
                                   final String from,
                                   final Object[] replyTo,
                                   final Object[] to,
                                   final Object[] cc,
                                   final Object[] bcc,
                                   final String subject,
                                   final String text,
                                   final String charset,
                                   final String textType,
                                   final Object attachments,
                                   final Long port)
        throws PalioException
    {
        try
        {
            // setBasicSettings
            final Properties props = new Properties();
            props.put("mail.smtp.host", host);
            if (port != null)
            {
                props.put("mail.smtp.port", Long.toString(port.longValue()));
            }

            Authenticator auth = null;
            if (login != null)
            {
                auth = new MailAuthenticator(login, password);
                props.put("mail.smtp.auth", "true");
            }
            // else no authentication is used

            final javax.mail.Session session =
                                    javax.mail.Session.getInstance(props, auth);

            // addressesSet
            PalioMimeMessage message = new PalioMimeMessage(session);

            InternetAddress tmpAddr = new InternetAddress(from);
            message.setFrom(new InternetAddress(tmpAddr.getAddress(),
                                                tmpAddr.getPersonal(), charset));

            InternetAddress[] addresses = new InternetAddress[to.length];
            for (int i=0; i<to.length; ++i)
            {
                tmpAddr = new InternetAddress((String)to[i]);
                addresses[i] =
                    new InternetAddress(tmpAddr.getAddress(),
                                        tmpAddr.getPersonal(), charset);
            }
            message.addRecipients(Message.RecipientType.TO, addresses);

            if (cc != null)
            {
                addresses = new InternetAddress[cc.length];
                for (int i=0; i<cc.length; ++i)
                {
                    tmpAddr = new InternetAddress((String)cc[i]);
                    addresses[i] =
                        new InternetAddress(tmpAddr.getAddress(),
                                            tmpAddr.getPersonal(), charset);
                }
                message.addRecipients(Message.RecipientType.CC, addresses);
            }

            if (replyTo != null)
            {
                addresses = new InternetAddress[replyTo.length];
                for (int i=0; i<replyTo.length; ++i)
                {
                    tmpAddr = new InternetAddress((String)replyTo[i]);
                    addresses[i] =
                        new InternetAddress(tmpAddr.getAddress(),
                                            tmpAddr.getPersonal(), charset);
                }
                message.setReplyTo(addresses);
            }

            if (bcc != null)
            {
                addresses = new InternetAddress[bcc.length];
                for (int i=0; i<bcc.length; ++i)
                {
                    tmpAddr = new InternetAddress((String)bcc[i]);
                    addresses[i] =
                        new InternetAddress(tmpAddr.getAddress(),
                                            tmpAddr.getPersonal(), charset);
                }
                message.addRecipients(Message.RecipientType.BCC, addresses);
            }

            message.setSubject(subject, charset);
            message.setSentDate(new Date());

            // setting object contents to be set multipart ..even w/o attachment
            Multipart multipart;
            multipart = addAttachment(attachments);
            // attachments set

            final MimeBodyPart messageBodyPart = new MimeBodyPart();
            if (textType == null)
            {
                messageBodyPart.setText(text, charset);
            }
            else
            {
                messageBodyPart.setText(text, charset, textType);
            }

            multipart.addBodyPart(messageBodyPart, 0);

            //Put parts in message
            message.setContent(multipart);

            Transport.send(message);
        }
        catch (Throwable e)
        {
            throw PalioException.putException(e);
        }
    }

    // attachmentsSet
    @SuppressWarnings("unchecked")
	private static Multipart addAttachment(final Object attachments)
		throws MessagingException
	{
        Object[] attachment;
        Multipart multipart = new MimeMultipart();
        if (attachments != null)
        {
            if (attachments instanceof Object[])
            {
                attachment = (Object[])attachments;
                if (attachment.length > 0)
                {
                    addAttachment(multipart, (String)attachment[0],
                                  (byte[])attachment[1], (String)attachment[2]);
                }
            }
            else if (attachments instanceof List)
            {
                for (final Object item : (List)attachments)
                {
                    attachment = (Object[])item;
                    addAttachment(multipart, (String)attachment[0],
                                  (byte[])attachment[1], (String)attachment[2]);
                }
            }
        }
        return multipart;
    }

    // --------------------------------------------------------------------------

    /**
     * Example of usage:
     * <pre class="prettyprint">
     * palio.modules.Email.sendMessageTLS(
     *     [smtp_host],
     *     '[smtp_username]@gmail.com',
     *     '[smtp_password]',
     *     '"[real name]" &lt;[smtp_username]@gmail.com&gt;',
     *     ['[target1_email]@[target1_domain]', '"[target2_name]" &lt;[target2_email]@[target2_domain]&gt;', ...],
     *     null,
     *     null,
     *     '[subject]',
     *     '[message]',
     *     "UTF-8",
     *     'plain',
     *     null,                       // optional: array of attached files
     *     [smtp_port]
     * );
     * </pre>
     *
     * @param host SMTP server name
     * @param login credentials - user name
     * @param password credentials - user password
     * @param from sender
     * @param to recipients
     * @param cc no comment
     * @param bcc no comment
     * @param subject no comment
     * @param text message body text
     * @param charset eg. iso-8859-2
     * @param textType Mime Media Type (defaults to 'plain')
     * @param attachments
     *      <ul>
     *        <li>
     *          type of data
     *          <ul>
     *            <li>
     *              Array - array contains only first attachment data
     *            </li>
     *            <li>
     *              Array list - list contains all attachments data
     *            </li>
     *          </ul>
     *        </li>
     *      </ul>
     * Data elements are arrays too, with fields containing:
     *      <ol>
     *        <li>attachment name</li>
     *        <li>data</li>
     *        <li>MIME type (data type)</li>
     *      </ol>
     *      Example: attachedFiles << [fileName, fileContents, fileMIMEType];
     * @param port SMTP port (defaults to 587, used only with login)
     * @throws PalioException wrapping any error raised while building or
     * sending the message
     */
    public static void sendMessageTLS(final String host,
                                      final String login,
                                      final String password,
                                      final String from,
                                      final Object[] to,
                                      final Object[] cc,
                                      final Object[] bcc,
                                      final String subject,
                                      final String text,
                                      final String charset,
                                      final String textType,
                                      final Object attachments,
                                      final Long port)
        throws PalioException
    {
        sendMessageTLS(host, login, password, from, null, to,
                       cc, bcc, subject, text, charset, textType,
                       attachments, port);
    }

    public static void sendMessageTLS(final String host,
                                      final String login,
                                      final String password,
                                      final String from,
                                      final Object[] replyTo,
                                      final Object[] to,
                                      final Object[] cc,
                                      final Object[] bcc,
                                      final String subject,
                                      final String text,
                                      final String charset,
                                      final String textType,
                                      final Object attachments,
                                      final Long port)
        throws PalioException
    {
        try
		{
			// settings
			final Properties props = new Properties();

			props.put("mail.smtp.host", host);

			Authenticator auth = null;

			if(login != null){

				auth = new MailAuthenticator(login, password);

			    props.put("mail.smtp.auth", "true");
			    props.put("mail.smtp.user", login);
				props.put("mail.smtp.password", password);

				props.put("mail.smtp.starttls.enable","true");
				props.put("mail.smtp.port", port != null ? port.intValue() : DEFAULT_SMTP_STARTTLS_PORT);
			}

			final javax.mail.Session session =
									javax.mail.Session.getInstance(props, auth);

			// addressesSet
			PalioMimeMessage message = new PalioMimeMessage(session);

			InternetAddress tmpAddr = new InternetAddress(from);
			message.setFrom(new InternetAddress(tmpAddr.getAddress(),
												tmpAddr.getPersonal(), charset));

			InternetAddress[] addresses = new InternetAddress[to.length];
			for(int i=0; i<to.length; ++i){
				tmpAddr = new InternetAddress((String)to[i]);
				addresses[i] =
					new InternetAddress(tmpAddr.getAddress(),
										tmpAddr.getPersonal(), charset);
			}

			message.addRecipients(Message.RecipientType.TO, addresses);

			if(cc != null){
				addresses = new InternetAddress[cc.length];
				for(int i=0; i<cc.length; ++i){
					tmpAddr = new InternetAddress((String)cc[i]);
					addresses[i] =
						new InternetAddress(tmpAddr.getAddress(),
											tmpAddr.getPersonal(), charset);
				}
				message.addRecipients(Message.RecipientType.CC, addresses);
			}

			if(replyTo != null){
				addresses = new InternetAddress[replyTo.length];
				for(int i=0; i<replyTo.length; ++i){
					tmpAddr = new InternetAddress((String)replyTo[i]);
					addresses[i] =
						new InternetAddress(tmpAddr.getAddress(),
											tmpAddr.getPersonal(), charset);
				}
				message.setReplyTo(addresses);
			}

			if(bcc != null){
				addresses = new InternetAddress[bcc.length];
				for(int i=0; i<bcc.length; ++i){
					tmpAddr = new InternetAddress((String)bcc[i]);
					addresses[i] =
						new InternetAddress(tmpAddr.getAddress(),
											tmpAddr.getPersonal(), charset);
				}
				message.addRecipients(Message.RecipientType.BCC, addresses);
			}

			message.setSubject(subject, charset);
			message.setSentDate(new Date());

			// setting object contents to be set multipart ..even w/o attachment
			Multipart multipart = new MimeMultipart();
			final MimeBodyPart messageBodyPart = new MimeBodyPart();
			if(textType == null){
				messageBodyPart.setText(text, charset);
			}
			else{
				messageBodyPart.setText(text, charset, textType);
			}

			multipart.addBodyPart(messageBodyPart);

			// attachmentsSet
			Object[] attachment;
            if (attachments != null)
            {
                if (attachments instanceof Object[])
                {
                    attachment = (Object[])attachments;
					addAttachment(multipart, (String)attachment[0],
								  (byte[])attachment[1], (String)attachment[2]);
                }
                else if (attachments instanceof List)
                {
                    for (final Object item : (List)attachments)
                    {
                        attachment = (Object[])item;
						addAttachment(multipart, (String)attachment[0],
									  (byte[])attachment[1], (String)attachment[2]);
                    }
                }
			}

			message.setContent(multipart);

			Transport.send(message);
		}
		catch (Throwable e)
		{
			throw PalioException.putException(e);
		}
    }

    // --------------------------------------------------------------------------

	private static final int DEFAULT_SMTP_SSL_PORT = 465;

	private static final int DEFAULT_SMTP_STARTTLS_PORT = 587;

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Example of usage:
	 * <pre class="prettyprint">
	 * palio.modules.Email.sendMessagePlainSSL (
     *     [smtp_host],
     *     '[smtp_username]@gmail.com',
     *     '[smtp_password]',
     *     '"[real name]" &lt;[smtp_username]@gmail.com&gt;',
     *     ['[target1_email]@[target1_domain]', '"[target2_name]" &lt;[target2_email]@[target2_domain]&gt;', ...],
     *     null,
     *     null,
     *     '[subject]',
     *     '[message]',
     *     null                        // optional: array of attached files
     * );
	 * </pre>
	 *
	 * @param host SMTP server name
	 * @param login credentials - user name
	 * @param password credentials - user password
	 * @param from sender
	 * @param to recipients
	 * @param cc no comment
	 * @param bcc no comment
	 * @param subject no comment
	 * @param text message body text
	 * @param attachments
     *      <ul>
     *        <li>
     *          type of data
     *          <ul>
     *            <li>
     *              Array - array contains only first attachment data
     *            </li>
     *            <li>
     *              Array list - list contains all attachments data
     *            </li>
     *          </ul>
     *        </li>
     *      </ul>
     * Data elements are arrays too, with fields containing:
     *      <ol>
     *        <li>attachment name</li>
     *        <li>data</li>
     *        <li>MIME type (data type)</li>
     *      </ol>
     *      Example: attachedFiles << [fileName, fileContents, fileMIMEType];
	 * @throws PalioException wrapping any error raised while building or
	 * sending the message
	 */
	public static void sendMessagePlainSSL(final String host,
								    	   final String login,
								    	   final String password,
								    	   final String from,
								    	   final Object[] to,
								    	   final Object[] cc,
								    	   final Object[] bcc,
								    	   final String subject,
								    	   final String text,
								    	   final Object attachments)
		throws PalioException{

		sendMessageSSL(host, login, password, from, to, cc, bcc,
					   subject, text, DEFAULT_CHARSET, "plain",
					   attachments, null);
	}

	/**
	 * Example of usage:
	 * <pre class="prettyprint">
	 * palio.modules.Email.sendMessageHTMLSSL(
     *     [smtp_host],
     *     '[smtp_username]@gmail.com',
     *     '[smtp_password]',
     *     '"[real name]" &lt;[smtp_username]@gmail.com&gt;',
     *     ['[target1_email]@[target1_domain]', '"[target2_name]" &lt;[target2_email]@[target2_domain]&gt;', ...],
     *     null,
     *     null,
     *     '[subject]',
     *     '&lt;html&gt;&lt;body&gt;&lt;p&gt;[message html format code]&lt;/p&gt;&lt;/body&gt;&lt;/html&gt;',
     *     null                        // optional: array of attached files
     * );
	 * </pre>
	 *
	 * @param host SMTP server name
	 * @param login credentials - user name
	 * @param password credentials - user password
	 * @param from sender
	 * @param to recipients
	 * @param cc no comment
	 * @param bcc no comment
	 * @param subject no comment
	 * @param text message body text
	 * @param attachments
     *      <ul>
     *        <li>
     *          type of data
     *          <ul>
     *            <li>
     *              Array - array contains only first attachment data
     *            </li>
     *            <li>
     *              Array list - list contains all attachments data
     *            </li>
     *          </ul>
     *        </li>
     *      </ul>
     * Data elements are arrays too, with fields containing:
     *      <ol>
     *        <li>attachment name</li>
     *        <li>data</li>
     *        <li>MIME type (data type)</li>
     *      </ol>
     *      Example: attachedFiles << [fileName, fileContents, fileMIMEType];
	 * @throws PalioException wrapping any error raised while building or
	 * sending the message
	 */
	public static void sendMessageHTMLSSL(final String host,
								    	  final String login,
								    	  final String password,
								    	  final String from,
								    	  final Object[] to,
								    	  final Object[] cc,
								    	  final Object[] bcc,
								    	  final String subject,
								    	  final String text,
								    	  final Object attachments)
		throws PalioException{

		sendMessageSSL(host, login, password, from, to, cc, bcc,
					   subject, text, DEFAULT_CHARSET, "html",
					   attachments, null);
	}

    /**
     * Example of usage:
     * <pre class="prettyprint">
     * palio.modules.Email.sendMessageSSL(
     *     [smtp_host],
     *     '[smtp_username]@gmail.com',
     *     '[smtp_password]',
     *     '"[real name]" &lt;[smtp_username]@gmail.com&gt;',
     *     ['[target1_email]@[target1_domain]', '"[target2_name]" &lt;[target2_email]@[target2_domain]&gt;', ...],
     *     null,
     *     null,
     *     '[subject]',
     *     '&lt;html&gt;&lt;body&gt;&lt;p&gt;[message html format code]&lt;/p&gt;&lt;/body&gt;&lt;/html&gt;',
     *     "UTF-8",                    // optional: charset
     *     'html',                     // textType
     *     null,                       // optional: array of attached files
     *     [smtp_port]
     * );
     * </pre>
     *
     * @param host SMTP server name
     * @param login credentials - user name
     * @param password credentials - user password
     * @param from sender
     * @param to recipients
     * @param cc no comment
     * @param bcc no comment
     * @param subject no comment
     * @param text message body text
     * @param charset defaults to UTF-8
     * @param textType text subtype, eg. 'plain' or 'html'
     * @param attachments
     *      <ul>
     *        <li>
     *          type of data
     *          <ul>
     *            <li>
     *              Array - array contains only first attachment data
     *            </li>
     *            <li>
     *              Array list - list contains all attachments data
     *            </li>
     *          </ul>
     *        </li>
     *      </ul>
     * Data elements are arrays too, with fields containing:
     *      <ol>
     *        <li>attachment name</li>
     *        <li>data</li>
     *        <li>MIME type (data type)</li>
     *      </ol>
     *      Example: attachedFiles << [fileName, fileContents, fileMIMEType];
     * @param port SMTP port (defaults to 465, used only with login)
     * @throws PalioException wrapping any error raised while building or
     * sending the message
     */
    public static void sendMessageSSL(final String host,
                                      final String login,
                                      final String password,
                                      final String from,
                                      final Object[] to,
                                      final Object[] cc,
                                      final Object[] bcc,
                                      final String subject,
                                      final String text,
                                      String charset,
                                      final String textType,
                                      final Object attachments,
                                      final Long port)
        throws PalioException
    {
        sendMessageSSL(host, login, password, from, null, to,
                       cc, bcc, subject, text, charset, textType,
                       attachments, port);
    }

    public static void sendMessageSSL(final String host,
                                      final String login,
                                      final String password,
                                      final String from,
                                      final Object[] replyTo,
                                      final Object[] to,
                                      final Object[] cc,
                                      final Object[] bcc,
                                      final String subject,
                                      final String text,
                                      String charset,
                                      final String textType,
                                      final Object attachments,
                                      final Long port)
        throws PalioException
    {
        try
        {
            // settings
            final Properties props = new Properties();

        	// Setting up authentication settings
        	props.put("mail.smtp.host", host);
        	props.put("mail.smtp.auth", "true");

        	Authenticator auth = null;
            int portInt;

            if(port != null){
                portInt = port.intValue();
            }
            else{
                portInt = DEFAULT_SMTP_SSL_PORT;
            }

            if(login != null){
        		auth = new MailAuthenticator(login, password);

			    // SSL connection settings
			    props.put("mail.smtp.user", login);
				props.put("mail.smtp.password", password);
				props.put("mail.smtp.socketFactory.port", portInt);
				props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				props.put("mail.smtp.port", portInt);
            }

            final javax.mail.Session session =
                                    javax.mail.Session.getInstance(props, auth);

            if(charset == null){
                charset = DEFAULT_CHARSET;

            }

            // addressesSet
            PalioMimeMessage message = new PalioMimeMessage(session);

            InternetAddress tmpAddr = new InternetAddress(from);
            InternetAddress fromAddr =
                new InternetAddress(tmpAddr.getAddress(),
                                    tmpAddr.getPersonal(), charset);
            message.setFrom(fromAddr);

            InternetAddress[] addresses = new InternetAddress[to.length];
            for (int i=0; i<to.length; ++i)
            {
                tmpAddr = new InternetAddress((String)to[i]);
                addresses[i] =
                    new InternetAddress(tmpAddr.getAddress(),
                                        tmpAddr.getPersonal(), charset);
            }

            message.addRecipients(Message.RecipientType.TO, addresses);

            if (cc != null)
            {
                addresses = new InternetAddress[cc.length];
                for (int i=0; i<cc.length; ++i)
                {
                    tmpAddr = new InternetAddress((String)cc[i]);
                    addresses[i] =
                        new InternetAddress(tmpAddr.getAddress(),
                                            tmpAddr.getPersonal(), charset);
                }
                message.addRecipients(Message.RecipientType.CC, addresses);
            }

            if (replyTo != null)
            {
                addresses = new InternetAddress[replyTo.length];
                for (int i=0; i<replyTo.length; ++i)
                {
                    tmpAddr = new InternetAddress((String)replyTo[i]);
                    addresses[i] =
                        new InternetAddress(tmpAddr.getAddress(),
                                            tmpAddr.getPersonal(), charset);
                }
                message.setReplyTo(addresses);
            }

            if (bcc != null)
            {
                addresses = new InternetAddress[bcc.length];
                for (int i=0; i<bcc.length; ++i)
                {
                    tmpAddr = new InternetAddress((String)bcc[i]);
                    addresses[i] =
                        new InternetAddress(tmpAddr.getAddress(),
                                            tmpAddr.getPersonal(), charset);
                }
                message.addRecipients(Message.RecipientType.BCC, addresses);
            }

            message.setSubject(subject, charset);
            message.setSentDate(new Date());
            message.setText(text, charset, textType);

            Multipart multipart = null;

        	// attachmentsSet (no attachment, if object null)
        	Object[] attachment;
            if(attachments != null && attachments != null){
        		if(attachments instanceof Object[]){
        			attachment = (Object[])attachments;
					if(attachment.length > 0){
						multipart = new MimeMultipart();
					}

					addAttachment(multipart, (String)attachment[0],
								  (byte[])attachment[1], (String)attachment[2]);
	            }
	            else if (attachments instanceof List)
	            {
	                for (final Object item : (List)attachments)
	                {
	                	attachment = (Object[])item;

						if(multipart == null && attachment.length > 0){
							multipart = new MimeMultipart();
						}

						addAttachment(multipart, (String)attachment[0],
									  (byte[])attachment[1], (String)attachment[2]);
	                }
	            }
        	}

			if (multipart != null)
			{
				// the multipart replaces the text content, so the text goes in as first part
				final MimeBodyPart textBodyPart = new MimeBodyPart();
				textBodyPart.setText(text, charset, textType);
				multipart.addBodyPart(textBodyPart, 0);
				message.setContent(multipart);
			}

			Transport.send(message);
        }
        catch (Throwable e)
        {
            throw PalioException.putException(e);
        }
    }

    private static InternetAddress[] getAddresses(final Object[] addresses, final String charset)
        throws AddressException, UnsupportedEncodingException
	{

	    InternetAddress[] addrs = null;
	    if(addresses != null){
            addrs = new InternetAddress[addresses.length];
            for (int i=0; i<addresses.length; ++i)
            {
                InternetAddress tmpAddr = new InternetAddress((String)addresses[i]);
                addrs[i] =
                    new InternetAddress(tmpAddr.getAddress(),
                                        tmpAddr.getPersonal(), charset);
            }
	    }

		return addrs;
	}

    private static void addAttachment(Multipart multipart,
                                      final String attachmentName,
                                      final byte[] attachmentContent,
                                      final String attachmentMimeType)
        throws MessagingException
    {
        MimeBodyPart messageBodyPart = new MimeBodyPart();

        DataSource source = new DataSource()
        {
            @Override
            public InputStream getInputStream()
                throws IOException {
                return new ByteArrayInputStream(attachmentContent);
            }

            @Override
            public OutputStream getOutputStream()
                throws IOException {
                return null;
            }

            @Override
            public String getContentType() {
                return attachmentMimeType;
            }

            @Override
            public String getName() {
                return attachmentName;
            }

        };

        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(attachmentName);

        multipart.addBodyPart(messageBodyPart);
    }
}
