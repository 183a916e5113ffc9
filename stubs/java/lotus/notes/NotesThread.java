/*
 * Stand-in for the web server's NotesThread, which attaches a thread to the server's back-end
 * classes. ServletManager calls sinitThread and stermThread when server.session.lockBEClasses is
 * true. There is no back end to attach a thread to here, so both do nothing.
 */
package lotus.notes;

public class NotesThread
{
   /**
    * Attaches the calling thread to the back-end classes; nothing to do here.
    */
   public static void sinitThread()
   {}

   /**
    * Detaches the calling thread from the back-end classes; nothing to do here.
    */
   public static void stermThread()
   {}
}
