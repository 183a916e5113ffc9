/*
 * Wraps one servlet and tracks its life in an int state field, answering HTTP requests on its
 * behalf. load builds the instance either by deserializing a ".ser" file or by loading a class
 * through ServletManager.loadClass. It then registers the instance in ServletManager's servlet
 * table under the alias and calls init with the config. service and invokeSSI both run through
 * executeServlet, which loads lazily if the invoker is still UNINITIALIZED. executeServlet then
 * services the request over a fresh NativeStubContext, or, when not READY, hands the stored HTTP
 * code and reason to NativeStub. destroy shuts down only a READY servlet, then clears every field
 * and leaves the state DEAD.
 */
package lotus.domino.servlet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpSession;

/**
 * Implements invocation of a servlet. Loads the servlet on the first invocation if it was not loaded at startup.
 */
public class DominoServletInvoker {

    /**
     * Normal path is UNINITIALIZED, then LOADING, then READY or ERROR; destroy passes through
     * WAITING_TO_DIE while the servlet's destroy runs and ends at DEAD. Once ERROR is set nothing
     * reloads, because executeServlet only calls load from UNINITIALIZED.
     */
    public static final int UNINITIALIZED = 0;
    public static final int LOADING = 1;
    public static final int READY = 2;
    public static final int WAITING_TO_DIE = 3;
    public static final int DEAD = 4;
    public static final int ERROR = 5;

    /**
     * A null config blocks both the startup load in the constructor and the lazy load in
     * executeServlet, so such an invoker never leaves UNINITIALIZED.
     */
    private DominoServletConfig i_config;
    protected String i_aliasName;
    private String i_classname;
    private Servlet i_servlet;
    private int i_state = UNINITIALIZED;
    /**
     * Text handed to the native layer with the error code; when it is still null at report time it
     * is filled with the internal error message and then kept.
     */
    private String i_errorReason = null;

    /**
     * Starts at 200, and load sets it to 404 for a missing file or class and 500 for every other
     * failure; it is reported whenever the servlet cannot be serviced.
     */
    private int i_httpReturnCode;

    public DominoServletInvoker(String classname,
            DominoServletConfig config,
            String aliasName,
            boolean loadAtStartup) {
        i_classname = classname;
        i_config = config;
        i_aliasName = aliasName;
        i_httpReturnCode = HttpURLConnection.HTTP_OK;
        // A GO_LOAD_AT_STARTUP init parameter, when present, overrides the loadAtStartup argument:
        // only "YES" in any case loads, so a value of "no" suppresses loading even when
        // loadAtStartup is true.
        if (i_config != null) {
            String config_value = i_config.getInitParameter("GO_LOAD_AT_STARTUP");
            if (config_value != null) {
                if (config_value.toUpperCase().equals("YES")) {
                    load();
                }
            } else if (loadAtStartup) {
                load();
            }
        }
    }

