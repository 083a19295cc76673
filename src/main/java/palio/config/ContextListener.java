package palio.config;

import java.util.logging.Handler;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.w3c.dom.Element;

import palio.GroupThread;
import palio.Logger;
import palio.PalioServer;

import torn.omea.utils.OmeaLogger;

/**
 * The start and stop of the server: the servlet context listener named in web.xml. At
 * start it keeps the servlet context (PalioConfig finds WEB-INF through it), reads config.xml,
 * starts the global listeners and then every instance; at stop it closes them again.
 */
public class ContextListener implements ServletContextListener {
  /** Servlet context of the running web application. */
  public static ServletContext context;

  /**
   * Returns the servlet context of the running web application.
   *
   * @return servlet context, or null before the application started.
   */
  public static ServletContext getServletConext() {
    return context;
  }

  public void contextInitialized(ServletContextEvent event) {
    context = event.getServletContext();
    Logger.setContext(context);
    // A failure is kept for html.info and the logs; the web application stays up so the
    // status page can show it.
    try {
      Element root = PalioConfig.initializeAndStartGlobalListeners();
      if (root != null)
        PalioServer.startAllInstances(root);
    } catch (Throwable e) {
      String error = "Server start failed: " + e;
      context.log(error, e);
      PalioServer.userMessages.addError(error, e);
      Logger.fatal(error, e);
    }
  }

  public void contextDestroyed(ServletContextEvent event) {
    try {
      PalioServer.shutdownAllInstances();
      PalioServer.shutdownGlobalListeners();
    } finally {
      GroupThread.shutdownAll();
      LogManager.shutdown();
      // the designer log file that Logger.startExternalLoggers opened for these two loggers
      for (java.util.logging.Logger logger : new java.util.logging.Logger[] {OmeaLogger.getLogger("torn.omea"), Logger.getDesignerLogger()})
        for (Handler handler : logger.getHandlers()) {
          logger.removeHandler(handler);
          handler.close();
        }
    }
  }
}
