/*
 * Stand-in for the web server that hosts the servlet engine. It creates ServletManager, calls
 * serverInit at start and serverTerm at stop, and serves HTTP on 127.0.0.1, one request per
 * connection. Each request gets a context number and goes to service, except a GET of a .shtml
 * page that exists under dir/domino/html: there invokeSSI runs once for each
 * <servlet name="ALIAS"></servlet> element, whose place the servlet's output takes. The static
 * methods below answer NativeStub's native methods, through stubs/native/servlet.c, from the
 * request of the given context.
 *
 * java -Djava.library.path=DIR_OF_LIBSERVLET -cp CLASSPATH host.ServletHost SERVER_DIR PORT
 */
package host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.servlet.NativeStub;
import lotus.domino.servlet.ServletManager;

public class ServletHost implements Runnable
{
   private static final Pattern SERVLET_ELEMENT = Pattern.compile("<servlet name=\"([^\"]*)\"></servlet>");

   // requests under way, by context number
   private static Hashtable c_requests = new Hashtable();
   private static int c_nextContext = 1;
   private static String c_documentRoot;

   private ServletManager i_manager;
   private ServerSocket i_socket;

   /**
    * Starts the host on the server directory and port given, and stops it when the JVM ends.
    */
   public static void main(String[] args) throws IOException
   {
      final ServletHost host = new ServletHost(args[0], Integer.parseInt(args[1]));
      Runtime.getRuntime().addShutdownHook(new Thread()
      {
         public void run()
         {
            host.stop();
         }
      });
   }

   /**
    * Calls serverInit on the server directory and listens on 127.0.0.1 at the port, 0 for a free
    * one.
    */
   public ServletHost(String dir, int port) throws IOException
   {
      c_documentRoot = new File(dir, "domino" + File.separator + "html").getPath();
      i_manager = new ServletManager();
      System.out.println("serverInit: " + i_manager.serverInit(dir));
      i_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      System.out.println("listening on 127.0.0.1:" + getPort());
      new Thread(this).start();
   }

   public int getPort()
   {
      return i_socket.getLocalPort();
   }

   /**
    * Stops listening and calls serverTerm.
    */
   public synchronized void stop()
   {
      if (i_manager == null)
         return;
      try
      {
         i_socket.close();
      }
      catch (IOException e)
      {}
      System.out.println("serverTerm: " + i_manager.serverTerm());
      i_manager = null;
   }

   /**
    * Accepts connections until stop closes the socket.
    */
   public void run()
   {
      try
      {
         while (true)
         {
            final Socket socket = i_socket.accept();
            new Thread()
            {
               public void run()
               {
                  serve(socket);
               }
            }.start();
         }
      }
      catch (IOException e)
      {}
   }

