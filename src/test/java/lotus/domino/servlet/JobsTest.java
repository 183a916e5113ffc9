/*
 * Drives the servlet engine end to end. Each test starts a Host with the SERVLETS aliases and its
 * own servletmanager.properties settings, sends HTTP requests, and checks the replies, the
 * captured console output and what TestServlet records in its static fields. Some tests stop the
 * host and start another on the same directory to see what a restart keeps. Hosts redirect the
 * console process-wide, and the session context is reached through a static call on
 * ServletManager, so the @After hook stops whichever host is left and clears the event log.
 */
package lotus.domino.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job of shared/JOBS.md, each through the host stand-in, with the rules the job rests on.
 */
public class JobsTest
{
   /**
    * t is TestServlet with greet=hi and a flag argument, mapped by the .ech extension and started
    * at startup. one is a SingleThreadModel servlet, and bad names a class that is not a servlet.
    * failing gets the fail argument that makes TestServlet.init throw, and missing names no class.
    */
   static final String SERVLETS = "servlet.t.code=lotus.domino.servlet.TestServlet\n"
      + "servlet.t.initArgs=greet=hi,flag\nservlet.t.extension=ech\nservlets.startup=t\n"
      + "servlet.one.code=lotus.domino.servlet.SingleServlet\nservlet.bad.code=java.util.Vector\n"
      + "servlet.failing.code=lotus.domino.servlet.TestServlet\nservlet.failing.initArgs=fail\n"
      + "servlet.missing.code=NoSuchClass\n";

   Host i_host;

   @After
   public void stop()
   {
      // A test may fail before it builds a host.
      if (i_host != null)
         i_host.stop();
      TestServlet.c_events.clear();
   }

   @Test
   public void startReadsThePropertiesFilesAndInitsStartupServlets() throws Exception
   {
      ServletManager manager = new ServletManager();
      // With no properties files in the directory, serverInit still returns 200.
      assertEquals(200, manager.serverInit(Files.createTempDirectory("empty").toString()));
      manager.serverTerm();

      File dir = Files.createTempDirectory("engine").toFile();
      // server.servleturi replaces the /servlet prefix, so t is reached at /run/t below.
      Files.write(new File(dir, "domino.properties").toPath(), "server.servleturi=/run\n".getBytes());
      i_host = new Host(dir, SERVLETS, "");
      // t is in servlets.startup, so it is initialised while the host starts.
      assertTrue(i_host.output().contains("t: init"));
      assertTrue(i_host.output().contains("serverInit: 200"));
      // With no query, no X-A header and no parameters, those fields print null or nothing, while
      // greet comes from the init arguments.
      assertEquals("GET query=null servletPath=/run/t pathInfo=/echo header=null init=hi params=",
         i_host.get("/run/t/echo").i_body);
   }

   @Test
   public void debugFlagsTurnOnTraceMessages() throws Exception
   {
      // Both added aliases have an empty initArgs line: emptyok still answers 200, while emptybad,
      // whose class does not exist, gives 404.
      i_host = new Host(SERVLETS + "servlet.emptyok.code=lotus.domino.servlet.SingleServlet\nservlet.emptyok.initArgs=\n"
         + "servlet.emptybad.code=NoSuchClass\nservlet.emptybad.initArgs=\n", "server.debug.servlet.manager=true\n");
      i_host.get("/servlet/t/echo");
      assertEquals(200, i_host.get("/servlet/emptyok/echo").i_status);
      assertEquals(404, i_host.get("/servlet/emptybad").i_status);
      String output = i_host.output();
      // The manager debug flag traces each property read, with its default, and how each path
      // maps.
      assertTrue(output.contains("Property server.session.enabled = null (default true)"));
      assertTrue(output.contains("Path /servlet/t/echo maps to servlet t, class lotus.domino.servlet.TestServlet"));
      assertFalse(output.contains("Removed the saved session file"));
      i_host.stop();

      // The message about the saved session file appears only with these settings, and even
      // server.debug.all does not print the start message.
      i_host = new Host(SERVLETS, "server.debug.all=true\nserver.debugFlags=1024\n");
      assertTrue(i_host.output().contains("Removed the saved session file"));
      assertFalse(i_host.output().contains("Servlet engine started"));
   }

