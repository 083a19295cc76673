/*
 * Defines a checked exception that carries a numeric code, a message core, an optional extension
 * object and an optional logger name alongside a wrapped cause. The putException helpers wrap any
 * other throwable but return an existing PalioException as it is, so wrapping twice does not nest.
 * The code steers the reporting queries: SILENT turns off printing and parameters, ONLY_MESSAGE
 * turns off parameters, and any non-zero code turns off the stack trace. Message text, stack trace
 * and printing defer to the cause when there is one. createTransportableException rebuilds the
 * cause chain so that SQLException subclasses outside the java packages become plain SQLException
 * copies.
 */
package palio;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

public class PalioException extends Exception {
    static final long serialVersionUID = 6652050254724587414L;
	/**
	 * Of these codes, only SILENT and ONLY_MESSAGE are tested in this class. The default code 0 is
	 * the only value that enables the stack trace.
	 */
	public static final int DEDICATED_RECONNECT = 1;
	public static final int BAD_PASSWORD = 2;
	public static final int BAD_LOGIN = 3;
	public static final int LOCKED = 4;
	public static final int EXPIRED = 5;
	public static final int DELETED = 6;
	public static final int MAX_SESSIONS = 7;
	public static final int STATUS = 8;
	public static final int SQL = 9;
	public static final int NOSTACK = 10;
	public static final int ONLY_MESSAGE = 12;
	public static final int SILENT = 20;
	public static final int RETURN_EXCEPTION = 21;

	protected int code;
	protected String core;
	protected Object extension;
	/**
	 * Starts true and is cleared by setPrinted. canPrint() still reports false under SILENT,
	 * whatever this holds.
	 */
	protected boolean canPrint = true;
	protected String logger;

	public static PalioException putException(Throwable exception) {
		if(exception instanceof PalioException) return (PalioException) exception;
		else return new PalioException(null, exception);
	}
	/**
	 * Changes the flag on an existing instance in place, instead of wrapping it.
	 */
	public static PalioException putException(Throwable exception, boolean canPrint) {
		if(exception instanceof PalioException) {
			((PalioException) exception).canPrint = canPrint;
			return (PalioException) exception;
		} else return new PalioException(null, exception, canPrint);
	}
	public static PalioException putException(Throwable exception, String logger) {
		if(exception instanceof PalioException) {
			((PalioException) exception).setLogger(logger);
			return (PalioException) exception;
		} else return new PalioException(null, exception, logger);
	}
	/**
	 * When given an existing PalioException, the core argument is dropped and that exception's own
	 * message is kept. The overloads below do the same with code, core and logger.
	 */
	public static PalioException putException(String core, Throwable exception) {
		if(exception instanceof PalioException) return (PalioException) exception;
		else return new PalioException(core, exception);
	}
	public static PalioException putException(String core, Throwable exception, String logger) {
		if(exception instanceof PalioException) return (PalioException) exception;
		else return new PalioException(core, exception, logger);
	}
	public static PalioException putException(int code, String core, Throwable exception, String logger) {
		if(exception instanceof PalioException) return (PalioException) exception;
		else return new PalioException(code, core, exception, logger);
	}

	public PalioException() {}
	@Deprecated
	public PalioException(Throwable exception) {
		this(null, exception);
	}
	/**
	 * Passing an Exception binds to this overload rather than the deprecated Throwable one,
	 * because it is more specific. A plain Throwable still reaches the deprecated one.
	 */
	public PalioException(Exception exception) {
		this(null, exception);
	}
	public PalioException(String core) {
		this.core = core;
	}
	public PalioException(String core, Throwable exception) {
		super(exception);
		this.core = core;
	}
	public PalioException(String core, Throwable exception, boolean canPrint) {
		super(exception);
		this.core = core;
		this.canPrint = canPrint;
	}
	public PalioException(String core, Throwable exception, String logger) {
		super(exception);
		this.core = core;
		this.logger = logger;
	}

	public PalioException(String core, Object extension) {
		this.core = core;
		this.extension = extension;
	}

	public PalioException(int code) {
		this.code = code;
	}
	public PalioException(int code, String core) {
		this.code = code;
		this.core = core;
	}
	public PalioException(int code, String core, Object extension) {
		this.code = code;
		this.core = core;
		this.extension = extension;
	}
	public PalioException(int code, Throwable exception) {
		super(exception);
		this.code = code;
		this.core = null;
		this.extension = null;
	}
	public PalioException(int code, String core, Throwable exception) {
		super(exception);
		this.code = code;
		this.core = core;
	}
	public PalioException(int code, String core, Throwable exception, String logger) {
		super(exception);
		this.code = code;
		this.core = core;
		this.logger = logger;
	}

