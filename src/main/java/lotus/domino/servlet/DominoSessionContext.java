/*
 * Keeps the table of HTTP sessions keyed by session ID, and runs as a background thread that
 * periodically invalidates sessions idle longer than the timeout. The constructor reads its
 * settings from Domino properties. If sessions are enabled, it either restores the table from a
 * serialized file (persistence on) or deletes that file and starts empty, then starts the thread.
 * registerSession adds sessions and evicts the least recently accessed one when the table is full,
 * and unregisterSession removes them. terminate ends the sweep loop and, with persistence on,
 * writes the table to sessdata.ser under the config path.
 */
package lotus.domino.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class DominoSessionContext extends Thread implements HttpSessionContext {
	/**
	 * Maps session ID to DominoSession; it is null only when sessions are disabled, which is why
	 * the public accessors test i_sessionsEnabled before touching it.
	 */
	private Hashtable i_sessions;
	private boolean i_sessionsEnabled = true;
	private int i_maxSessions;
	private int i_idleTimeout;
	/**
	 * Milliseconds the sweep thread sleeps between passes; the default 60000 is one minute.
	 */
	private long i_sessGCinterval = DEF_GC_INTERVAL;
	/**
	 * Set by terminate; run tests it both before and after each sleep, so the loop ends once the
	 * sleep in progress finishes and skips that last sweep.
	 */
	private boolean i_shutdown = false;
	private boolean i_persistentSessions;
	private String i_persistFilename;

	private static final String SESSION_FILE = "sessdata.ser";
	/**
	 * Idle limit in milliseconds; 1800000 is 30 minutes.
	 */
	private static final int DEF_IDLE_TIMEOUT = 1800000;
	private static final int DEF_MAX_SESSIONS = 1000;
	private static final long DEF_GC_INTERVAL = 60000L;

	protected DominoSessionContext() {
		this.i_sessionsEnabled = Domino.getBoolProp("server.session.enabled", true);
		this.i_persistentSessions = Domino.getBoolProp("server.session.persistence", false);

		this.i_sessGCinterval = Domino.getLongProp("server.session.gcinterval", DEF_GC_INTERVAL);
		this.i_maxSessions = Domino.getIntProp("server.session.maxsessions", DEF_MAX_SESSIONS);
		this.i_idleTimeout = Domino.getIntProp("server.session.idletimeout", DEF_IDLE_TIMEOUT);

		this.i_persistFilename = ServletManager.getConfigPath() + File.separator + SESSION_FILE;

		// A maximum of zero or below turns sessions off completely, overriding the enabled
		// property.
		if (this.i_maxSessions <= 0)
			this.i_sessionsEnabled = false;
		if (this.i_sessionsEnabled)
		{


			if (this.i_persistentSessions)
				loadSessions();
			else
			{
				// With persistence off, any leftover file is deleted, so a later start with
				// persistence on finds no old table to restore.
				removeSessionStateFile();
				this.i_sessions = new Hashtable();
			}
			try
			{
				// The sweep thread is started only on this branch, so with sessions disabled no
				// sweeping ever happens.
				start();
			}
			catch (Exception e)
			{
				Domino.trace(e);
			}
		}
		else
		{
			removeSessionStateFile();
			this.i_sessions = null;
		}
	}

	public boolean sessionsEnabled()
	{
		return this.i_sessionsEnabled;
	}

	public HttpSession getSession(String sessionID)
	{
		// Returns null both when sessions are disabled and when the ID is unknown.
		if (this.i_sessionsEnabled)
			return (HttpSession)this.i_sessions.get(sessionID);

		return null;
	}

	public Enumeration getIds()
	{
		if (this.i_sessionsEnabled)
			return this.i_sessions.keys();

		return null;
	}

	protected synchronized void registerSession(String sessionID)
	{
		if (this.i_sessionsEnabled)
		{
			// An ID already present is left alone, so repeated registration keeps the existing
			// session and its data.
			if (this.i_sessions.get(sessionID) == null)
			{
				// Eviction comes before the add; for example, with the default maximum of 1000 and
				// 1000 sessions held, the least recently accessed one is invalidated and then the
				// new one is put.
				if (this.i_sessions.size() >= this.i_maxSessions)
					removeOldestSession();
				Domino.trace("msg.adding_new_session", sessionID, Domino.SESSION_CONTEXT);
				DominoSession session = new DominoSession(this, sessionID);
				this.i_sessions.put(sessionID, session);
			}
		}
	}

	protected int getMaxInactiveInterval()
	{
		return this.i_idleTimeout;
	}

	protected synchronized void unregisterSession(Object key)
	{
		if (this.i_sessionsEnabled)
		{
			// An absent key is a no-op; removeAll is called only after the session is already out
			// of the table.
			DominoSession session = (DominoSession)this.i_sessions.remove(key);
			if (session != null)
			{
				Domino.trace("msg.removing_old_session", session.getId(), Domino.SESSION_CONTEXT);
				session.removeAll();
			}
		}
	}

	private synchronized void removeOldestSession()
	{
		// Starting from the current time, only sessions accessed strictly earlier qualify; if
		// every session was touched in this same millisecond, none is chosen and nothing is
		// evicted.
		long oldest = new Date().getTime();
		DominoSession oldestSession = null;

		for (Enumeration sessions = this.i_sessions.elements(); sessions.hasMoreElements(); )
		{
			DominoSession thisSession = (DominoSession)sessions.nextElement();
			if (thisSession.getLastAccessedTime() < oldest)
			{
				oldestSession = thisSession;
				oldest = thisSession.getLastAccessedTime();
			}
		}
		if (oldestSession != null)
		{
			Domino.trace("msg.removing_oldest_session", oldestSession.getId(), Domino.SESSION_CONTEXT);
			oldestSession.invalidate();
		}
	}

	private synchronized void invalidateSessions()
	{
		if ((this.i_sessions == null) || (this.i_sessions.isEmpty()))
			return;

		Domino.trace("msg.expired_sess_check", Domino.SESSION_CONTEXT);
		// Expired sessions are gathered first and invalidated after the enumeration ends, so
		// invalidate never runs while the table is being walked.
		Vector expiredSessions = new Vector();
		for (Enumeration sessions = this.i_sessions.elements(); sessions.hasMoreElements(); )
		{
			DominoSession session = (DominoSession)sessions.nextElement();
			long lastTime = session.getLastAccessedTime();
			// The current time is read again for each session; with the default 1800000, a session
			// last used 31 minutes ago is expired and one used 29 minutes ago is kept.
			if (new Date().getTime() - this.i_idleTimeout > lastTime)
			{
				Domino.trace("msg.invalidating_session", session.getId(), Domino.SESSION_CONTEXT);
				expiredSessions.addElement(session);
			}
		}

		for (int i = 0; i < expiredSessions.size(); i++)
			((DominoSession)expiredSessions.elementAt(i)).invalidate();
	}

	public void run()
	{
		while (!this.i_shutdown)
			try
			{
				// A RuntimeException from a pass is traced and the loop continues; any other
				// exception, such as an interrupt during sleep, is traced and ends the thread
				// without the exit message.
				sleep(this.i_sessGCinterval);
				if (!this.i_shutdown)
					invalidateSessions();
			}
			catch (RuntimeException e)
			{
				// a failed pass is traced, and the next pass runs as usual
				Domino.trace(e);
			}
			catch (Exception e)
			{
				Domino.trace(e);
				return;
			}
		Domino.trace("msg.sess_thread_exiting", Domino.SESSION_CONTEXT);
	}

	private void loadSessions()
	{
		try
		{
			FileInputStream fis = new FileInputStream(this.i_persistFilename);
			try
			{
				DominoObjectInputStream dois = new DominoObjectInputStream(fis);
				// The file holds a single Hashtable, written by saveSessions; its classes are
				// resolved through DominoObjectInputStream.
				this.i_sessions = ((Hashtable)dois.readObject());
			}
			finally
			{
				fis.close();
			}

			// the sessions need their context before expired ones can be invalidated
			for (Enumeration sessions = this.i_sessions.elements(); sessions.hasMoreElements(); )
				((DominoSession)sessions.nextElement()).setContext(this);
			// Expired sessions are dropped right after loading, using the current idle timeout
			// rather than the one in force when they were saved.
			invalidateSessions();

			// A restored table larger than the current maximum is discarded whole rather than
			// trimmed; for example, 1200 sessions loaded with a maximum of 1000 leave an empty
			// table.
			if (this.i_sessions.size() > this.i_maxSessions)
			{
				Domino.trace("msg.max_sess_count_changed", Domino.SESSION_CONTEXT);

				this.i_sessions = new Hashtable();
			}
			else
			{
				for (Enumeration sessions = this.i_sessions.elements(); sessions.hasMoreElements(); )
				{
					DominoSession session = (DominoSession)sessions.nextElement();

					session.bindAll();
				}
				Domino.trace("msg.loaded_sessions", new Integer(this.i_sessions.size()), Domino.SESSION_CONTEXT);
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a missing file, corrupt data or an unknown class, leaves an
			// empty table, so startup continues with sessions enabled.
			Domino.trace(e);
			this.i_sessions = new Hashtable();
			Domino.trace("msg.no_sessions_loaded", e, Domino.SESSION_CONTEXT);
		}
	}

	private void removeSessionStateFile()
	{
		try
		{
			// File.delete returns false instead of throwing when there is no file; that result is
			// ignored, so the removal message is traced either way.
			new File(this.i_persistFilename).delete();
			Domino.trace("msg.removed_sess_state_file", Domino.SESSION_CONTEXT);
		}
		catch (Exception e)
		{
			Domino.trace(e);
		}
	}

	private synchronized void saveSessions()
	{
		// Each session has its transients removed and unbindAll called before the write;
		// getSession is used here, so this path relies on sessions being enabled, which terminate
		// checks.
		for (Enumeration sessions = this.i_sessions.keys(); sessions.hasMoreElements(); )
		{
			DominoSession session = (DominoSession)getSession((String)sessions.nextElement());

			session.removeTransients();
			session.unbindAll();
		}

		try
		{
			String saveFile = ServletManager.getConfigPath() + "/" + SESSION_FILE;
			FileOutputStream fos = new FileOutputStream(saveFile);
			try
			{
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				// The whole table is written as one object, matching the single readObject in
				// loadSessions.
				oos.writeObject(this.i_sessions);
				oos.flush();
			}
			finally
			{
				fos.close();
			}
			Domino.trace("msg.saved_sessions", new Integer(this.i_sessions.size()), Domino.SESSION_CONTEXT);
		}
		catch (Exception e)
		{
			Domino.trace(e);
			Domino.trace("msg.no_sessions_saved", e, Domino.SESSION_CONTEXT);
		}
	}

	public void terminate()
	{
		this.i_shutdown = true;

		// The save runs on the caller's thread and is synchronized, so it cannot interleave with
		// register, unregister or a sweep pass.
		if ((this.i_sessionsEnabled) && (this.i_persistentSessions))
			saveSessions();
	}

	class DominoObjectInputStream extends ObjectInputStream {
		public DominoObjectInputStream(InputStream in)
				throws IOException, StreamCorruptedException
		{
			super(in);
		}

		/**
		 * Classes are looked up by name through ServletManager.loadClass instead of the default
		 * stream lookup.
		 */
		protected Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
		{
			Domino.trace("msg.asked_to_resolve", osc.getName(), Domino.SESSION_CONTEXT);

			return ServletManager.loadClass(osc.getName());
		}
	}
}