   private void serve(Socket socket)
   {
      try
      {
         InputStream in = new BufferedInputStream(socket.getInputStream());
         String[] requestLine = readLine(in).split(" ");
         if (requestLine.length < 2)
            return;
         Request r = new Request();
         for (String line = readLine(in); line.length() > 0; line = readLine(in))
            r.i_headers.addElement(line);
         String length = r.header("Content-Length");
         r.i_body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
         new DataInputStream(in).readFully(r.i_body);

         String uri = requestLine[1];
         int query = uri.indexOf('?');
         r.i_path = query < 0 ? uri : uri.substring(0, query);
         r.setVariable("REQUEST_METHOD", requestLine[0]);
         r.setVariable("PATH_INFO", r.i_path);
         r.setVariable("QUERY_STRING", query < 0 ? null : uri.substring(query + 1));
         r.setVariable("CONTENT_LENGTH", length == null ? null : String.valueOf(r.i_body.length));
         String host = r.header("Host");
         r.setVariable("SERVER_NAME", host == null ? socket.getLocalAddress().getHostAddress()
            : host.replaceFirst(":[0-9]*$", ""));
         r.setVariable("SERVER_PORT", String.valueOf(socket.getLocalPort()));
         r.setVariable("SERVER_PROTOCOL", requestLine.length > 2 ? requestLine[2] : "HTTP/1.0");
         r.setVariable("REMOTE_ADDR", socket.getInetAddress().getHostAddress());
         r.setVariable("REMOTE_HOST", socket.getInetAddress().getHostName());
         r.setVariable("HTTPS", "OFF");
         r.setVariable("DOCUMENT_ROOT", c_documentRoot);

         Integer context;
         synchronized (c_requests)
         {
            context = new Integer(c_nextContext++);
         }
         c_requests.put(context, r);
         int status;
         try
         {
            status = dispatch(context.intValue(), r, requestLine[0]);
         }
         finally
         {
            c_requests.remove(context);
         }
         if (r.i_status != 0)
            status = r.i_status;

         byte[] body = r.i_out.toByteArray();
         StringBuffer head = new StringBuffer("HTTP/1.1 " + status + " "
            + (r.i_reason == null ? "" : r.i_reason) + "\r\n");
         for (int i = 0; i < r.i_replyHeaders.size(); i++)
         {
            String[] header = (String[]) r.i_replyHeaders.elementAt(i);
            if (!header[0].equalsIgnoreCase("Content-Length"))
               head.append(header[0] + ": " + header[1] + "\r\n");
         }
         head.append("Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n");
         OutputStream out = socket.getOutputStream();
         out.write(head.toString().getBytes(StandardCharsets.UTF_8));
         out.write(body);
         out.flush();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            socket.close();
         }
         catch (IOException e)
         {}
      }
   }

   // Runs the request through the engine and returns the status the engine gave back.
   private int dispatch(int context, Request r, String method) throws IOException
   {
      File page = new File(c_documentRoot, r.i_path);
      if (!method.equals("GET") || !r.i_path.endsWith(".shtml") || !page.isFile())
         return i_manager.service(context);

      String text = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      Matcher element = SERVLET_ELEMENT.matcher(text);
      int status = 200;
      int last = 0;
      while (element.find())
      {
         result.write(text.substring(last, element.start()).getBytes(StandardCharsets.UTF_8));
         r.setVariable("SERVLET_NAME", element.group(1));
         r.i_out.reset();
         int rc = i_manager.invokeSSI(context);
         if (rc != 0 && rc != 200)
            status = rc;
         result.write(r.i_out.toByteArray());
         last = element.end();
      }
      result.write(text.substring(last).getBytes(StandardCharsets.UTF_8));
      r.i_out = result;
      return status;
   }

   private static String readLine(InputStream in) throws IOException
   {
      StringBuffer line = new StringBuffer();
      for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
         if (c != '\r')
            line.append((char) c);
      return line.toString();
   }

   private static Request request(int context)
   {
      return (Request) c_requests.get(new Integer(context));
   }

   // Writes text into the caller's buffer as UTF-8 and a NUL.
   private static int answer(String text, byte[] value, int bufferSize)
   {
      if (text == null)
         return NativeStub.HTTPD_PARAMETER_ERROR;
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      if (bytes.length + 1 > bufferSize)
         return NativeStub.HTTPD_BUFFER_TOO_SMALL;
      System.arraycopy(bytes, 0, value, 0, bytes.length);
      value[bytes.length] = 0;
      return NativeStub.HTTPD_SUCCESS;
   }

   /*---------------------------------
    *  N A T I V E   M E T H O D S
    *--------------------------------*/

   public static int write(int context, byte[] buffer, int length)
   {
      Request r = request(context);
      if (r == null)
         return NativeStub.HTTPD_MISSING_HANDLE;
      r.i_out.write(buffer, 0, length);
      return NativeStub.HTTPD_SUCCESS;
   }

   public static int extract(int context, String header, byte[] value, int bufferSize)
   {
      Request r = request(context);
      if (r == null)
         return NativeStub.HTTPD_MISSING_HANDLE;
      if (header.equals("REQHDR"))
         return answer(String.join("\r\n", r.i_headers), value, bufferSize);
      return answer(r.header(header), value, bufferSize);
   }

   public static int set(int context, String header, String value)
   {
      Request r = request(context);
      if (r == null)
         return NativeStub.HTTPD_MISSING_HANDLE;
      if (!header.equalsIgnoreCase("Set-Cookie") && !header.equalsIgnoreCase("Set-Cookie2"))
      {
         for (int i = r.i_replyHeaders.size() - 1; i >= 0; i--)
            if (((String[]) r.i_replyHeaders.elementAt(i))[0].equalsIgnoreCase(header))
               r.i_replyHeaders.removeElementAt(i);
      }
      r.i_replyHeaders.addElement(new String[] {header, value});
      return NativeStub.HTTPD_SUCCESS;
   }

   public static int setReturnCode(int context, int returnCode, String reasonText)
   {
      Request r = request(context);
      if (r == null)
         return NativeStub.HTTPD_MISSING_HANDLE;
      r.i_status = returnCode;
      r.i_reason = reasonText;
      return NativeStub.HTTPD_SUCCESS;
   }

   public static int log_error(String errorText)
   {
      System.err.println(errorText);
      return NativeStub.HTTPD_SUCCESS;
   }

   public static int read(int context, byte[] buffer, int length)
   {
      Request r = request(context);
      if (r == null)
         return NativeStub.HTTPD_MISSING_HANDLE;
      System.arraycopy(r.i_body, 0, buffer, 0, Math.min(length, r.i_body.length));
      return NativeStub.HTTPD_SUCCESS;
   }

   public static int translate(int context, String source, byte[] value, int bufferSize)
   {
      return answer(new File(c_documentRoot, source).getPath(), value, bufferSize);
   }

   public static int getServerVariable(int context, String variable, byte[] value, int bufferSize)
   {
      Request r = request(context);
      if (r == null)
         return NativeStub.HTTPD_MISSING_HANDLE;
      return answer((String) r.i_variables.get(variable), value, bufferSize);
   }

   /**
    * One request under way and the response being built for it.
    */
   private static class Request
   {
      Vector i_headers = new Vector();      // request header lines, "Name: value"
      Hashtable i_variables = new Hashtable();
      String i_path;
      byte[] i_body;
      int i_status;
      String i_reason;
      Vector i_replyHeaders = new Vector(); // String[] {name, value}
      ByteArrayOutputStream i_out = new ByteArrayOutputStream();

      String header(String name)
      {
         for (int i = 0; i < i_headers.size(); i++)
         {
            String line = (String) i_headers.elementAt(i);
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
               return line.substring(colon + 1).trim();
         }
         return null;
      }

      void setVariable(String name, String value)
      {
         if (value != null)
            i_variables.put(name, value);
      }
   }
}
