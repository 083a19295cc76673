package palio.modules;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;

/**
 * Access to the last error registered for the current request.
 */
public final class Error extends palio.modules.core.Module {

    private static final String VERSION = "1.0.4";

    static {
        // Registers this class as the "error" module.
        palio.ModuleManager.registerModule("error", Error.class, 2);
    }

    public Error(Instance instance, Properties parameters){
        super(instance, parameters);
    } // end constructor

    /**
     * Module version.
     *
     * @return the module version.
     */
    public String getVersion(){

        return VERSION;

    } // end getVersion

    /**
     * Clears the information about the last error.
     */
    public static void clear(){

        Instance.getCurrent().clearLastException();

    } // end clear

    /**
     * Writes the last error.
     */
    public static void stackTrace(){

        Current current = Instance.getCurrent();
        current.writeLastError();

    } // end stackTrace

    /**
     * Logs the last error with its stack trace.
     */
    public static void logStackTrace(){

        Current current = Instance.getCurrent();
        Throwable ex = current.getLastException();
        if(ex != null){
            // Unwraps reflective wrappers so the log shows the exception thrown by the invoked
            // method.
            if(ex instanceof InvocationTargetException){
                ex = ((InvocationTargetException)ex).getTargetException();
            }

            // A message registered with the error takes precedence over the exception's own
            // message.
            StringBuilder message = current.getLastMessage();
            if(message != null){
                Logger.error(current.getInstance(), message.toString(), ex);
            }
            else{
                Logger.error(current.getInstance(), palio.Messages.getLabel("Error.LastError") + ex.getMessage(), ex);
            }
        }

    } // end logStackTrace

    /**
     * Logs the last error with its stack trace to the log with the given name.
     */
    public static void logStackTrace(String logName){

        Current current = Instance.getCurrent();
        Throwable ex = current.getLastException();
        if(ex != null){
            if(ex instanceof InvocationTargetException){
                ex = ((InvocationTargetException)ex).getTargetException();
            }

            StringBuilder lastMessage = current.getLastMessage();
            String message = lastMessage != null ? lastMessage.toString() : null;
            if(message != null){
                Logger.error(current.getInstance(), logName, message, ex);
            }
            else{
                Logger.error(current.getInstance(), logName, palio.Messages.getLabel("Error.LastError") + ex.getMessage(), ex);
            }
        }

    } // end logStackTrace

    /**
     * Returns the error message.
     */
    public static String getMessage(){

        Throwable ex = Instance.getCurrent().getLastException();
        if(ex != null){
            if(ex instanceof InvocationTargetException){
                ex = ((InvocationTargetException)ex).getTargetException();
            }
            // May be null when the exception carries no message.
            return ex.getMessage();
        }
        return null;

    } // end getMessage

    /**
     * Returns the error code. Only an SQLException (possibly wrapped) yields a code,
     * otherwise null is returned.
     */
    public static Long getCode(){

        Throwable ex = Instance.getCurrent().getLastException();
        if(ex != null){
            // A PalioException is unwrapped before an InvocationTargetException, so a
            // PalioException wrapping a reflective call that failed with an SQLException still
            // yields a code. If the PalioException wraps nothing, ex becomes null and null is
            // returned.
            if(ex instanceof PalioException){
                ex = ((PalioException)ex).getException();
            }
            if(ex instanceof InvocationTargetException){
                ex = ((InvocationTargetException)ex).getTargetException();
            }

            if(ex instanceof SQLException){
                // SQLException.getErrorCode() is an int; it is widened and boxed into a Long.
                return new Long(((SQLException)ex).getErrorCode());
            }
        }
        return null;

    } // end getCode

    /**
     * Returns full type of error as string.
     */
    public static String getFullType(){

        Throwable exception = Instance.getCurrent().getLastException();
        if(exception == null){ return null; }

        // The unwrapping order is the reverse of getCode: the reflective wrapper comes off first,
        // then a PalioException's wrapped cause.
        if(exception instanceof InvocationTargetException){
            exception = ((InvocationTargetException)exception).getTargetException();
        }

        if(exception instanceof PalioException){
            Throwable wrappedException = ((PalioException)exception).getException();
            // A PalioException with no wrapped cause reports its own class name.
            if(wrappedException != null){
                exception = wrappedException;
            }
        }

        return exception.getClass().getName();

    } // end getFullType

    /**
     * Return the error type (exception class name) as string.
     */
    public static String getType(){

        String type = getFullType();
        if(type == null){
            return null;
        }

        int pos = type.lastIndexOf('.');
        // Strips the package, e.g. "java.sql.SQLException" gives "SQLException". A name with no
        // dot, or one whose only dot is at index 0, is returned unchanged.
        return pos > 0 ? type.substring(pos + 1) : type;

    } // end getType

    /**
     * Throws an error with a specified message.
     */
    public static void throwError(String message) throws PalioException{

        throw new PalioException(message);

    } // end throwError

    /**
     * Throws a general Palio error.
     */
    public static void throwError() throws PalioException{

        throw new PalioException();

    } // end throwError

    /**
     * Throws last error.
     */
    public static void throwLastError() throws Throwable{

        Throwable ex = Instance.getCurrent().getLastException();
        // Rethrows the stored object itself. With no last error this returns normally.
        if(ex != null){ throw ex; }

    } // end throwLastError

    /**
     * Returns the last error.
     */
    public static Throwable getLastError(){

        return Instance.getCurrent().getLastException();

    } // end getLastError

    /**
     * Converts Throwable object to String containing stack trace.
     */
    public static String stackTraceToString(Throwable ex){
        if(ex != null){
            StringWriter buffer = new StringWriter();
            // The full trace, including causes, is printed into an in-memory buffer instead of a
            // stream.
            ex.printStackTrace(new PrintWriter(buffer));
            return buffer.toString();
        }
        return null;
    } // end stackTraceToString
}
