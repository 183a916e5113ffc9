/*
 * Receives the server's servlet callbacks, serverInit, service, invokeSSI and serverTerm, and
 * keeps the state they share: configuration, servlet and invoker tables, session context, class
 * loader and config path. Constructing it registers the instance as the static singleton that the
 * static getters read. serverInit must run before service or invokeSSI. It sets up Domino, the
 * class loader and the configuration, and creates invokers for startup servlets. Each request maps
 * a path or variable to a servlet name and passes handling to a cached invoker. serverTerm
 * destroys the invokers, stops the session thread, drops every reference and clears the singleton.
 */
package lotus.domino.servlet;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

import lotus.notes.NotesThread;

/**
 * Singleton that manages the state for all the servlets. Calling methods of
 * this class are the callbacks called by the DOMINO server when a dispatching
 * deal comes along. This code has many static members so that we can avoid
 * having to move things around all over the place. By imposing a singleton
 * pattern here, we make that issue moot.
 */

public class ServletManager {

  /*---------------------------------
   *  P U B L I C   M E T H O D S
   *--------------------------------*/
  public ServletManager() {
    // The newest constructed instance replaces any earlier one as the target of the static
    // getters; all state stays null until serverInit.
    c_theManager = this;
    i_config = null;
    i_invokerTable = null;
    i_servletTable = null;
    i_sessionContext = null;
    i_classLoader = null;
    i_configPath = null;
  }

  /***
   * Instantiate and initialize our state.
   * 
   */
  private int initializeConfiguration() {
    // The servlet table must exist before ServletManagerConfig is constructed, because its
    // constructor reads it through getServletTable.
    i_servletTable = new Hashtable();
    i_config = new ServletManagerConfig();
    i_config.initialize();
    i_sessionContext = new DominoSessionContext();
    // The manager and the config share this one table, so destroyServlets reaches every invoker
    // the config creates.
    i_invokerTable = i_config.getInvokerTable();
    return HttpServletResponse.SC_OK;
  }

  /***
   * Get the table of servlets if this configuration.
   */
  public static Hashtable getServletTable() {
    // The static getters dereference c_theManager, which serverTerm sets to null, so they need a
    // live, constructed manager.
    return c_theManager.i_servletTable;
  }

  /**
   * Get the session context.
   */
  public static DominoSessionContext getSessionContext() {
    return c_theManager.i_sessionContext;
  }

  /**
   * Gets the domino servlet home.
   */
  public static String getConfigPath() {
    return c_theManager.i_configPath;
  }

  /**
   * Gets the Class object by name.
   */
  public static Class loadClass(String classname) throws ClassNotFoundException {
    /*
     * Use the servlet class loader only when class loading is enabled;
     * otherwise fall back to static class loading.
     */
    if (Domino.useClassLoader) {
      // i_classLoader is only assigned in serverInit, so this branch needs initialization to have
      // run.
      return c_theManager.i_classLoader.loadClass(classname);
    } else
      return Class.forName(classname);
  }

  /*---------------------------------
   *  U T I L I T Y   M E T H O D S
   *--------------------------------*/
  /**
   * destroy all webapp servlets
   */
  private void destroyServlets() {
    // Each invoker is destroyed before the table reference is dropped. The config keeps its own
    // reference until its term runs.
    if (i_invokerTable != null) {
      Enumeration e = i_invokerTable.elements();
      while (e.hasMoreElements()) {
        ((DominoServletInvoker) e.nextElement()).destroy();
      }
    }
    i_invokerTable = null;
  }

  /*---------------------------------
   *  D O M I N O    C A L L B A C K    M E T H O D S 
   *--------------------------------*/

  public int invokeSSI(int processHandle) {
    try {
      // first get the servlet name
      String servletName = NativeStub.getServerVariable(processHandle, "SERVLET_NAME");
      // A request with no SERVLET_NAME server variable is refused with 500 before any lookup.
      if (servletName == null || servletName.length() == 0) {
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      }

      String servletClassName = Domino.getNameFromAlias(servletName);
      Domino.trace("msg.ssi_invoke", servletName, servletClassName, Domino.SERVLET_MANAGER);

      // Initialize response content-type and other headers
      NativeStub.set(processHandle, "CONTENT_TYPE", "text/html");

      // get the servlet invoker
      DominoServletInvoker invoker = i_config.getServletInvoker(servletClassName, servletName, false);
      // A null invoker is treated as a server error here.
      if (invoker == null) {
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      }

      // run the SSI servlet
      return invoker.invokeSSI(processHandle, servletName);

    } catch (Throwable exp) {
      // Any failure, including errors thrown by the servlet, is traced and reported as 500.
      Domino.trace(exp);
    }
    return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  }

