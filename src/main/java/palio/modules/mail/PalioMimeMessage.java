/*
 * A MimeMessage that uses its own Message-ID, naming the server, the instance and the user
 * session. The ID is built once at construction from the current request context. It is written
 * together with an X-Mailer header each time JavaMail updates the headers.
 */
package palio.modules.mail;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import palio.Current;
import palio.Instance;
import palio.PalioServer;
import palio.pelements.PSession;

public class PalioMimeMessage extends MimeMessage
{
	private final String message;
	/**
	 * The context is captured when the message is created; if it is null, only the server name and
	 * timestamp go into the ID.
	 */
	private final Current current = Instance.getCurrent();

	public PalioMimeMessage(Session session)
	{
		super(session);
		Instance instance = null;
		PSession ses = null;
		if(current != null)
		{
			ses = current.getSession();
			if(instance == null)
				instance = current.getInstance();
		}
		// The result has the form
		// <jPALIO-server[-instance][-s:[connector-]sessionId]__yyyyMMdd_HHmmss>.
		StringBuilder mes = new StringBuilder(128);
		mes.append("<jPALIO-").append(PalioServer.serverName);
		if(instance != null)
			mes.append('-').append(instance.getName());
		if(ses != null)
		{
			mes.append("-s:");
			String sessionConnector = ses.getConnectorName();
			if(sessionConnector != null)
				mes.append(sessionConnector).append('-');
			mes.append(ses.getID());
		}
		mes.append("__").append(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
		message = mes.append('>').toString();
	}

	/** Sets the Message-ID header built in the constructor and the X-Mailer header. */
	protected void updateMessageID()
			throws javax.mail.MessagingException
	{
		setHeader("Message-ID", message);
		// A module can set its own X-Mailer through module data; otherwise a default with the
		// server's specification version is used.
		String xMailer = current != null ? (String) current.getModuleData("X-Mailer") : null;
		if(xMailer == null)
			xMailer = "jPALIO (Email module) v" + PalioServer.getSpecificationVersion();
		setHeader("X-Mailer", xMailer);
	}
}
