/*
 * A servlet whose path info picks an operation, and which answers with a plain-text line of what
 * it saw, so the tests can compare the whole body. The operations that need the raw output stream,
 * or that throw, run first and return early. The rest set their status, if any, then set
 * text/plain in UTF-8 and write through getWriter, so a 201, 403 or redirect still carries a body.
 * Static fields keep lifecycle and binding events and the peak number of concurrent /slow calls,
 * shared by every instance and by SingleServlet, so the tests can read them after the requests
 * end.
 */
package lotus.domino.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The servlet the tests run; the path info after its servlet path names what it does.
 */
public class TestServlet extends HttpServlet
{
   /**
    * Vector's methods are synchronized, so request threads, shutdown and session listeners can all
    * append here.
    */
   static Vector c_events = new Vector();
   /**
    * The current and peak numbers of /slow calls, both changed only while holding the
    * TestServlet.class lock.
    */
   static int c_active;
   static int c_maxActive;

   public void init(ServletConfig config) throws ServletException
   {
      // super.init stores the config first, and getInitParameter reads from that config.
      super.init(config);
      // The failing alias sets fail, so its init throws and the engine reports 500.
      if (getInitParameter("fail") != null)
         throw new ServletException("init fails");
   }

   public void destroy()
   {
      // getServletName gives the alias, as in "destroy t".
      c_events.addElement("destroy " + getServletName());
   }

   protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
   {
      // Every URL the tests send carries path info after the alias, since op is dereferenced at
      // once.
      String op = req.getPathInfo();
      if (op.equals("/stream"))
      {
         ServletInputStream in = req.getInputStream();
         byte[] b = new byte[100];
         // readLine keeps the newline, which trim drops below. The concatenation evaluates left to
         // right, so available and the three reads run in that order after it.
         int n = in.readLine(b, 0, 100);
         resp.getOutputStream().print("line=" + new String(b, 0, n).trim() + " available=" + in.available()
            + " read=" + in.read(b, 0, 100) + " end=" + in.read(b, 0, 100) + "/" + in.read());
         return;
      }
      if (op.equals("/both"))
      {
         resp.getOutputStream().print("stream");
         try
         {
            // Once getOutputStream has been called, getWriter must throw IllegalStateException,
            // and the catch writes to the same stream.
            resp.getWriter();
         }
         catch (IllegalStateException e)
         {
            resp.getOutputStream().print(" refused");
         }
         return;
      }
      // A ServletException from service becomes a 500 reply.
      if (op.equals("/throw"))
         throw new ServletException("servlet fails");
      if (op.equals("/status"))
         resp.setStatus(201);
      if (op.equals("/error"))
         resp.sendError(403, "Keep out");
      if (op.equals("/redirect"))
         resp.sendRedirect("/elsewhere");

      // The content type is set before getWriter so that the writer uses UTF-8.
      resp.setContentType("text/plain; charset=UTF-8");
      PrintWriter out = resp.getWriter();
      if (op.equals("/reader"))
      {
         BufferedReader in = req.getReader();
         out.print("read=" + in.readLine());
      }
      else if (op.equals("/headers"))
      {
         resp.setHeader("X-One", "1");
         resp.setIntHeader("X-Int", 5);
         resp.setDateHeader("X-Date", 0);
         // The first lookup uses another case than X-Int was set with.
         out.print("contains=" + resp.containsHeader("x-int") + resp.containsHeader("X-None"));
         resp.addCookie(new Cookie("plain", "p"));
         Cookie c = new Cookie("v1", "w");
         // Version 1 with a max age is what produces the Set-Cookie2 header and the expires
         // attribute the tests check.
         c.setVersion(1);
         c.setMaxAge(60);
         resp.addCookie(c);
      }
      else if (op.equals("/slow"))
      {
         synchronized (TestServlet.class)
         {
            c_maxActive = Math.max(c_maxActive, ++c_active);
         }
         try
         {
            // The 200 ms pause makes calls that run in parallel overlap, so the peak would exceed
            // 1.
            Thread.sleep(200);
         }
         catch (InterruptedException e)
         {}
         synchronized (TestServlet.class)
         {
            c_active--;
         }
      }
      else if (op.equals("/facts"))
      {
         // getCookies gives null when the request has no Cookie header, which the loop condition
         // allows for.
         Cookie[] cookies = req.getCookies();
         for (int i = 0; cookies != null && i < cookies.length; i++)
            out.print("cookie " + cookies[i].getName() + "=" + cookies[i].getValue() + " v" + cookies[i].getVersion()
               + " path " + cookies[i].getPath() + "\n");
         out.print("remote=" + req.getRemoteAddr() + " " + req.getRemoteHost() + "\nserver=" + req.getServerName()
            + ":" + req.getServerPort() + " " + req.getProtocol() + " " + req.getScheme() + "\ncontent="
            + req.getContentType() + " " + req.getContentLength() + "\nreal=" + req.getRealPath("/x")
            + "\ntranslated=" + req.getPathTranslated() + "\nattribute=" + req.getAttribute("X-A") + "\n");
      }
      else if (op.equals("/session"))
      {
         // A session is created only when create is given, and otherwise an unknown or absent
         // session gives null.
         HttpSession s = req.getSession(req.getParameter("create") != null);
         if (s != null && req.getParameter("put") != null)
            s.putValue("v", req.getParameter("put"));
         if (s != null && req.getParameter("listen") != null)
            s.putValue("l", new Listener());
         // The line is printed before any invalidate, so the id and the value can still be read.
         out.print("session=" + (s == null ? null : s.getId() + " v=" + s.getValue("v")) + " url="
            + resp.encodeUrl("/next"));
         if (s != null && req.getParameter("invalidate") != null)
            s.invalidate();
      }
      else if (op.equals("/context"))
      {
         ServletContext c = getServletContext();
         c.log("logged by servlet");
         c.setAttribute("k", "v");
         ((DominoServletContext) c).putServlet(this, "x");
         List names = Collections.list(c.getServletNames());
         Collections.sort(names);
         ((DominoServletContext) c).removeServlet("x");
         // The attribute is printed before removal and again after it, giving v and then null.
         out.print("names=" + names + " self=" + (c.getServlet(getServletName()) == this)
            + " mime=" + c.getMimeType("a.gif") + " real=" + c.getRealPath("/r") + " info=" + c.getServerInfo() + " "
            + c.getMajorVersion() + "." + c.getMinorVersion() + " attr=" + c.getAttribute("k"));
         c.removeAttribute("k");
         out.print("," + c.getAttribute("k"));
      }
      else
      {
         List names = Collections.list(req.getParameterNames());
         // Sorting the names gives a stable order, since the table they come from has none.
         Collections.sort(names);
         out.print(req.getMethod() + " query=" + req.getQueryString() + " servletPath=" + req.getServletPath()
            + " pathInfo=" + op + " header=" + req.getHeader("x-a") + " init=" + getInitParameter("greet") + " params=");
         for (int n = 0; n < names.size(); n++)
         {
            String name = (String) names.get(n);
            String[] values = req.getParameterValues(name);
            // Each value of a repeated name is printed, as in x:1;x:2;.
            for (int i = 0; i < values.length; i++)
               out.print(name + ":" + values[i] + ";");
         }
      }
   }

   /**
    * A session value that records its binding events.
    */
   static class Listener implements HttpSessionBindingListener, Serializable
   {
      public void valueBound(HttpSessionBindingEvent event)
      {
         // Each event carries the attribute name, as in "bound l".
         c_events.addElement("bound " + event.getName());
      }

      public void valueUnbound(HttpSessionBindingEvent event)
      {
         c_events.addElement("unbound " + event.getName());
      }
   }
}
