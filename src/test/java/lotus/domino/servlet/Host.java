/*
 * Starts a ServletHost on a server directory and talks raw HTTP/1.1 to it, one request per
 * connection. Before the host starts, the constructor writes the two properties files and points
 * System.out and System.err at a single in-memory buffer, so everything printed from start-up
 * onward can be read back through output. stop ends the host first and then restores the saved
 * streams, so serverTerm's message is captured too. send writes one request, reads until the
 * server closes the socket, and hands the text to Reply, which splits it into status, headers and
 * body.
 */
package lotus.domino.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.ServletHost;

/**
 * Starts the host stand-in on a server directory, capturing what the engine prints, and sends it
 * requests.
 */
class Host
{
   File i_dir;
   ServletHost i_host;
   /**
    * This holds everything printed since construction and is never cleared.
    */
   ByteArrayOutputStream i_output = new ByteArrayOutputStream();
   /**
    * These are the streams in place when this Host was built, so a Host built while another is
    * still running would save that Host's buffer instead of the console.
    */
   private PrintStream i_stdout = System.out;
   private PrintStream i_stderr = System.err;

   /**
    * Writes servlets.properties and servletmanager.properties into a new server directory and
    * starts the host on it.
    */
   Host(String servlets, String manager) throws IOException
   {
      this(Files.createTempDirectory("engine").toFile(), servlets, manager);
   }

   /**
    * Taking the directory lets a test restart on the same directory, keeping files such as the
    * saved session data.
    */
   Host(File dir, String servlets, String manager) throws IOException
   {
      i_dir = dir;
      // domino/html is the document root the host uses for .shtml pages and path translation.
      new File(dir, "domino/html").mkdirs();
      write("servlets.properties", servlets);
      write("servletmanager.properties", manager);
      PrintStream capture = new PrintStream(i_output, true);
      System.setOut(capture);
      System.setErr(capture);
      // Port 0 lets the host bind any free port, which send reads back through getPort.
      i_host = new ServletHost(dir.getPath(), 0);
   }

   void write(String name, String text) throws IOException
   {
      Files.write(new File(i_dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   String output()
   {
      return new String(i_output.toByteArray(), StandardCharsets.UTF_8);
   }

   void stop()
   {
      i_host.stop();
      System.setOut(i_stdout);
      System.setErr(i_stderr);
   }

   Reply get(String path, String... headers) throws IOException
   {
      // An empty body means no Content-Length header is sent.
      return send("GET", path, "", headers);
   }

   /**
    * Sends one request with the given body and header lines and reads the whole reply.
    */
   Reply send(String method, String path, String body, String... headers) throws IOException
   {
      Socket socket = new Socket("127.0.0.1", i_host.getPort());
      try
      {
         byte[] content = body.getBytes(StandardCharsets.UTF_8);
         // The Host header is always sent, and the host takes the server name from it.
         StringBuffer request = new StringBuffer(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
         for (int i = 0; i < headers.length; i++)
            request.append(headers[i] + "\r\n");
         // The host reads exactly Content-Length bytes of body, or none when the header is absent.
         if (content.length > 0)
            request.append("Content-Length: " + content.length + "\r\n");
         OutputStream out = socket.getOutputStream();
         out.write((request + "\r\n").getBytes(StandardCharsets.UTF_8));
         out.write(content);
         InputStream in = socket.getInputStream();
         // readAllBytes returns only when the host closes the connection after the reply.
         return new Reply(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      finally
      {
         socket.close();
      }
   }

   static class Reply
   {
      int i_status;
      String i_reason;
      String i_head;
      String i_body;

      Reply(String text)
      {
         // The first blank line divides head from body; a reply without one makes substring throw.
         int end = text.indexOf("\r\n\r\n");
         i_head = text.substring(0, end);
         i_body = text.substring(end + 4);
         // The limit of 3 keeps spaces in the reason, so "HTTP/1.1 403 Keep out" gives 403 and
         // "Keep out", and an empty reason gives "".
         String[] status = i_head.split("\r\n")[0].split(" ", 3);
         i_status = Integer.parseInt(status[1]);
         i_reason = status[2];
      }

      /**
       * The value of the first header of that name, or null.
       */
      String header(String name)
      {
         String[] lines = i_head.split("\r\n");
         // Starting at 1 skips the status line, and the name matches in any case.
         for (int i = 1; i < lines.length; i++)
            if (lines[i].toLowerCase().startsWith(name.toLowerCase() + ": "))
               return lines[i].substring(name.length() + 2);
         return null;
      }

      /**
       * The session id from the SessionID cookie the reply sets.
       */
      String sessionId()
      {
         // From "SessionID=abc; path=/" this keeps abc; a header that does not match comes back
         // whole, and a reply without Set-Cookie throws.
         return header("Set-Cookie").replaceFirst("SessionID=([^;]*).*", "$1");
      }
   }
}
