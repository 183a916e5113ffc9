/*
 * Holds the per-server servlet configuration: the servlet context, the registered servlet table
 * taken from ServletManager, and a cache of invokers created on demand. getServletInvoker returns
 * a cached invoker or builds one with a config wrapping the shared context and the name's init
 * parameters. ServletManager shares the invoker table and calls term to drop these references at
 * shutdown.
 */
package lotus.domino.servlet;

import java.util.Hashtable;

import javax.servlet.ServletContext;

/**
 * Helper class for servlet manager.
 */
public
class ServletManagerConfig
{
  /***
   * Default constructor.
   */
  public ServletManagerConfig()
  {
    // This works only because ServletManager creates its servlet table before constructing this
    // object.
    i_servletTable = ServletManager.getServletTable();
    i_invokerTable = new Hashtable();
    i_context = null;
  }
  
  /***
   * Helper method to remove references to servlets we create.
   */
  protected 
  void term()
  {
    // Null references to instance fields in this object.
    i_servletTable = null;
    // Only this object's references are cleared; the manager's own references to the same tables
    // are unaffected.
    i_invokerTable = null;
    i_context = null;
  }
  
  /***
   * Initialize the servlet context.
   */
  public void 
  initialize()
  {
    try
    {
      // The context wraps the servlet table and the native attribute table. If building it fails,
      // the error is traced and i_context stays null, so later invokers get a config with a null
      // context.
      i_context = new DominoServletContext(i_servletTable, 
                                           NativeStub.getAttributeTable());
    }
    catch (java.lang.Throwable uex)
    {
      Domino.trace(uex);
    }
  }
  /***
   * Returns the invoker for the given servlet URI, creating it if needed.
   */
  public synchronized 
  DominoServletInvoker 
  getServletInvoker(String servletClassName, String servletURI, boolean startupServlet)
  {
    DominoServletInvoker invoker  = null;
    
    // ok look around for the given servletURI
    invoker = (DominoServletInvoker) i_invokerTable.get(servletURI);
    
    // The method is synchronized, so two concurrent requests for the same key share one invoker
    // instead of creating two.
    if(invoker == null){
      Domino.trace("msg.create_invoker", servletURI, Domino.SERVLET_MANAGER);
      // invoker is not there, lets add it to the list.
      invoker = addNewServletInvoker(servletClassName, servletURI,
                                     Domino.getInitParameters(servletURI),
                                     startupServlet);
    }
    
    return invoker;
  }
  
  /***
   * Add a new servlet to the servlet manager.
   */
  public DominoServletInvoker addNewServletInvoker(String servletClassName, String servletURI, 
                                           Hashtable initParams, boolean startupServlet)
  {
    DominoServletConfig config = new DominoServletConfig(i_context,initParams,servletURI); 
    DominoServletInvoker invoker = new DominoServletInvoker(servletClassName, config, servletURI, startupServlet);
    // Store by URI, not name.
    i_invokerTable.put(servletURI, invoker);
    // The new invoker is returned as well as cached, so callers need no second lookup.
    return invoker;
  }
  
  /***
   * Get the table of invoker objects.
   */
  public Hashtable getInvokerTable()
  {
    // This is the live table, not a copy, and the manager uses it to destroy invokers at shutdown.
    return i_invokerTable;
  }
  
  /***
   * Get the table of descriptor objects. This allows DOMINO
   * servlets to have access to all the registered servlet
   * descriptors.
   */
  public Hashtable getServletTable() {
    return i_servletTable;
  }

  /**********************************
  *       INSTANCE FIELDS          *
  **********************************/
  private Hashtable i_servletTable;  // table of registered servlets
  private Hashtable i_invokerTable;  // DominoServletInvoker objects by servlet URI
  private ServletContext i_context;  // servlet context for this configuration
  
}