   @Test
   public void servletByUrlSeesTheRequestAndAnswers() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      // x repeats, %41 and + decode to A and a space, and z with no = gets a null value, while
      // getQueryString keeps the raw text.
      Host.Reply reply = i_host.get("/servlet/t/echo?x=1&x=2&y=%41+b&z", "X-A: hdr");
      assertEquals(200, reply.i_status);
      assertEquals("text/plain; charset=UTF-8", reply.header("Content-Type"));
      assertEquals("GET query=x=1&x=2&y=%41+b&z servletPath=/servlet/t pathInfo=/echo header=hdr init=hi"
         + " params=x:1;x:2;y:A b;z:null;", reply.i_body);
      // setStatus(201) replaces the default 200.
      assertEquals(201, i_host.get("/servlet/t/status").i_status);
   }

   @Test
   public void extensionMapsAnyPathToItsServlet() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      // The servlet path stops at the file with the .ech extension, and /more becomes the path
      // info.
      assertTrue(i_host.get("/any/file.ech/more").i_body.startsWith("GET query=null servletPath=/any/file.ech pathInfo=/more"));
   }

   @Test
   public void formPostsAndBodiesReachTheServlet() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      String form = "Content-Type: application/x-www-form-urlencoded";
      // Sorted names would put q after b, so this ending shows a form body replacing the query
      // parameters, while an empty form body leaves the query's q.
      assertTrue(i_host.send("POST", "/servlet/t/echo?q=1", "a=1&b=%41", form).i_body.endsWith("params=a:1;b:A;"));
      assertTrue(i_host.send("POST", "/servlet/t/echo?q=1", "", form).i_body.endsWith("params=q:1;"));
      // getReader decodes the body with the request's charset, so the accented letter arrives
      // whole.
      assertEquals("read=h\u00e9llo", i_host.send("POST", "/servlet/t/reader", "h\u00e9llo",
         "Content-Type: text/plain; charset=UTF-8").i_body);
      // readLine takes ab and its newline from the 7-byte body, which leaves the 4 bytes of cdef
      // for available and read, and both later reads give -1.
      assertEquals("line=ab available=4 read=4 end=-1/-1", i_host.send("POST", "/servlet/t/stream", "ab\ncdef").i_body);
   }

   @Test
   public void responseCarriesStatusHeadersCookiesAndOneOutput() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      // sendError's code and message become the status line.
      Host.Reply reply = i_host.get("/servlet/t/error");
      assertEquals(403, reply.i_status);
      assertEquals("Keep out", reply.i_reason);
      reply = i_host.get("/servlet/t/redirect");
      assertEquals(302, reply.i_status);
      assertEquals("/elsewhere", reply.header("Location"));
      // After getOutputStream, getWriter throws IllegalStateException and the servlet goes on
      // writing to the stream.
      assertEquals("stream refused", i_host.get("/servlet/t/both").i_body);

      reply = i_host.get("/servlet/t/headers");
      // containsHeader finds X-Int by its lowercase name.
      assertEquals("contains=truefalse", reply.i_body);
      assertEquals("1", reply.header("X-One"));
      assertEquals("5", reply.header("X-Int"));
      // A date of 0 is written as the epoch in HTTP date form.
      assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", reply.header("X-Date"));
      // The version 0 cookie is a bare name=value, while the version 1 cookie gets a Set-Cookie
      // with expires and a Set-Cookie2 with Version and Max-Age, the latter dropped when
      // server.sendSetCookie2Header is false.
      assertEquals("plain=p", reply.header("Set-Cookie"));
      assertTrue(reply.i_head.contains("Set-Cookie: v1=w; expires="));
      assertEquals("v1=w; Version=1; Max-Age=60", reply.header("Set-Cookie2"));
      i_host.stop();

      i_host = new Host(SERVLETS, "server.sendSetCookie2Header=false\n");
      assertNull(i_host.get("/servlet/t/headers").header("Set-Cookie2"));
   }

   @Test
   public void requestFactsComeFromTheHost() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      // $Path attaches to the cookie before it and the comma separates cookies, yet the $Version
      // given after a still marks both cookies as version 1.
      String body = i_host.send("POST", "/servlet/t/facts", "zz", "Cookie: a=1; $Path=/x; $Version=1, b=2",
         "Content-Type: text/x-test", "X-A: hdr").i_body;
      String root = new File(i_host.i_dir, "domino/html").getPath();
      // The check stops after the remote address because the remote host name depends on how the
      // machine resolves 127.0.0.1.
      assertTrue(body, body.startsWith("cookie a=1 v1 path /x\ncookie b=2 v1 path null\nremote=127.0.0.1 "));
      // Both the real path of /x and the translated path, built from the path info /facts, lie
      // under domino/html, and getAttribute returns the X-A request header.
      assertTrue(body, body.endsWith("\nserver=127.0.0.1:" + i_host.i_host.getPort() + " HTTP/1.1 http\n"
         + "content=text/x-test 2\nreal=" + root + "/x\ntranslated=" + root + "/facts\nattribute=hdr\n"));
      // A quoted $Version placed before the cookie counts too.
      assertTrue(i_host.get("/servlet/t/facts", "Cookie: $Version=\"1\"; c=3").i_body.startsWith("cookie c=3 v1 path null\n"));
   }

   @Test
   public void refusals() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      Host.Reply reply = i_host.get("/nothing");
      assertEquals(404, reply.i_status);
      assertEquals("No servlet is mapped to this URL", reply.i_reason);
      // Missing classes and dotted names, java.lang.Object among them, give 404, while a class
      // that is not a servlet, a failing init and a servlet that throws give 500.
      assertEquals(404, i_host.get("/servlet/missing").i_status);
      assertEquals(404, i_host.get("/servlet/a.b").i_status);
      assertEquals(404, i_host.get("/servlet/java.lang.Object").i_status);
      assertEquals(500, i_host.get("/servlet/bad").i_status);
      assertEquals(500, i_host.get("/servlet/failing").i_status);
      assertEquals(500, i_host.get("/servlet/t/throw").i_status);
      i_host.stop();

      // service answers 500 both before serverInit and after serverTerm.
      ServletManager manager = new ServletManager();
      assertEquals(500, manager.service(1));
      // The stopped host's directory still holds the properties files.
      manager.serverInit(i_host.i_dir.getPath());
      manager.serverTerm();
      assertEquals(500, manager.service(1));
   }

   @Test
   public void singleThreadModelServletServesOneRequestAtATime() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      // Three clients hit /slow at once and each call sleeps 200 ms, so a peak of 1 shows the
      // engine ran them one after another.
      Thread[] threads = new Thread[3];
      for (int i = 0; i < threads.length; i++)
      {
         threads[i] = new Thread(() -> {
            try
            {
               i_host.get("/servlet/one/slow");
            }
            catch (Exception e)
            {
               throw new RuntimeException(e);
            }
         });
         threads[i].start();
      }
      for (int i = 0; i < threads.length; i++)
         threads[i].join();
      assertEquals(1, TestServlet.c_maxActive);
   }

   @Test
   public void sessionsFollowTheirCookie() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      // One request creates the session, stores A and binds a Listener under l.
      Host.Reply reply = i_host.get("/servlet/t/session?create=1&put=A&listen=1");
      String id = reply.sessionId();
      assertEquals("SessionID=" + id + "; path=/", reply.header("Set-Cookie"));
      // The first reply encodes the URL with SessionID because the client has not yet sent the
      // cookie back.
      assertEquals("session=" + id + " v=A url=/next?SessionID=" + id, reply.i_body);
      assertTrue(TestServlet.c_events.contains("bound l"));
      String cookie = "Cookie: SessionID=" + id;
      // With the cookie sent, encodeUrl leaves the URL alone, and the invalidate that follows
      // unbinds l.
      assertEquals("session=" + id + " v=A url=/next", i_host.get("/servlet/t/session?invalidate=1", cookie).i_body);
      assertTrue(TestServlet.c_events.contains("unbound l"));
      assertEquals("session=null url=/next", i_host.get("/servlet/t/session", cookie).i_body);
      i_host.stop();

      // With server.allowsessionidfromurl, a SessionID query parameter finds the session, and the
      // URL is still encoded because no cookie came.
      i_host = new Host(SERVLETS, "server.allowsessionidfromurl=true\n");
      id = i_host.get("/servlet/t/session?create=1&put=A").sessionId();
      assertEquals("session=" + id + " v=A url=/next?SessionID=" + id,
         i_host.get("/servlet/t/session?SessionID=" + id).i_body);
      i_host.stop();

      // A limit of 0 means no session is made and no cookie is set.
      i_host = new Host(SERVLETS, "server.session.maxsessions=0\n");
      reply = i_host.get("/servlet/t/session?create=1");
      assertTrue(reply.i_body.startsWith("session=null"));
      assertNull(reply.header("Set-Cookie"));
   }

   @Test
   public void sessionsEndWhenIdleOrWhenTheOldestMakesRoom() throws Exception
   {
      // With a short idle timeout and sweep interval, a session left alone for 800 ms is gone.
      i_host = new Host(SERVLETS, "server.session.idletimeout=300\nserver.session.gcinterval=100\n");
      String id = i_host.get("/servlet/t/session?create=1").sessionId();
      Thread.sleep(800);
      assertTrue(i_host.get("/servlet/t/session", "Cookie: SessionID=" + id).i_body.startsWith("session=null"));
      i_host.stop();

      // With room for one session, creating b drops a, the older one, and the 20 ms pause keeps
      // their access times apart.
      i_host = new Host(SERVLETS, "server.session.maxsessions=1\n");
      String a = i_host.get("/servlet/t/session?create=1&put=A").sessionId();
      Thread.sleep(20);
      String b = i_host.get("/servlet/t/session?create=1&put=B").sessionId();
      assertTrue(i_host.get("/servlet/t/session", "Cookie: SessionID=" + a).i_body.startsWith("session=null"));
      assertTrue(i_host.get("/servlet/t/session?create=1", "Cookie: SessionID=" + b).i_body.startsWith("session=" + b + " v=B"));

      DominoSessionContext sessions = ServletManager.getSessionContext();
      DominoSession session = (DominoSession) sessions.getSession(b);
      // Without server.session.idletimeout the session reports 1800.
      assertEquals(1800, session.getMaxInactiveInterval());
      // the session thread holds the context's lock and reads a session that a request invalidates
      Thread sweep = new Thread(() -> {
         synchronized (sessions)
         {
            new Thread(session::invalidate).start();
            try
            {
               Thread.sleep(300);
            }
            catch (InterruptedException e)
            {}
            session.getLastAccessedTime();
         }
      });
      sweep.start();
      sweep.join(3000);
      assertFalse(sweep.isAlive());
   }

   @Test
   public void persistentSessionsOutliveARestartUnlessExpired() throws Exception
   {
      // a is created 1300 ms before b and the host is down for 900 ms, so at restart a has been
      // idle about 2200 ms against the 2000 timeout, while b has been idle only about 900.
      String settings = "server.session.persistence=true\nserver.session.idletimeout=2000\n";
      i_host = new Host(SERVLETS, settings);
      String a = i_host.get("/servlet/t/session?create=1&put=A").sessionId();
      Thread.sleep(1300);
      String b = i_host.get("/servlet/t/session?create=1&put=B").sessionId();
      i_host.stop();
      // Stopping with persistence on writes sessdata.ser into the server directory.
      File saved = new File(i_host.i_dir, "sessdata.ser");
      assertTrue(saved.exists());
      Thread.sleep(900);

      i_host = new Host(i_host.i_dir, SERVLETS, settings);
      assertTrue(i_host.get("/servlet/t/session", "Cookie: SessionID=" + b).i_body.startsWith("session=" + b + " v=B"));
      assertTrue(i_host.get("/servlet/t/session", "Cookie: SessionID=" + a).i_body.startsWith("session=null"));
      i_host.stop();

      // Starting on the same directory without persistence deletes the saved file.
      i_host = new Host(i_host.i_dir, SERVLETS, "");
      assertFalse(saved.exists());
   }

   @Test
   public void servletsLoadFromClasspathArchivesAndSerializedFiles() throws Exception
   {
      File dir = Files.createTempDirectory("engine").toFile();
      File classes = new File(dir, "domino/servlet");
      classes.mkdirs();
      // This is the location of the servlet API, used to compile the two sources.
      String api = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      String[] names = {"Compiled", "Jarred"};
      for (int i = 0; i < names.length; i++)
      {
         Files.write(new File(dir, names[i] + ".java").toPath(), ("public class " + names[i]
            + " extends javax.servlet.http.HttpServlet { protected void service(javax.servlet.http.HttpServletRequest q,"
            + " javax.servlet.http.HttpServletResponse r) throws java.io.IOException { r.getWriter().print(\""
            + names[i] + "\"); } }").getBytes());
         // The compiler returns 0 on success.
         assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
            "-cp", api, new File(dir, names[i] + ".java").getPath()));
      }
      // Jarred.class moves into lib.jar and is deleted from domino/servlet, so it can only load
      // from the jar, and res.txt is a resource stored beside it.
      File jar = new File(dir, "lib.jar");
      JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(jar));
      jarOut.putNextEntry(new ZipEntry("Jarred.class"));
      jarOut.write(Files.readAllBytes(new File(classes, "Jarred.class").toPath()));
      jarOut.putNextEntry(new ZipEntry("res.txt"));
      jarOut.write('r');
      jarOut.close();
      new File(classes, "Jarred.class").delete();
      // The ser alias names this serialized TestServlet by its file path.
      ObjectOutputStream serialized = new ObjectOutputStream(new FileOutputStream(new File(dir, "t.ser")));
      serialized.writeObject(new TestServlet());
      serialized.close();

      String servlets = SERVLETS + "servlet.ser.code=" + new File(dir, "t.ser").getPath() + "\n";
      // The path mixes a directory, a jar, the .ser file and a missing entry, and the last two
      // only produce the warnings checked below.
      String classpath = classes + File.pathSeparator + jar + File.pathSeparator + new File(dir, "t.ser")
         + File.pathSeparator + new File(dir, "absent");
      i_host = new Host(dir, servlets, "server.classpath=" + classpath + "\n");
      assertEquals("Compiled", i_host.get("/servlet/Compiled").i_body);
      assertEquals("Jarred", i_host.get("/servlet/Jarred").i_body);
      // The deserialized servlet gets no init arguments.
      assertTrue(i_host.get("/servlet/ser/echo").i_body.endsWith("init=null params="));
      assertTrue(i_host.output().contains("Class path entry " + new File(dir, "t.ser") + " is not a directory, .jar or .zip file"));
      assertTrue(i_host.output().contains("Class path entry " + new File(dir, "absent") + " does not exist"));

      ServletClassLoader loader = new ServletClassLoader(classpath);
      assertEquals("r", new String(loader.getResourceAsStream("res.txt").readAllBytes()));
      assertNull(loader.getResourceAsStream("none.txt"));
      // On Linux, no open descriptor points at the jar, so the loader does not hold it open after
      // reading.
      File[] fds = new File("/proc/self/fd").listFiles();
      for (int i = 0; i < fds.length; i++)
         assertFalse(fds[i].getCanonicalPath().equals(jar.getCanonicalPath()));
      Class compiled = loader.loadClass("Compiled");
      loader.loadClass("java.lang.String");
      assertFalse(loader.shouldReload());
      // Setting the file's time 10 s ahead makes Compiled due for reload, while a platform class
      // never is.
      new File(classes, "Compiled.class").setLastModified(System.currentTimeMillis() + 10000);
      assertTrue(loader.shouldReload("Compiled"));
      assertFalse(loader.shouldReload("java.lang.String"));
      assertTrue(loader.shouldReload());
      // reinstantiate gives a loader that defines Compiled anew and starts with nothing due.
      ServletClassLoader fresh = loader.reinstantiate();
      assertNotSame(compiled, fresh.loadClass("Compiled"));
      assertFalse(fresh.shouldReload());
      i_host.stop();

      // With server.useclassloader=false, the servlet found only on server.classpath gives 404,
      // while t, on the JVM's own class path, still runs.
      i_host = new Host(dir, servlets, "server.useclassloader=false\nserver.classpath=" + classpath + "\n");
      assertEquals(404, i_host.get("/servlet/Compiled").i_status);
      assertEquals(200, i_host.get("/servlet/t/echo").i_status);
   }

   @Test
   public void servletContextKnowsTheServletsAndTheServer() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      String root = new File(i_host.i_dir, "domino/html").getPath();
      String body = i_host.get("/servlet/t/context").i_body;
      // Only t has been loaded, at startup, so the names are t and the x the servlet adds for the
      // call, and the server info before the version varies and is skipped.
      assertTrue(body, body.startsWith("names=[t, x] self=true mime=image/gif real=" + root + "/r info="));
      assertTrue(body, body.endsWith("/JSDK2.0 2.1 attr=v,null"));
      assertTrue(i_host.output().contains("logged by servlet"));
   }

   @Test
   public void includePagesShowTheServletsOutput() throws Exception
   {
      i_host = new Host(SERVLETS, "");
      i_host.write("domino/html/page.shtml", "<p><servlet name=\"t\"></servlet></p>");
      i_host.write("domino/html/bad.shtml", "<p><servlet name=\"missing\"></servlet></p>");
      // The servlet's output takes the place of the element, with the alias as its servlet path
      // and the page path as its path info.
      assertEquals("<p>GET query=null servletPath=t pathInfo=/page.shtml header=null init=hi params=</p>",
         i_host.get("/page.shtml").i_body);
      // An unknown alias in the page makes the whole reply 404.
      assertEquals(404, i_host.get("/bad.shtml").i_status);
   }

   @Test
   public void shutdownDestroysServletsAndEndsTheSessionThread() throws Exception
   {
      // With server.waitforsessionthread the session thread has ended by the time stop returns,
      // which isAlive confirms.
      i_host = new Host(SERVLETS, "server.waitforsessionthread=true\nserver.session.gcinterval=300\n");
      i_host.get("/servlet/t/echo");
      // The context is fetched while the engine still runs.
      DominoSessionContext sessions = ServletManager.getSessionContext();
      i_host.stop();
      assertTrue(TestServlet.c_events.contains("destroy t"));
      assertTrue(i_host.output().contains("serverTerm: 200"));
      assertFalse(sessions.isAlive());
   }
}