    /**
     * Do initilization on a servlet.
     */
    public void load() {
        try {
            /*
             * Create an instance of the Servlet
             */
            i_state = LOADING;
            Domino.trace("msg.loading.class", i_classname, Domino.SERVLET_MANAGER); //$NON-NLS-1$
            Object obj = null;
            // The text from the last dot onward picks the loader. "dir/MyServlet.ser" is
            // deserialized from that path; "MyServlet.class" is cut to "MyServlet" and loaded as a
            // class. "pkg.MyServlet" yields ".MyServlet", which matches neither, so it too is
            // loaded as a class name.
            int lastDot = i_classname.lastIndexOf("."); //$NON-NLS-1$
            if (lastDot != -1) {
                String ext = i_classname.substring(lastDot);
                if (ext.toUpperCase().equals(".SER")) { //$NON-NLS-1$
                    // The whole configured name is used as a file path; a missing file raises
                    // FileNotFoundException, which is reported as 404 below.
                    FileInputStream is = new FileInputStream(i_classname);
                    try {
                        ObjectInputStream ois = new ObjectInputStream(is);
                        obj = ois.readObject();
                    } finally {
                        // Closing in finally releases the file even when readObject throws, so a
                        // corrupt file does not leak a handle.
                        is.close();
                    }
                } else if (ext.toUpperCase().equals(".CLASS")) { //$NON-NLS-1$
                    // The field itself is shortened, so later log messages and toString show the
                    // name without ".class".
                    i_classname = i_classname.substring(0, lastDot);
                    Class servletClass = ServletManager.loadClass(i_classname);
                    obj = servletClass.newInstance();
                } else {
                    Class servletClass = ServletManager.loadClass(i_classname);
                    obj = servletClass.newInstance();
                }
            } else {
                Class servletClass = ServletManager.loadClass(i_classname);
                obj = servletClass.newInstance();
            }

            // An object that is not a Servlet leads to a ClassCastException that only the final
            // Throwable handler catches, giving ERROR with 500.
            if (obj instanceof Servlet) {
                i_servlet = (Servlet) obj;
                /*
                 * Call init on the servlet
                 */
                ServletManager.getServletTable().put(i_aliasName, i_servlet);
                // The instance is already in the servlet table here, so if init throws, the table
                // keeps the entry while the state becomes ERROR.
                i_servlet.init(i_config);
                // READY is set only after init returns normally; this is the single point where
                // the servlet becomes serviceable.
                i_state = READY;
                Domino.trace("msg.loaded_servlet", i_aliasName, Domino.SERVLET_MANAGER); //$NON-NLS-1$
                if (Domino.isTracing(Domino.SERVLET_MANAGER)) {
                    Domino.trace("msg.string_literal", this, Domino.SERVLET_MANAGER);
                }
            } else {
                throw new ClassCastException(
                        "Cannot convert Class " + i_classname + " to java.lang.Servlet"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (FileNotFoundException e) {
            // Every handler sets ERROR, an HTTP code and a reason, then logs and traces.
            // FileNotFoundException, OptionalDataException and StreamCorruptedException are
            // IOException subclasses, so they must stay ahead of the IOException handler to keep
            // their own codes and messages.
            i_state = ERROR;
            i_httpReturnCode = HttpURLConnection.HTTP_NOT_FOUND;
            i_errorReason = Domino.getMessageText("err.file_not_found", i_classname); //$NON-NLS-1$
            Domino.logError("err.loading_servlet_classname", i_aliasName, i_classname); //$NON-NLS-1$
            Domino.logError("err.file_not_found", i_classname); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$ {0}
            Domino.trace(e);
        } catch (IllegalArgumentException e) {
            i_state = ERROR;
            i_httpReturnCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            i_errorReason = Domino.getMessageText("err.loading_servlet_classname", //$NON-NLS-1$
                    i_aliasName,
                    i_classname);
            Domino.logError("err.loading_servlet_classname", i_aliasName, i_classname); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$
            Domino.trace(e);
        } catch (ClassNotFoundException e) {
            i_state = ERROR;
            // A class that cannot be found is reported to clients as 404, matching the
            // missing-file case, rather than 500.
            i_httpReturnCode = HttpURLConnection.HTTP_NOT_FOUND;
            i_errorReason = Domino.getMessageText("err.class_not_found", i_classname); //$NON-NLS-1$
            Domino.logError("err.loading_servlet", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.class_not_found", i_classname); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$
            Domino.trace(e);
        } catch (IllegalAccessException e) {
            i_state = ERROR;
            i_httpReturnCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            i_errorReason = Domino.getMessageText("err.cant_create_instance", //$NON-NLS-1$
                    i_classname);
            Domino.logError("err.loading_servlet", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.cant_create_instance", i_classname); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$
            Domino.trace(e);
        } catch (InstantiationException e) {
            i_state = ERROR;
            i_httpReturnCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            i_errorReason = Domino.getMessageText("err.cant_create_instance", //$NON-NLS-1$
                    i_classname);
            Domino.logError("err.loading_servlet", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.cant_create_instance", i_classname); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$
            Domino.trace(e);
        } catch (OptionalDataException e) {
            i_state = ERROR;
            i_httpReturnCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            i_errorReason = Domino.getMessageText("err.cant_create_instance", //$NON-NLS-1$
                    i_classname);
            Domino.logError("err.loading_servlet", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.cant_create_instance", i_classname); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$
            Domino.trace(e);
        } catch (StreamCorruptedException e) {
            i_state = ERROR;
            i_httpReturnCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            i_errorReason = Domino.getMessageText("err.bad_serialization_file"); //$NON-NLS-1$
            Domino.logError("err.loading_servlet", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.bad_serialization_file"); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$
            Domino.trace(e);
        } catch (IOException e) {
            i_state = ERROR;
            i_httpReturnCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            i_errorReason = Domino.getMessageText("err.io_error_loading_class", i_classname); //$NON-NLS-1$
            Domino.logError("err.loading_servlet", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.io_error_loading_class", i_classname); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$
            Domino.trace(e);
        } catch (ServletException e) {
            i_state = ERROR;
            i_httpReturnCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            i_errorReason = Domino.getMessageText("err.loading_servlet", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.loading_servlet", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$
            Domino.trace(e);
        } catch (Throwable e) {
            // Catches everything not handled above, including the ClassCastException for
            // non-servlets, runtime exceptions thrown by init and linkage errors, so load itself
            // never throws.
            i_state = ERROR;
            i_httpReturnCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            i_errorReason = Domino.getMessageText("err.loading_servlet", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.servlet_init_error", i_aliasName); //$NON-NLS-1$
            Domino.logError("err.string_literal", this); //$NON-NLS-1$
            Domino.trace(e);
        }
    }

    /**
     * Do cleanup on the servlet.
     */
    public void destroy() {
        // Only a READY servlet gets destroy called on it and its config; from ERROR or
        // UNINITIALIZED the fields are simply cleared.
        if (i_state == READY) {
            i_state = WAITING_TO_DIE;
            i_servlet.destroy();
            i_config.destroy();
        }
        // After this, executeServlet takes its not-ready branch and reports the last stored code
        // with the internal error text; getName returns null.
        i_state = DEAD;
        i_config = null;
        i_servlet = null;
        i_classname = null;
        i_aliasName = null;
        i_errorReason = null;
    }

    /**
     * Called to handle a server-side include request.
     */
    public int invokeSSI(int operation, String path) throws ServletException, IOException {
        // Differs from service only when the state is ERROR: here a failure to set the native
        // return code is raised as ServletException, where executeServlet would instead return
        // 500.
        try {
            if (i_state == ERROR) {
                if (i_errorReason == null) {
                    i_errorReason = Domino.getMessageText("err.internal_error"); //$NON-NLS-1$
                }
                NativeStub.setReturnCode(operation, i_httpReturnCode, i_errorReason);
                return i_httpReturnCode;
            }
            return executeServlet(operation, path, true);
        } catch (NativeStubException e) {
            Domino.trace(e);
            throw new ServletException("Set return code for SSI failed");
        }
    }

    /**
     * Called to handle servlet requests
     */
    public int service(int operation, String path) throws ServletException, IOException {
        // Load failures reach the caller as a returned status such as 404 or 500, not as an
        // exception.
        return executeServlet(operation, path, false);
    }

    /**
     * Actually invoke the servlet
     */
    private int executeServlet(int operation, String path, boolean includeRequest)
            throws ServletException, IOException {
        // Fast path for a failed load: the stored code and reason go to the native layer for this
        // operation, and a failure there yields 500.
        if (i_state == ERROR) {
            try {
                if (i_errorReason == null) {
                    i_errorReason = Domino.getMessageText("err.internal_error"); //$NON-NLS-1$
                }
                NativeStub.setReturnCode(operation, i_httpReturnCode, i_errorReason);
                return i_httpReturnCode;
            } catch (NativeStubException e) {
                Domino.trace(e);
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        }

        /*
         * If there's no servlet to call then try loading the servlet. (Handle the case where a servlet never was
         * initialized but should have been.
         */
        synchronized (this) {
            // The lock on this stops two first requests from both loading; a second thread waits
            // and then sees READY or ERROR. The state checks before and after the block are made
            // without the lock.
            if ((i_state == UNINITIALIZED) && (i_config != null)) {
                // Load the servlet in question
                load();
            }
        }

        // Any state other than READY, whether UNINITIALIZED with a null config, LOADING,
        // WAITING_TO_DIE or DEAD, falls to the report branch below.
        if (i_state == READY) {
            // Request and response share this one native context, and its return code is what the
            // method finally returns.
            NativeStubContext api = new NativeStubContext(operation);
            DominoHttpServletRequest req = null;
            DominoHttpServletResponse resp = null;

            // Because i_servlet is declared as Servlet, this test fails only when the field is
            // null; the invoker is then switched to ERROR.
            if (i_servlet instanceof Servlet) {
                req = new DominoHttpServletRequest(api);
                resp = new DominoHttpServletResponse(api);
                req.setResponse(resp);
                resp.setRequest(req);
                // The servlet path is derived from the raw request path by Domino.calcServletPath.
                req.setServletPath(Domino.calcServletPath(path));
                /*
                 * We have a servlet instance, up serviceable.
                 */
                try {
                    /*
                     * If the servlet implements SingleThreadModel, then acquire the instance lock, otherwise just
                     * service the request.
                     */
                    if (i_servlet instanceof SingleThreadModel) {
                        // Locking on the instance lets a SingleThreadModel servlet handle one
                        // request at a time; other servlets are called concurrently with no lock.
                        synchronized (i_servlet) {
                            i_servlet.service(req, resp);
                        }
                    } else {
                        i_servlet.service(req, resp);
                    }

                    // update last access time
                    HttpSession s = req.getSession(false);
                    // getSession(false) never creates a session, so only an existing one has its
                    // access time refreshed and its isNew flag cleared; it must be a DominoSession
                    // for the cast to hold.
                    if (s != null) {
                        ((DominoSession) s).updateLastAccessTime();
                    }
                } catch (Throwable t) {
                    // Any Throwable from the servlet, Errors included, is traced and turned into
                    // 500 on this request's context; the request and response are still closed
                    // below. The reason stored here stays in the field for later reports.
                    Domino.trace("msg.except_executing_servlet", i_aliasName, Domino.SERVLET_MANAGER);
                    Domino.trace(t);
                    try {
                        if (i_errorReason == null) {
                            i_errorReason = Domino.getMessageText("err.internal_error"); //$NON-NLS-1$
                        }
                        api.setReturnCode(HttpURLConnection.HTTP_INTERNAL_ERROR, i_errorReason);
                    } catch (NativeStubException nse) {
                        Domino.trace(nse);
                    }
                }

                // Close off the Http request and response objects so they won't try to write again if the servlet
                // attempts to use them.
                req.close();
                // Closing after service makes later writes through these objects fail if the
                // servlet kept references to them.
                resp.close();

                // This is either the status the servlet set on the context or the 500 set by the
                // catch above.
                return api.getReturnCode();
            } else {
                // Reached only when i_servlet is null in READY state; switching to ERROR makes
                // every later request take the fast path at the top.
                Domino.logError("err.invalid_servlet", i_aliasName);
                i_state = ERROR;
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        } else {
            // The stored code here is still 200 unless a load failed, so an invoker that never
            // loaded answers with 200 and the internal error text.
            try {
                if (i_errorReason == null) {
                    i_errorReason = Domino.getMessageText("err.internal_error"); //$NON-NLS-1$
                }
                NativeStub.setReturnCode(operation, i_httpReturnCode, i_errorReason);
                return i_httpReturnCode;
            } catch (NativeStubException e) {
                Domino.trace(e);
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        }
    }

    public String getName() {
        return i_aliasName;
    }

    public Servlet getServlet() {
        return i_servlet;
    }

    /**
     * Gives the bracketed label used in toString; any value outside the six constants shows as
     * "<Unknown>".
     */
    private String stateToString(int state) {
        String ret;
        switch (state) {
        case UNINITIALIZED:
            ret = "<Unitialized>";
            break;
        case LOADING:
            ret = "<Loading>";
            break;
        case READY:
            ret = "<Ready>";
            break;
        case WAITING_TO_DIE:
            ret = "<Waiting-To-Die>";
            break;
        case DEAD:
            ret = "<Dead>";
            break;
        case ERROR:
            ret = "<Error>";
            break;
        default:
            ret = "<Unknown>";
            break;
        }
        return ret;
    }

    /**
     * Builds the multi-line dump that load writes to trace and to the error log, from localized
     * message texts.
     */
    public String toString() {
        StringBuffer s = new StringBuffer(200);
        s.append(Domino.getMessageText("msg.servlet_dump_start")); //$NON-NLS-1$
        s.append(Domino.getMessageText("msg.servlet_name", i_aliasName)); //$NON-NLS-1$
        s.append(Domino.getMessageText("msg.servlet_class", i_classname));
        s.append(Domino.getMessageText("msg.servlet_state", stateToString(i_state))); //$NON-NLS-1$
        if (i_config != null) {
            // Get the config params
            Enumeration e = i_config.getInitParameterNames();
            // A null or empty enumeration both give the no-parameters message; otherwise each name
            // is looked up again for its value.
            if (e == null || !e.hasMoreElements()) {
                s.append(Domino.getMessageText("msg.no_config_params")); //$NON-NLS-1$
            } else {
                s.append(Domino.getMessageText("msg.config_params")); //$NON-NLS-1$
                for (; e.hasMoreElements();) {
                    String name = e.nextElement().toString();
                    String value = i_config.getInitParameter(name);
                    s.append(Domino.getMessageText("msg.one_config_param", name, value)); //$NON-NLS-1$
                }
                s.append("\n"); //$NON-NLS-1$
            }
        } else {
            s.append(Domino.getMessageText("msg.no_config_obj")); //$NON-NLS-1$
        }
        if (i_servlet != null) {
            // Appends the servlet instance itself, rendered through the message text, when one is
            // held.
            s.append(Domino.getMessageText("msg.config_info_for", i_servlet)); //$NON-NLS-1$
        }
        return s.toString();
    }
}