  /**
   * Callback that gets called by DOMINO when the SERVLET filter is loaded.
   */
  public int serverInit(String configPath) {
    try {

      // Any Throwable raised during setup is caught below and turned into a 500 result.
      String fileSep = System.getProperty("file.separator");

      // Must initialize Domino static members.
      Domino.init();

      // Initialize static member variables
      i_configPath = configPath;
      // On platforms that use '\\' as separator, forward slashes in the supplied path are
      // converted before the path is used to load properties.
      if (File.separatorChar == '\\')
        i_configPath = i_configPath.replace('/', '\\');

      // Load config info into our static members.
      Domino.loadServerProperties(i_configPath);

      // Determine the servlet classpath from the server.classpath config value.
      String initialClasspath = Domino.getStringProp("server.classpath",
          getConfigPath() + fileSep + "domino" + fileSep + "servlet");

      // Instantiate our classloader.
      i_classLoader = new ServletClassLoader(initialClasspath);

      // Initialize the servlet configuration.
      int ret = initializeConfiguration();
      // A failed configuration stops initialization before any startup servlet is created.
      if (ret != HttpServletResponse.SC_OK) {
        Domino.logError("err.sm_init_exception");
        return ret;
      }

      // Invoke any startup-specified servlets.
      String startupservlets[] = Domino.getStartupList();
      // Startup servlets get their invokers created eagerly with startupServlet set to true. Later
      // requests under the same name reuse these cached invokers.
      if (startupservlets != null) {
        String servletName;
        for (int i = 0; i < startupservlets.length; ++i) {
          servletName = startupservlets[i];
          String servletClassName = Domino.getNameFromAlias(servletName);
          i_config.getServletInvoker(servletClassName, servletName, true);
        }
      }

      // If the server has indicated that it wants us to serialize BE only
      // classes, then we will
      if (Domino.getBoolProp("server.session.lockBEClasses", false)) {
        Domino.trace("msg.one_config_param",
            "server.session.lockBEClasses", "true", Domino.SERVLET_MANAGER);
        // This thread initialization is paired with stermThread in serverTerm, which reads the
        // same property.
        NotesThread.sinitThread();
      }

      Domino.trace("msg.sm_init", Domino.SERVLET_MANAGER);
      return ret;
    } catch (Throwable exp) {
      // A failed initialization leaves i_config null only if the failure came before
      // initializeConfiguration, and service refuses requests while it is null.
      Domino.logError("err.sm_init_exception");
      Domino.trace(exp);
      return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
  }

  /**
   * Callback called in response to HTTP requests coming in for servlets.
   */
  public int service(int processHandle) {
    // The result starts as 500 and stays that way unless a branch below replaces it.
    int ret = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

    // Fail if called before we are initialized.
    if (i_config == null) {
      Domino.logError("err.sm_not_initialized");
      return ret;
    }

    String pathinfo = "";

    // Try to invoke servlet
    try {
      // Map pathinfo to servlet name
      pathinfo = NativeStub.getServerVariable(
          processHandle, "PATH_INFO");
      // Strip query info (dividing line is likely to be '?'
      int queryInfo = pathinfo.indexOf('?');
      // "/servlet/Foo?x=1" becomes "/servlet/Foo"; a path without '?' is left as it is.
      if (queryInfo >= 0)
        pathinfo = pathinfo.substring(0, queryInfo);
      Domino.trace("msg.servlet_request", pathinfo, pathinfo, Domino.SERVLET_MANAGER);
      String servletName = Domino.mapServletURI(pathinfo);
      // A path with no mapped servlet gets a 404 both on the native response and as the return
      // value.
      if (servletName == null || servletName.length() == 0) {
        String errString = Domino.getMessageText("err.no_servlet_for_url");
        NativeStub.setReturnCode(
            processHandle,
            HttpServletResponse.SC_NOT_FOUND,
            errString);
        return HttpServletResponse.SC_NOT_FOUND;
      }

      String servletClassName = Domino.getNameFromAlias(servletName);
      Domino.trace("msg.servlet_uri_info", pathinfo, servletName, servletClassName, Domino.SERVLET_MANAGER);
      // Initialize response content-type and other headers
      NativeStub.set(processHandle, "CONTENT_TYPE", "text/html");

      // get the servlet, could be null
      DominoServletInvoker invoker = i_config.getServletInvoker(servletClassName, servletName, false);

      // if we got the servlet, call it otherwise try to invoke 404
      if (invoker != null) {
        // The invoker's own return code is passed through, apart from the 0 case handled below.
        ret = invoker.service(processHandle, pathinfo);
      } else {
        String errString = Domino.getMessageText("err.no_servlet_for_url");
        NativeStub.setReturnCode(
            processHandle,
            HttpServletResponse.SC_NOT_FOUND,
            errString);
        ret = HttpServletResponse.SC_NOT_FOUND;
      }

    }

    // Catch all other exceptions.
    catch (java.lang.Throwable ex) {
      // Deliver an internal server error to client and log msg.
      ret = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      NativeStub.log_error(ex.toString());
      try {
        // Setting the error status can itself fail; that exception is ignored so the original
        // error is still traced.
        NativeStub.setReturnCode(
            processHandle,
            ret,
            ex.toString());
      } catch (NativeStubException nativeexp) {
        // oh well, dont bother to catch this.
      }
      Domino.trace("msg.servlet_exec_error", pathinfo, Domino.SERVLET_MANAGER);
      Domino.trace(ex);
    }

    // A result of 0 from the invoker is reported as 200.
    if (ret == 0)
      ret = HttpServletResponse.SC_OK;

    return ret;
  }

  /***
   * Clean up our task, and terminate our thread, if appropriate.
   */
  public int serverTerm() {

    try {
      Domino.trace("msg.sm_terminating", Domino.SERVLET_MANAGER);

      // If the server has indicated that it wants us to serialize BE only
      // classes, then we will stop the corresponding thread here.
      if (Domino.getBoolProp("server.session.lockBEClasses", false)) {
        Domino.trace("msg.one_config_param",
            "server.session.lockBEClasses", "true", Domino.SERVLET_MANAGER);
        NotesThread.stermThread();
      }

      // Servlets are destroyed before the session context and the config are torn down.
      destroyServlets();

      // Terminate the session context thread and, if configured,
      // wait for it to die.
      if (i_sessionContext != null) {
        i_sessionContext.terminate();
        // Waits in one-second joins until the session thread has died; an interrupt ends the wait
        // early.
        if (Domino.waitForSessionThread) {
          while (i_sessionContext.isAlive()) {
            Domino.trace("msg.sm_term_waiting", Domino.SERVLET_MANAGER);
            try {
              i_sessionContext.join(1000);
            } catch (InterruptedException e) {
              break;
            }
          }
        }
      }

      // term the servlet configuration
      if (i_config != null) {
        i_config.term();
      }

      // After this, service refuses every request through its null-config check.
      i_config = null;

      Domino.trace("msg.sm_terminated", Domino.SERVLET_MANAGER);

      i_servletTable = null;
      i_classLoader = null;
      i_sessionContext = null;
      if (Domino.gcOnShutdown)
        System.gc();

      Domino.term();

      // Clearing the singleton makes the static getters unusable until a new manager is
      // constructed.
      c_theManager = null;
    } catch (Throwable exp) {
      Domino.trace(exp);
    }
    // Shutdown reports 200 even when a step above threw.
    return HttpServletResponse.SC_OK;
  }

  /** ---------------------------
   * I N S T A N C E   V A R S
   * ---------------------------*/
  // Singleton
  private static ServletManager c_theManager;
  private static final String SERVLET_CNF = "servlet.cnf";

  // Servlet manager configuration object.
  private ServletManagerConfig i_config;

  // map of servletURI strings to servlet invoker instances
  private Hashtable i_invokerTable;

  // map of registered servlet descriptor objects
  private Hashtable i_servletTable;

  // Session context for this servlet manager.
  private DominoSessionContext i_sessionContext;

  // Classloader for loading servlet classes.
  private ClassLoader i_classLoader;

  // Local directory in which DOMINO servlet is run
  private String i_configPath;

}
