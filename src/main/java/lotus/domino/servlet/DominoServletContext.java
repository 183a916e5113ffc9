/*
 * Gives servlets a view of the engine: a registry of servlets by name, attributes, logging, path
 * translation and MIME type lookup. The servlet and attribute tables are the caller's own
 * Hashtables, kept by reference, so a servlet registered or removed here is seen by the code that
 * passed the table in, and the other way round. Logging is forwarded to Domino.log and path
 * translation to NativeStub.translate. MIME types come from one static suffix table that is built
 * when the class loads and shared by every instance.
 */
package lotus.domino.servlet;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/************************************************************************
A Servlet context object is used by the servlet container to provide the servlet with a view of the environment it is running in during execution of the servlet
 ************************************************************************/

public class DominoServletContext implements ServletContext
{
    /**
     * Keyed by servlet name; a put under a name already present replaces the old servlet.
     */
    private Hashtable i_servlets;
    /**
     * Read by getAttribute and getAttributeNames, changed by setAttribute and removeAttribute.
     */
    private Hashtable i_attributes;
    
    /**
     * Neither table may be null, since the registry and attribute methods use them without a
     * check.
     */
    public DominoServletContext(Hashtable servlets, Hashtable attributes)
    {
        i_servlets = servlets;
        i_attributes = attributes;
    } 
/***************************************************************************
Returns the servlet container attribute with the given name, or null if there is no attribute by that name.
@param name a name for an attribute in the servlet context as a String.
@return the servlet container attribute with the given name, or null if there is no attribute by that name.
 ***************************************************************************/
 public Object getAttribute (String name)
   {
    // Attributes must be Strings: for a value of any other type the cast throws
    // ClassCastException, and an unknown name gives null.
    return (String) i_attributes.get (name);
   }
/***************************************************************************
Returns an enumeration of the names of the servlet container attributes.
@return an enumeration of the attribute names
 ***************************************************************************/
 public Enumeration getAttributeNames ()
   {
    return i_attributes.keys ();
   }
/***************************************************************************
Stores an attribute under the given name, replacing any attribute of that name.
@param name the name of the attribute
@param object the attribute to store
 ***************************************************************************/
 public void setAttribute (String name, Object object)
   {
    i_attributes.put (name, object);
   }
/***************************************************************************
Removes the attribute with the given name.
@param name the name of the attribute to remove
 ***************************************************************************/
 public void removeAttribute (String name)
   {
    i_attributes.remove (name);
   }
/***************************************************************************
There are no context-wide initialization parameters.
@return null
 ***************************************************************************/
 public String getInitParameter (String name)
   {
    return null;
   }
/***************************************************************************
There are no context-wide initialization parameters.
@return an empty enumeration
 ***************************************************************************/
 public Enumeration getInitParameterNames ()
   {
    return new Hashtable ().keys ();
   }
/***************************************************************************
Other contexts are not reachable from this one.
@return null
 ***************************************************************************/
 public ServletContext getContext (String uripath)
   {
    return null;
   }
/***************************************************************************
Request dispatching is not supported.
@return null
 ***************************************************************************/
 public RequestDispatcher getRequestDispatcher (String path)
   {
    return null;
   }
/***************************************************************************
Request dispatching is not supported.
@return null
 ***************************************************************************/
 public RequestDispatcher getNamedDispatcher (String name)
   {
    return null;
   }
/***************************************************************************
Resources are not served through the context.
@return null
 ***************************************************************************/
 public URL getResource (String path)
   {
    return null;
   }
/***************************************************************************
Resources are not served through the context.
@return null
 ***************************************************************************/
 public InputStream getResourceAsStream (String path)
   {
    return null;
   }
/***************************************************************************
Stores/Adds a servlet name and its servlet object in the server context.
@param servlet the servlet object to be registered
@param servletName the name of the servlet
 ***************************************************************************/
 public void putServlet (Servlet servlet, String servletName)
   {
    // Hashtable rejects null keys and values, so both the name and the servlet must be non-null.
    i_servlets.put (servletName, servlet);
   }
/***************************************************************************
Returns a Servlet with the specified servletName.
@param servletName the name of the servlet
@return a Servlet with the specified servletName.
 ***************************************************************************/
 public Servlet getServlet (String servletName)
   {
    // Returns null for a name that was never registered or has been removed.
    return (Servlet) i_servlets.get (servletName);
   }
/***************************************************************************
Returns an enumeration of all the servlets known by this servlet container
@return an enumeration of all the servlets known by this servlet container
 ***************************************************************************/
 public Enumeration getServlets ()
   {
    // Enumerates the Servlet objects in no defined order; getServletNames gives the matching keys.
    return i_servlets.elements ();
   }

/***************************************************************************
Returns an enumeration of all the servlet names known to this context.
@return an enumeration of all the servlet names known to this context
 ***************************************************************************/
 public Enumeration getServletNames ()
   {
    // The enumeration is built from the live table at the moment of the call.
    return i_servlets.keys();
   }

/***************************************************************************
Removes a servlet from the servlet container
@param servletName the name of the servlet to be removed
 ***************************************************************************/
 public void removeServlet (String servletName)
   {
    // Removing a name that is not there does nothing, and the servlet is only dropped from the
    // table, not shut down.
    i_servlets.remove(servletName);
   }
/***************************************************************************
Implements ServletContext
Writes information to the servlet log.
@param msg a String specifying the message to be written to the log file.
 ***************************************************************************/
public void log (String msg)
{ Domino.log (msg); }
/***************************************************************************
Implements ServletContext
Writes information to the servlet log.
@param excep the Exception to be reported
@param msg  the descriptive error message
 ***************************************************************************/
public void log (Exception excep, String msg)
{ Domino.log (excep, msg); }
/***************************************************************************
Implements ServletContext
Writes information and a stack trace to the servlet log.
@param msg a String specifying the error message to be written to the log file
@param excep a Throwable error
 ***************************************************************************/
public void log (String msg, Throwable excep)
{ Domino.log (excep, msg); }

/****************************************************************************
 Closes the file used by the servlet log. Does nothing here.
 *****************************************************************************/
public void closeServletLog(){
}
/***************************************************************************
 Implements ServletContext
Returns the name and version of the servlet container on which the servlet is running.
@return "Domino Servlet Engine/JSDK2.0"
*******************************************************************************/
public String getServerInfo()
{ return "Domino Servlet Engine/JSDK2.0"; }

//get JSDK version
public int getMajorVersion(){return 2;}
/**
 * Together with getMajorVersion this reports version 2.1.
 */
public int getMinorVersion(){return 1;}

/***************************************************************************
Implements ServletContext
Applies alias rules to the specified virtual path and returns the corresponding real path.
@param path a String specifying a virtual path
@return a String specifying the real path, or null when the request to translate the virtual path could not be mapped to a real path.
*******************************************************************************/
public String getRealPath(String path)
{
  try
    {
    // There is no request here, so NO_CONTEXT is passed to NativeStub.translate. Any native
    // failure becomes null, which the interface uses for a path that cannot be translated.
    return NativeStub.translate (NativeStub.NO_CONTEXT, path);
    }
  catch (NativeStubException e)
    {
    return null;
    }	
}
/********************************************************************************
 Implements ServletContext
Returns the MIME type of the specified file.
If the MIME type is unknown, this method returns null. 
@param fileName a String specifying the name of the file
@return  MIME type of the given filename.
 *******************************************************************************/
public String getMimeType(String fileName)
{
	// Only the text after the last dot counts, so a.tar.gz gives gz. The lookup is case-sensitive,
	// which is why the table lists both jpg and JPG; Jpg finds nothing and returns null.
	int pos = fileName.lastIndexOf('.');
      String suffix;
      // A name with no dot maps to the single-space key, which the table sends to text/plain, so
      // README gives text/plain. The dot search also covers directory parts: dir.v1/notes gives
      // the suffix v1/notes and so null.
      if(pos < 0)
        suffix = " ";
      else suffix = fileName.substring(pos + 1);
      return (String)table.get(suffix);
} 

// a hashtable mapping file suffixes to MIME types
static Hashtable table;
/**
 * Filled once when the class is initialized. The table has package visibility and is shared by all
 * contexts, so a put from elsewhere in the package changes lookups for every instance.
 */
static 
{
  table = new Hashtable();
  //map some common suffixes
  table.put ("ai","application/postscript");
  table.put ("aiff","audio/x-aiff");
  table.put ("aifc","audio/x-aiff");
  table.put ("aif","audio/x-aiff");
  table.put ("au","audio/basic");
  table.put ("asm","text/x-asm");
  table.put ("bcpio","application/x-bcpio");
  table.put ("bin","application/octet-stream");
  table.put ("bmp","image/bmp");
  table.put ("bsh","application/x-bsh");
  table.put ("CCAD","application/clariscad");
  table.put ("cdf","application/x-netcdf");
  table.put ("class","application/octet-stream");
  table.put ("cpio","application/x-cpio");
  table.put ("csh","application/x-csh");
  table.put ("DRW","application/drafting");
  table.put ("dwg","application/acad");
  // Upper-case entries such as DWG exist because getMimeType matches suffixes case-sensitively.
  table.put ("DWG","application/acad");
  table.put ("dvi","application/x-dvi");
  table.put ("dxf","application/dxf");
  table.put ("DXF","application/dxf");
  table.put ("eps","application/postscript");
  table.put ("gtar","application/x-gtar");
  table.put ("hdf","application/x-hdf");
  table.put ("html","text/html");
  table.put ("htm","text/html");
  table.put ("htmls","text/x-ssi-html");
  table.put ("ief","image/ief");
  table.put ("igs","application/iges");
  table.put ("iges","application/iges"); 
  table.put ("jpg","image/jpeg");
  table.put ("JPG","image/jpeg");
  table.put ("JPE","image/jpeg");
  table.put ("jpe","image/jpeg");
  table.put ("JPEG","image/jpeg");
  table.put ("jpeg","image/jpeg");
  table.put ("ksh","application/x-ksh");
  table.put ("latex","application/x-latex");
  table.put ("IGS","application/iges");
  table.put ("IGES","application/iges"); 
  table.put ("lwp","application/x-wordpro"); //LotusWordPro
  table.put ("list","text/plain");
  table.put ("lst","text/plain");
  table.put ("man","application/x-troff-man");
  table.put ("me","application/x-troff-me");
  table.put ("mime","www/mime");
  table.put ("mjpg","video/x-motion-jpeg");
  table.put ("MPG","video/mpeg");
  table.put ("mpg","video/mpeg");
  table.put ("MPE","video/mpeg");
  table.put ("mpe","video/mpeg");
  table.put ("MPEG","video/mpeg");
  table.put ("mpeg","video/mpeg");
  table.put ("ms","application/x-troff-ms");
  table.put ("nc","application/x-netcdf");
  table.put ("oda","application/oda");
  table.put ("pcl","application/x-pcl");
  table.put ("pdf","application/pdf");
  table.put ("pnm","image/x-portable-anymap");
  table.put ("pbm","image/x-portable-bitmap");
  table.put ("pgm","image/x-portable-graymap");
  table.put ("png","image/png");
  table.put ("ppm","image/x-portable-pixmap");
  table.put ("pre","application/x-freelance"); //freelance
  table.put ("prz","application/x-freelance"); //freelance
  table.put ("prs","application/x-freelance"); //freelance
  table.put ("prt","application/pro_eng");
  table.put ("PRT","application/pro_eng");
  table.put ("PS","application/postscript");
  table.put ("ps","application/postscript");
  table.put ("roff","application/x-troff");
  table.put ("rtf","application/x-rtf");
  table.put ("ras","image/cmu-raster");
  table.put ("rgb","image/x-rgb");
  table.put ("set","application/set");
  table.put ("SET","application/set");
  table.put ("sh","application/x-sh");
  table.put ("shar","application/x-shar");
  table.put ("snd","audio/basic");
  table.put ("SOL","application/solids"); 
  table.put ("src","application/x-wais-source");
  table.put ("stp","application/STEP");
  table.put ("STP","application/STEP");
  table.put ("step","application/STEP");
  table.put ("STEP","application/STEP");
  table.put ("stl","application/SLA");
  table.put ("STL","application/SLA");
  table.put ("sv4cpio","application/x-sv4cpio");
  table.put ("sv4crc","application/x-sv4crc");
  table.put ("t","application/x-troff");
  table.put ("tcl","application/x-tcl");
  table.put ("tex","application/x-tex");
  table.put ("texi","application/x-texinfo");
  table.put ("texinfo","application/x-texinfo");
  table.put ("tif","image/tiff");
  table.put ("tiff","image/tiff");
  table.put ("tr"," application/x-troff");
  table.put ("uil","text/x-uil");
  table.put ("unv","application/i-deas");
  table.put ("UNV","application/i-deas");
  table.put ("uu","text/x-uuencode");
  table.put ("vda","application/vda");
  table.put ("VDA","application/vda");
  table.put ("wk1","application/x-123");
  table.put ("wav","audio/x-wav");
  table.put ("gif","image/gif");
  table.put ("xbm","image/x-xbitmap");
  table.put ("xpm","image/x-xpixmap");
  table.put ("xwd","image/x-xwindowdump");
  table.put ("shtml", "text/x-ssi-html");
  //mapping text files to text/plain
  table.put ("c","text/plain");
  table.put ("h","text/plain");
  table.put ("C","text/plain");
  table.put ("cc","text/plain");
  table.put ("hh","text/plain");
  table.put ("java","text/plain");
  table.put ("m","text/plain");
  table.put ("f90","text/plain");
  table.put ("txt","text/plain");
  table.put ("rtx","text/richtext");
  table.put ("tsv","text/tab-separated-values");
  table.put ("etx","text/x-setext");
  table.put ("qt","video/quicktime");
  table.put ("mov","video/quicktime");
  table.put ("avi","video/x-msvideo");
  table.put ("movie"," video/x-sgi-movie");
  table.put ("gz", "multipart/x-gzip");
  table.put ("zip", "multipart/x-zip");
  table.put ("tar", "multipart/x-tar");
  table.put ("ustar", " multipart/x-ustar");
  table.put ("cxx","text/plain");
  table.put ("for","text/plain");
  table.put ("mar","text/plain");
  table.put ("log","text/plain");
  table.put ("com","text/plain");
  table.put ("sdml","text/plain");
  table.put ("def","text/plain");
  table.put ("conf","text/plain");
  //default case of no suffix
  table.put (" ", "text/plain");

}

}
