/*
 * Sends one newsletter message to its subscribers over SMTP on a separate thread, recording
 * progress in NL_MESSAGES and in per-subscriber NL_MESSAGE_LOG rows. run marks the message 'A' and
 * builds the recipient list, either by inserting fresh log rows or, on resend, by reopening
 * unfinished ones. It then sends to each recipient, drops its entry from the shared runningThreads
 * map and sets the final status. suspendSending and resumeSending flip a volatile flag that the
 * send loop checks between recipients, waiting on this object's monitor while it is set.
 */
package palio.modules.newsletter;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.Email;
import palio.modules.Palio;

public class
MessageSender
implements Runnable
{
//{{{ V A R I A B L E S
	private final Instance instance;

	private final Long messageId;
	private final String host;
	private final Long smtpPort;
	private final String login;
	private final String password;
	private final String from;
	private final String subject;
	private final String charset;
	private final String contentHTML;
	private final String contentTXT;
	private final SQLConnectable conn;
	/**
	 * Taken once at construction, so every log row inserted by initSubscribers carries the same
	 * creation time.
	 */
	private Date createdDate;
	/**
	 * Counts sends that finished without an exception; run compares it with the recipient count to
	 * choose status 'E' or 'F'.
	 */
	private int sentMessages = 0;
	/**
	 * Holds only the most recent per-recipient failure message, and it is logged only when nothing
	 * was sent.
	 */
	private String errorMessage = null;
	/**
	 * Volatile so that the unsynchronized first check in sendMessage sees changes made on other
	 * threads by suspendSending and resumeSending.
	 */
	private volatile boolean threadSuspended = false;
	private final boolean resend;
	private final Map runningThreads;
	private final String listenerObjectCode;
	
//}}}
	
//{{{ M E S S A G E S E N D E R
	public
	MessageSender
	(
		Instance instance,
		SQLConnectable connector,
		Long messageId,
		String host,
		Long smtpPort,
		String login,
		String password,
		String from,
		String subject,
		String contentHTML,
		String contentTXT,
		String charset,
		boolean resend,
		Map runningThreads,
		String listenerObjectCode
	)
	{
		this.instance		= instance;
		this.conn			= connector;
		this.messageId		= messageId;
		this.host			= host;
		this.smtpPort		= smtpPort;
		this.login			= login;
		this.password		= password;
		this.from			= from;
		this.subject		= subject;
		this.charset		= charset;
		this.contentHTML	= contentHTML;
		this.contentTXT		= contentTXT;
		this.createdDate	= new Date();
		this.resend			= resend;
		this.runningThreads	= runningThreads;
		this.listenerObjectCode		= listenerObjectCode;
	}
//}}}

//{{{ R U N
	public void
	run()
	{
		try
		{
			// Installs the instance as current before any of the database, module or logger calls
			// below.
			Instance.setCurrent( new Current(instance) );

			conn.write( "update NL_MESSAGES set STATUS='A' where ID=?", new Object[]{messageId} );

			LinkedList subscribers;
			if ( !resend )
			{
				Logger.getLogger(instance,"newsletter").info( "sending message "+messageId+"..." );
				subscribers = initSubscribers();
			}
			else
			{
				Logger.getLogger(instance,"newsletter").info( "resending message "+messageId+"..." );
				subscribers = initLeftSubscribers();
			}
			sendMessage( subscribers );

			// The entry is removed before the final status write, so it is gone even if that write
			// throws; the handler below removes it again, which Map.remove tolerates.
			runningThreads.remove( messageId );

			// The status is 'E' only when there were recipients and none succeeded. With 3
			// recipients and 3 failures it is 'E'; with 1 of 3 sent it is 'F'; an empty list also
			// ends as 'F'.
			if ( subscribers.size() > 0 && sentMessages == 0 ) {
				conn.write(
					"update NL_MESSAGES set STATUS='E' where ID=?",
					new Object[]{messageId}
				);
				Logger.getLogger(instance,"newsletter").error( "message "+messageId+": "+errorMessage );
			}
			else {
				conn.write(
					"update NL_MESSAGES set STATUS='F',SENT_DATE=? where ID=?",
					new Object[]{new Date(), messageId}
				);
				Logger.getLogger(instance,"newsletter").info( "message "+messageId+" has been sent" );
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged, the thread leaves runningThreads and the message is marked 'E'.
			runningThreads.remove( messageId );
			Logger.getLogger(instance,"newsletter").error( "Sending message "+messageId, e );
			try
			{
				conn.write( "update NL_MESSAGES set STATUS='E' where ID=?", new Object[]{messageId} );
			}
			catch (Exception e2)
			{
				Logger.getLogger(instance,"newsletter").error( "Setting status of message "+messageId, e2 );
			}
		}
	}
//}}}

//{{{ S E N D M E S S A G E
	private void
	sendMessage( LinkedList subscribers )
	throws PalioException, UnsupportedEncodingException
	{
		Palio palio = (Palio)instance.getModule( "palio" );
		Email email = (Email)instance.getModule( "email" );

		Iterator i = subscribers.iterator();
		while ( i.hasNext() )
		{
			// Each row is [subscriber ID, email address, content format]; on resend the log row ID
			// is appended as a fourth element.
			Object[] subscriber = (Object[])i.next();
			try
			{
				// Pausing takes effect only between recipients. The flag is rechecked in a loop
				// inside the monitor so that an early wakeup waits again, and an interrupt ends
				// the wait and sending continues.
				if ( threadSuspended ) {
					synchronized (this) {
						while (threadSuspended) {
							wait();
						}
					}
				}
			}
			catch ( InterruptedException e )
			{
			}

			String subscriberContentHTML	= contentHTML;
			String subscriberContentTXT		= contentTXT;
			// With a non-blank listener code the listener runs twice per recipient, once with "H"
			// and once with "T", regardless of the recipient's format. Its string result replaces
			// that body.
			if ( listenerObjectCode != null && listenerObjectCode.trim().length() > 0 ) {
				subscriberContentHTML = (String)palio.object(
					listenerObjectCode,
					new Object[] {
						messageId,
						subscriber[0],
						"H",
						contentHTML
					}
				);
				subscriberContentTXT = (String)palio.object(
					listenerObjectCode,
					new Object[] {
						messageId,
						subscriber[0],
						"T",
						contentTXT
					}
				);
			}

			try
			{
				// Format "H" gets the HTML body with subtype html; any other value, null included,
				// gets the plain text body.
				if ( "H".equals(subscriber[2]) ) {
					Email.sendMessage(
						host,
						login,
						password,
						from,
						new Object[] { subscriber[1] },
						null,
						null,
						subject,
						subscriberContentHTML,
						charset,
						"html",
						null,
						smtpPort
					);
				}
				else {
					Email.sendMessage(
						host,
						login,
						password,
						from,
						new Object[] { subscriber[1] },
						null,
						null,
						subject,
						subscriberContentTXT,
						charset,
						"plain",
						null,
						smtpPort
					);
				}
				conn.write(
					"update NL_MESSAGE_LOG set STATUS='F',SENT_DATE=? where SUBSCRIBER_ID=? and MESSAGE_ID=?",
					new Object[]{new Date(), subscriber[0], messageId}
				);
				sentMessages++;
			}
			catch (Exception e)
			{
				// A failure for one recipient is stored on its log row and the loop moves on. An
				// exception from this log write leaves sendMessage and reaches run's handler,
				// which marks the whole message 'E'.
				errorMessage = e.getMessage();
				conn.write(
					"update NL_MESSAGE_LOG set STATUS='E',MESSAGE=? where SUBSCRIBER_ID=? and MESSAGE_ID=?",
					new Object[]{errorMessage, subscriber[0], messageId}
				);
			}
		}
	}
//}}}

//{{{ I N I T S U B S C R I B E R S
	private LinkedList
	initSubscribers()
	throws PalioException
	{
		LinkedList subscribers = new LinkedList();

		// All log rows are inserted in one transaction, so a PalioException rolls back every row
		// inserted so far and no list is returned.
		conn.transactionStart();
		try
		{
			// Distinct keeps a subscriber who is in several of the message's groups to one row,
			// one log entry and one email. Only active subscribers in active groups are chosen.
			String sql =	"select distinct S.ID,S.EMAIL_ADDRESS,S.CONTENT_FORMAT" +
							" from NL_SUBSCRIBERS S,NL_SUBSCRIBER_GROUPS SG,NL_GROUPS G,NL_MESSAGE_GROUPS MG" +
							" where S.ID=SG.SUBSCRIBER_ID and SG.GROUP_ID=G.ID and G.ID=MG.GROUP_ID" +
							" and S.STATUS='A' and G.STATUS='A' and MG.MESSAGE_ID=?";
			Iterator i = conn.read(sql,new Object[]{messageId}).iterator();
			while ( i.hasNext() )
			{
				Object[] subscriber = (Object[])i.next();
				// for this database type the log ID is not taken from a sequence
				if ( conn.getType() == 4 ) {
					sql =	"insert into NL_MESSAGE_LOG (SUBSCRIBER_ID,MESSAGE_ID,STATUS,CREATED_DATE)" +
							"values(?,?,'A',?)";
					conn.write(sql, new Object[]{subscriber[0], messageId, createdDate});
				}
				else {
					sql =	"insert into NL_MESSAGE_LOG (ID,SUBSCRIBER_ID,MESSAGE_ID,STATUS,CREATED_DATE)" +
							"values(?,?,?,'A',?)";
					conn.write(
						sql,
						new Object[] {
							conn.getSequence("NL_MESSAGE_LOG_S"),
							subscriber[0],
							messageId,
							createdDate
						}
					);
				}
				subscribers.add( subscriber );
			}
			conn.commit();
		}
		catch (PalioException ex)
		{
			conn.rollback();
			throw ex;
		}
		finally
		{
			conn.transactionStop();
		}
		return	subscribers;
	}
//}}}

//{{{ I N I T L E F T S U B S C R I B E R S
	public LinkedList
	initLeftSubscribers()
	throws PalioException
	{
		LinkedList subscribers = new LinkedList();

		conn.transactionStart();
		try
		{
			// Picks every log row of this message whose status is not 'F', so rows left 'A' or 'E'
			// by an earlier run are retried; subscriber status is not filtered here.
			String sql =	"select distinct S.ID,S.EMAIL_ADDRESS,S.CONTENT_FORMAT,ML.ID" +
							" from NL_SUBSCRIBERS S,NL_MESSAGE_LOG ML" +
							" where S.ID=ML.SUBSCRIBER_ID" +
							" and ML.STATUS<>'F' and ML.MESSAGE_ID=?";
			Iterator i = conn.read(sql,new Object[]{messageId}).iterator();
			while ( i.hasNext() )
			{
				Object[] subscriber = (Object[])i.next();
				// Resets each reopened log row to 'A' by its log ID, the fourth column, inside the
				// same transaction.
				conn.write("update NL_MESSAGE_LOG set STATUS = 'A' where ID=?",new Object[]{subscriber[3]});
				subscribers.add( subscriber );
			}
			conn.commit();
		}
		catch (PalioException ex)
		{
			conn.rollback();
			throw ex;
		}
		finally
		{
			conn.transactionStop();
		}
		return	subscribers;
	}
//}}}

//{{{ S U S P E N D S E N D I N G
	public synchronized void
	suspendSending()
	throws PalioException
	{
		Logger.getLogger(instance,"newsletter").info( "suspending "+messageId );
		conn.write( "update NL_MESSAGES set STATUS='S' where ID=?", new Object[]{messageId} );
		// The flag is set only after the status write, so if that write throws the loop keeps
		// sending.
		threadSuspended = true;
	}
//}}}

//{{{ R E S U M E S E N D I N G
	public synchronized void
	resumeSending()
	throws PalioException
	{
		Logger.getLogger(instance,"newsletter").info( "resuming "+messageId );
		conn.write( "update NL_MESSAGES set STATUS='A' where ID=?", new Object[]{messageId} );
		threadSuspended = false;
		// notifyAll wakes the loop waiting in sendMessage; calling it needs this object's monitor,
		// which the synchronized method holds.
		notifyAll();
	}
//}}}
}