	public final int getCode() {
		return code;
	}
	public boolean canPrint() {
		// SILENT overrides the flag, so setPrinted only matters for other codes.
		return code == SILENT ? false : canPrint;
	}
	public void setPrinted() {
		canPrint = false;
	}
	public boolean enableStackTrace() {
		// Every named constant is non-zero, so any coded exception hides its stack trace.
		return code == 0;
	}
	public boolean printParams() {
		return code != ONLY_MESSAGE && code != SILENT;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public final String getCore() {
		return core;
	}
	public final Object getExtension() {
		return extension;
	}
	public final Throwable getException() {
		return getCause();
	}
	public final String getMessage() {
        // The 20 spare characters cover the separators and the SQL error code, on top of the exact
        // lengths added below.
        int stringCount = 20;
        String extensionString = null;
        String exceptionString = null;
		if(this.core != null) stringCount += core.length();
		if(this.extension != null) {
			extensionString = extension.toString();
			stringCount += extensionString.length();
		}
		Throwable cause = getCause();
		if(cause != null) {
			exceptionString = cause.toString();
			stringCount += exceptionString.length();
		}
		// With core "Query failed", no extension and an SQLException cause with error code 942,
		// the result is "Query failed | 942 : " followed by cause.toString(). With nothing set,
		// the result is an empty string.
		StringBuilder message = new StringBuilder(stringCount);
		if(this.core != null) message.append(core);
		if(this.extension != null) message.append(' ').append(extensionString);
		if(cause != null) {
			message.append(" | ");
			if(cause instanceof SQLException) message.append(((SQLException) cause).getErrorCode()).append(" : ");
			message.append(exceptionString);
		}
		return message.toString();
	}
	public final PalioException setMessage(String core, Object extension) {
		this.core = core;
		this.extension = extension;
		return this;
	}
	/**
	 * Clears the extension as well, so an older extension is not printed after the new core.
	 */
	public final PalioException setMessage(String core) {
		this.core = core;
		this.extension = null;
		return this;
	}
	public final String getLocalizedMessage() {
		return getMessage();
	}
	public final StackTraceElement[] getStackTrace() {
		// With a cause present, the cause's frames are reported in place of where this wrapper was
		// thrown.
		return getCause() != null ? getCause().getStackTrace() : super.getStackTrace();
	}
	public void printStackTrace(PrintStream s) {
		// Locks the stream so that the message line and the cause's trace stay together relative
		// to other writers that lock the same stream.
		synchronized(s) {
			if(getCause() != null) {
				s.println(getMessage());
				getCause().printStackTrace(s);
			} else super.printStackTrace(s);
		}
	}
	public void printStackTrace(PrintWriter s) {
		synchronized(s) {
			if(getCause() != null) {
				s.println(getMessage());
				getCause().printStackTrace(s);
			} else super.printStackTrace(s);
		}
	}
	public void setStackTrace(StackTraceElement[] stackTrace) {
		super.setStackTrace(stackTrace);
	}
	public final String toString() {
		return getMessage();
	}

	public final String getLogger() {
		return logger;
	}

	public final void setLogger(String logger) {
		this.logger = logger;
	}

   /**
    * Recurses down nested PalioExceptions. The current exception is returned unchanged unless some
    * cause below it was replaced. A replacement copies code, core, extension and logger, and takes
    * its stack trace from getStackTrace, which is the old cause's trace.
    */
   static public PalioException createTransportableException(PalioException current) {
      Throwable oldCause = current.getCause();
      if (oldCause == null) {
         return current;
      } else {
         Throwable newCause = oldCause;
         if (oldCause instanceof PalioException) {
            newCause = createTransportableException((PalioException) oldCause);
         } else if (oldCause instanceof SQLException) {
            newCause = createTransportableException((SQLException) oldCause);
         }
         // A reference comparison: a new wrapper is built only when a nested step returned a
         // different object.
         if (newCause != oldCause) {
            // newCause is typed Throwable, so this resolves to the deprecated Throwable
            // constructor.
            PalioException newException = new PalioException(newCause);
            newException.setStackTrace(current.getStackTrace());
            newException.code = current.code;
            newException.core = current.core;
            newException.extension = current.extension;
            newException.logger = current.logger;
            return newException;
         }
         return current;
      }
   }

   static private SQLException createTransportableException(SQLException current) {
      // Walks to the last exception in the getNextException chain; earlier links are dropped.
      while (true) {
         SQLException next = current.getNextException();
         if (next == null) {
            break;
         }
         current = next;
      }
      // A class under the java packages is returned as it is. Take a chain A to B where B is a
      // java.sql.SQLException: B is returned, it differs from A, and the caller wraps B anew.
      if (current.getClass().getName().startsWith("java")) {
         return current;
      }
      // Keeps only the message, SQL state, error code and stack trace, so the result has no cause
      // and no next exception.
      SQLException replaced = new SQLException(current.getMessage(), current.getSQLState(), current.getErrorCode());
      replaced.setStackTrace(current.getStackTrace());
      return replaced;
   }

   public PalioException createTransportableException() {
      return createTransportableException(this);
   }

}
