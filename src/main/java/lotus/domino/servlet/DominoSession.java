/*
 * HTTP session that keeps named values in a Hashtable guarded by the session's own monitor and
 * notifies HttpSessionBindingListener values as they are bound and unbound. Times are in
 * milliseconds; isNew stays true until updateLastAccessTime runs after a serviced request. The
 * inactivity limit comes from DominoSessionContext, in milliseconds converted to seconds, and
 * setMaxInactiveInterval has no effect. invalidate unregisters the session from the context first
 * and then marks it invalid, after which the value methods throw IllegalStateException. The
 * context is transient, so a deserialized session has none until setContext is called.
 */
package lotus.domino.servlet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class DominoSession implements HttpSession,
        Serializable {
    /**
     * Initial capacity of the value table only; it still grows as values are added.
     */
    private static final int STATE_HTABSIZE = 17;

    private String i_id;
    private long i_creationTime;
    private long i_lastAccessTime;
    private boolean i_isNew;
    private boolean i_isInvalid;
    private Hashtable i_sessionState;
    /**
     * Not serialized, so it is null after deserialization until setContext supplies it.
     */
    private transient HttpSessionContext i_context;

    public DominoSession(HttpSessionContext context, String id) {
        i_id = id;
        i_context = context;
        i_sessionState = new Hashtable(STATE_HTABSIZE);
        i_creationTime = new Date().getTime();
        i_lastAccessTime = i_creationTime;
        i_isNew = true;
        i_isInvalid = false;
    }

    protected void setContext(HttpSessionContext context) {
        i_context = context;
    }

    public synchronized long getCreationTime() {
        return i_creationTime;
    }

    public synchronized String getId() {
        return i_id;
    }

    public synchronized long getLastAccessedTime() {
        return i_lastAccessTime;
    }

    /**
     * Get the max time in seconds between requests from the same user.
     * 
     * @see HttpSession#getMaxInactiveInterval()
     */
    public synchronized int getMaxInactiveInterval() {
        checkValid();
        // The context holds milliseconds, so 1800000 gives 1800 seconds; integer division
        // truncates, so 1500 gives 1.
        return (((DominoSessionContext) i_context).getMaxInactiveInterval() / 1000);
    }

    /**
     * Ignored; the interval is taken from the session context.
     * 
     * @see HttpSession#setMaxInactiveInterval(int)
     */
    public synchronized void setMaxInactiveInterval(int seconds) {
        // This method does nothing.
    }

    public synchronized HttpSessionContext getSessionContext() {
        return i_context;
    }

    public synchronized Object getValue(String name) {
        checkValid();
        return i_sessionState.get(name);
    }

    public synchronized String[] getValueNames() {
        checkValid();
        int i = 0;
        // Sizing from size() is exact because the method holds the session lock, so no put or
        // remove can run between counting and filling.
        String[] values = new String[i_sessionState.size()];
        Enumeration e = i_sessionState.keys();
        while (e.hasMoreElements()) {
            values[i++] = (String) e.nextElement();
        }
        return values;
    }

    public synchronized Object getAttribute(String name) {
        return getValue(name);
    }

    public synchronized Enumeration getAttributeNames() {
        return Collections.enumeration(Arrays.asList(getValueNames()));
    }

    public void invalidate() {
        // the context's lock is taken before this session's, as the context takes them
        ((DominoSessionContext) i_context).unregisterSession(i_id);
        synchronized (this) {
            i_isInvalid = true;
        }
    }

    public synchronized boolean isNew() {
        return i_isNew;
    }

    /**
     * Only the value methods call this; getId, getCreationTime, getLastAccessedTime and isNew keep
     * working after invalidate.
     */
    private void checkValid() {
        if (i_isInvalid) {
            throw new IllegalStateException("Session is invalid");
        }
    }

    public synchronized void putValue(String name, Object value) {
        checkValid();
        // Hashtable rejects a null name or value with NullPointerException. A replaced listener is
        // unbound before the new value is bound; storing the same listener again gets valueUnbound
        // and then valueBound.
        Object old = i_sessionState.put(name, value);
        if (old != null) {
            if (old instanceof HttpSessionBindingListener)
                ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name));
        }
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name));
        }
    }

    public synchronized void removeValue(String name) {
        checkValid();
        Object old = i_sessionState.remove(name);
        if (old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name));
        }
    }

    public synchronized void setAttribute(String name, Object value) {
        putValue(name, value);
    }

    public synchronized void removeAttribute(String name) {
        removeValue(name);
    }

    /**
     * Each removal goes through removeValue, so it fires valueUnbound and throws
     * IllegalStateException if the session is already invalid.
     */
    protected synchronized void removeTransients() {
        Enumeration e = i_sessionState.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            if (!(i_sessionState.get(name) instanceof Serializable)) {
                removeValue(name);
            }
        }
    }

    /**
     * Re-sends valueBound to every listener value without changing the table; getValue makes this
     * throw on an invalidated session.
     */
    protected synchronized void bindAll() {
        Enumeration e = i_sessionState.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            Object item = getValue(name);
            if (item instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener) item).valueBound(new HttpSessionBindingEvent(this, name));
            }
        }
    }

    /**
     * Sends valueUnbound to every listener value but leaves all entries in place, unlike
     * removeAll.
     */
    protected synchronized void unbindAll() {
        Enumeration e = i_sessionState.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            Object item = getValue(name);
            if (item instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener) item).valueUnbound(new HttpSessionBindingEvent(this, name));
            }
        }
    }

    /**
     * Empties the table one name at a time, so each listener value gets valueUnbound.
     */
    protected synchronized void removeAll() {
        Enumeration e = i_sessionState.keys();
        while (e.hasMoreElements()) {
            removeValue((String) e.nextElement());
        }
    }

    /**
     * executeServlet calls this after each serviced request that has a session, which is what
     * turns isNew to false.
     */
    protected synchronized void updateLastAccessTime() {
        i_lastAccessTime = new Date().getTime();
        i_isNew = false;
    }

}
