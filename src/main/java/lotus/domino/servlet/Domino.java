package lotus.domino.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class contains helper methods for retrieving this server's configuration
 * properties and for logging messages.
 */
public final class Domino
{
   // private constructor to prevent instantiation from outside this class
   private Domino()
   {}

   /**
    * Initialize the instance variables of the Domino class. Do NOT automatically
    * load initial settings (via call to loadServerProperties()).
    */
   public static void init()
   {
      c_servletManagerProps = new Properties();
      c_servletsProps = new Properties();
      c_extensionMap = null;
      c_classToAliasMap = null;
      c_out = System.out;
      c_err = System.err;

      ResourceBundle rb = null;
      Locale mylocale = null;

      try
      {
         if (System.getProperty("user.region") == null)
            mylocale = new Locale( System.getProperty("user.language"), "" );
         else
            mylocale = new Locale( System.getProperty("user.language"),
               System.getProperty("user.region"));
      }
      catch (Exception e)
      {
         System.err.println("Unable to obtain system locale. Defaulting to English.");
         mylocale = new Locale("en", "US");
      }
      c_resBundle = (PropertyResourceBundle)ResourceBundle.getBundle(RESBUNDLE_FILE, mylocale);
   }

   /**
    * This method is called to signal the end of this servlet instance. This
    * method clears the instance variables of this class.
    */
   public static void term()
   {
      c_servletManagerProps = null;
      c_servletsProps = null;
      c_extensionMap = null;
      c_classToAliasMap = null;
      c_resBundle = null;
      c_out = System.out;
      c_err = System.err;
   }

   /**
    * Load the server's initial settings. This method with the set of properties
    * and settings to configure the servlet engine.
    * <P>
    * This method will load the following properties files if they are
    * located within the specified directory.
    * <UL>
    *   <LI><i>DominoServerDirectory</i>/domino.properties</LI>
    *   <LI><i>DominoServerDirectory</i>/servletmanager.properties</LI>
    *   <LI><i>DominoServerDirectory</i>/servlets.properties</LI>
    * </UL>
    * <P>
    * @param dominoServerDirectory the fully qualified path to the local
    * Domino server's installation directory. This directory contains data
    * information for the server.
    */
   public static void loadServerProperties(String dominoServerDirectory)
   {
      // load the Notes Servlet Engine properties (common Domino settings)
      String fullPath = dominoServerDirectory + File.separator + "domino.properties";
      loadProperties(c_servletManagerProps, fullPath);

      // load the Notes Servlet Engine properties (Servlet Engine settings)
      fullPath = dominoServerDirectory + File.separator + "servletmanager.properties";
      loadProperties(c_servletManagerProps, fullPath);

      // load the servlet configuration properties
      fullPath = dominoServerDirectory + File.separator + "servlets.properties";
      loadProperties(c_servletsProps, fullPath);

      // load the debug flags and the default global settings
      loadDebugFlags();
      loadDefaultGlobalSettings();
   }

   /**
    * Loads the properties in the specified file into the properties object.
    * If the file doesn't exist, we simply do nothing.
    */
   private static void loadProperties(Properties props, String fileName)
   {
      try
      {
         FileInputStream fis = new FileInputStream(fileName);
         props.load(fis);
         fis.close();
      }
      catch (IOException ioe)
      {
         // properties not found, use defaults
      }
   }

   /**
    * Load the server's debug settings.
    */
   private static void loadDebugFlags()
   {
      if (getBoolProp("server.debug.init", false))
         setTracing(INIT, true);
      if (getBoolProp("server.debug.service.request", false))
         setTracing(SERVICE_REQUEST, true);
      if (getBoolProp("server.debug.request.data", false))
         setTracing(REQUEST_DATA, true);
      if (getBoolProp("server.debug.response.headers", false))
         setTracing(RESPONSE_HEADERS, true);
      if (getBoolProp("server.debug.signal", false))
         setTracing(SIGNAL, true);
      if (getBoolProp("server.debug.exception.tracing", false))
         setTracing(EXCEPTION_TRACING, true);
      if (getBoolProp("server.debug.servlet.manager", false))
         setTracing(SERVLET_MANAGER, true);
      if (getBoolProp("server.debug.classloader", false))
         setTracing(CLASSLOADER, true);
      if (getBoolProp("server.debug.classloader.verbose", false))
         setTracing(CLASSLOADER_VERBOSE, true);
      if (getBoolProp("server.debug.session.context", false))
         setTracing(SESSION_CONTEXT, true);

      // This property enables all tracing without having to set each
      // flag above. It must come after the rest of the debug flag
      // loading above (this setTracing() method call replaces the
      // existing flags).
      if (getBoolProp("server.debug.all", false))
         setTracing(ALL);

      // report the resulting flags when servlet manager tracing is on
      trace("msg.tracing_flags", Integer.toHexString(c_debugFlags), SERVLET_MANAGER);

      // Override all the previous settings with the server debugFlags
      // property if it is set
      int debugFlags = Domino.getIntProp("server.debugFlags", NONE);
      if (debugFlags != NONE)
      {
         // override previous tracing flags
         Domino.setTracing(debugFlags);
         trace("msg.tracing_flags", Integer.toHexString(c_debugFlags), SERVLET_MANAGER);
      }
   }

   /**
    * Load the server's common global properties. That is, properties
    * that are used so often that its worth going ahead at load time
    * and grabbing them (and storing them in static members) for quick
    * access later.
    */
   private static void loadDefaultGlobalSettings()
   {
      sessionCookieName = Domino.getStringProp("server.session.cookie.name", SESSION_ID);
      maxCookiesPerRequest = Domino.getIntProp("server.maxcookiespersession", MAX_COOKIES_PER_REQ);
      sendSetCookie2Header = getBoolProp("server.sendSetCookie2Header", true);
      waitForSessionThread = getBoolProp("server.waitforsessionthread", false);
      gcOnShutdown = getBoolProp("server.gconshutdown", false);
      useClassLoader = getBoolProp("server.useclassloader", true);
      allowSessionIdFromURL = getBoolProp("server.allowsessionidfromurl", false);
      allowSessionIdFromCookie = getBoolProp("server.allowsessionidfromcookie", true);
      String osname = System.getProperty("os.name");
      if (osname.equals("OS/390")||osname.equals("z/OS"))
         defaultCharset = Domino.getStringProp("server.defaultcharset", "Cp1047");
      else
         defaultCharset = Domino.getStringProp("server.defaultcharset", DEFAULT_CHARSET);
      servletURI = Domino.getStringProp("server.servleturi", SERVLET_URI);

      // These are in servlets.properties rather than in the servlet
      // manager properties, so read them directly from c_servletsProps.
      String strValue = c_servletsProps.getProperty("servlets.commasNotDelimitersInCookieHeader");
      commasNotDelimitersInCookieHeader = strValue!=null ? strValue.equals("true") : false;
      strValue = c_servletsProps.getProperty("servlets.debugCookies");
      debugCookies = strValue!=null ? strValue.equals("true") : false;

      if (!servletURI.endsWith("/"))
         servletURI += "/";
      servletUriLen = servletURI.length();
      servletURI = servletURI.toLowerCase();

      allowPackageNames = Domino.getBoolProp("server.allowpackagenames",
                                             false);
   }

   // helper method to print null value for the value the user is looking up
   private static final String nullValue(String value)
   {
      if (value == null)
         return "null";
      else
         return value;
   }

   /**
    * Retrieves a boolean property from the common servlet manager
    * properties file.
    *
    * @param name the name of the key to lookup in the properties file
    * @param defaultValue default value to return if the property is not set
    * @return boolean value of the retrieved property or the defaultValue if
    * the property is not set
    */
   public static boolean getBoolProp(String name, boolean defaultValue)
   {
      String rtn = c_servletManagerProps.getProperty(name);
      trace("msg.property_key", name, nullValue(rtn), new Boolean(defaultValue), SERVLET_MANAGER);
      return (rtn!=null ? rtn.equals("true") : defaultValue);
   }

   /**
    * Retrieves a long property from the common servlet manager
    * properties file.
    *
    * @param name the name of the key to lookup in the properties file
    * @param defaultValue default value to return if the property is not set
    * @return long value of the retrieved property or the defaultValue if
    * the property is not set
    */
   public static long getLongProp(String name, long defaultValue)
   {
      String rtn = c_servletManagerProps.getProperty(name);
      trace("msg.property_key", name, nullValue(rtn), new Long(defaultValue), SERVLET_MANAGER);

      long rtnVal = defaultValue;
      if (rtn != null && rtn.trim().length() > 0)
      {
         try
         {
            rtnVal = Long.parseLong(rtn);
         }
         catch (NumberFormatException nfe)
         {
            // leave value at default value
         }
      }
      return rtnVal;
   }

   /**
    * Retrieves a int property from the common servlet manager
    * properties file.
    *
    * @param name the name of the key to lookup in the properties file
    * @param defaultValue default value to return if the property is not set
    * @return int value of the retrieved property or the defaultValue if
    * the property is not set
    */
   public static int getIntProp(String name, int defaultValue)
   {
      String rtn = c_servletManagerProps.getProperty(name);
      trace("msg.property_key", name, nullValue(rtn), new Integer(defaultValue), SERVLET_MANAGER);

      int rtnVal = defaultValue;
      if (rtn != null && rtn.trim().length() > 0)
      {
         try
         {
            rtnVal = Integer.parseInt(rtn);
         }
         catch (NumberFormatException nfe)
         {
            // leave value at default value
         }
      }
      return rtnVal;
   }

   /**
    * Retrieves a String property from the common servlet manager
    * properties file.
    *
    * @param name the name of the key to lookup in the properties file
    * @param defaultValue default value to return if the property is not set
    * @return String value of the retrieved property or the defaultValue if
    * the property is not set
    */
   public static String getStringProp(String name, String defaultValue)
   {
      String rtn = c_servletManagerProps.getProperty(name, defaultValue);
      trace("msg.property_key", name, nullValue(rtn), defaultValue, SERVLET_MANAGER);
      return rtn;
   }

   /**
    * This method retrieves the set of initialization parameters for
    * the specified servlet from the servlet's configuration file.
    * <P>
    * The lookup logic searches the shared properties Hashtable.
    *
    * @param servletCodeName the code (aka class name) of the servlet to retrieve
    * the initialization parameters for
    * @return a Hashtable containing the set of initialization parameters
    * declared in the configuration file for the specified servlet (that servlet's
    * code name). If no initArgs property exists for the servlet, an empty
    * Hashtable is returned; if the property exists but yields no parameters,
    * null is returned.
    */
   public static Hashtable getInitParameters(String servletCodeName)
   {
      // check for servlet specific parameters - put them in the hashtable if they exist
      String initArgsStr = c_servletsProps.getProperty("servlet." + servletCodeName + ".initArgs");

      // save initial hashable space and time by defaulting to this value
      Hashtable h = new Hashtable(PARAM_HTABSIZE);
      if (initArgsStr == null)
      {
         // no servlet initArgs parameters specified
         return h;
      }

      // the servlet.<codeName>.initArgs property does exist, let's parse it
      StringTokenizer st = new StringTokenizer(initArgsStr, ",");
      while (st.hasMoreTokens())
      {
         String aToken = st.nextToken().trim();

         // search for an equals sign to extract a property
         int index = aToken.indexOf("=");
         if (index == -1)
         {
            // no equals = simply insert token as flag parameter
            h.put(aToken, "");
         }
         else
         {
            // equals found = insert parm = value pair
            h.put(aToken.substring(0, index), aToken.substring(index+1));
         }
      }

      // return hashtable with properties read in from properties file
      return h.size() > 0 ? h : null;
   }

   /**
    * Builds a list of servlet names that are to be loaded (their init
    * method called) at server start. This list is retrieved from the
    * servlets.startup property in the servlets.properties file.
    *
    * @return a String array of alias codes for each servlet in the
    * startup list
    */
   public static String[] getStartupList()
   {
      String startupList = c_servletsProps.getProperty("servlets.startup");
      if (startupList != null)
      {
         // We parse into a vector to avoid limiting the number of entries.
         Vector tokens = new Vector();
         StringTokenizer st = new StringTokenizer(startupList, " ");
         while (st.hasMoreTokens())
         {
            String aToken = st.nextToken().trim();
            if (aToken.length() > 0)
               tokens.addElement(aToken);
         }
         if (tokens.size() > 0)
         {
            String rtnval[] = new String[tokens.size()];
            for (int i=0; i<tokens.size(); i++)
               rtnval[i] = (String) tokens.elementAt(i);
            return rtnval;
         }
      }
      return null;
   }

   /**
    * Retrieves the code name (ie, class name) of the servlet for
    * the specified alias name. If an alias property does not exist,
    * the specified alias name (the passed in servletAliasName argument
    * value) is simply returned. This enables a different shortcut, the
    * aliases do not have to be explicitly set for each servlet IF the
    * alias name is the same as the servlet code name. Please note,
    * this flexibility does enable bypassing these code name aliases,
    * by directly specifying the servlet code name (ie, a servlet class
    * name).
    * <P>
    * The lookup logic searches the shared properties Hashtable.
    *
    * @param servletAliasName the alias name of the servlet to retrieve
    * the properties object for
    * @return the servlet's class name
    */
   public static String getNameFromAlias(String servletAliasName)
   {
      if (servletAliasName == null) return null;

      StringBuffer buf = new StringBuffer("servlet.");
      buf.append(servletAliasName);
      buf.append(".code");

      // make sure this alias code name is actually set
      String code = c_servletsProps.getProperty(buf.toString());
      if (code == null)  code = servletAliasName;  // copy by default

      return code;
   }

   // private method to return the Hashtable full of extensions
   // to servlet aliases mappings.
   private static synchronized Hashtable getExtensionMap()
   {
      // Return the extension map if it already exists.
      if (c_extensionMap != null)
         return c_extensionMap;

      // Otherwise we need to bite the bullet and do this
      trace("msg.building_ext_map", SERVLET_MANAGER);

      // create the new map
      c_extensionMap = new Hashtable();

      // cycle through all servlet properties, looking for extensions
      Enumeration e = c_servletsProps.propertyNames();
      while (e.hasMoreElements())
      {
         String aKey = (String) e.nextElement();
         if (aKey.startsWith("servlet.") == true &&
             aKey.endsWith(".extension") == true)
         {
            // we found an extension property...
            int startIndex = "servlet.".length();
            int endIndex = ".extension".length();
            if (aKey.length() <= startIndex+endIndex)
            {
               // this can't be a valid extension property, there is no data
               // for the mapping, just the alias
               continue;
            }

            // extract the alias name from this property
            String alias = aKey.substring(startIndex, aKey.length()-endIndex);

            String exts = c_servletsProps.getProperty(aKey);

            // we have a list of file extensions, parse them out
            StringTokenizer st = new StringTokenizer(exts, " ");
            while (st.hasMoreTokens())
            {
               String anExt = st.nextToken().trim();
               if (anExt.length() > 0)
               {
                  // valid file extension found, add to Hashtable map
                  trace("msg.adding_servlet_ext", alias, anExt, SERVLET_MANAGER);
                  c_extensionMap.put(anExt, alias);
               }
            }
         }
      }

      return c_extensionMap;
   }

   // private method to return the Hashtable full of servlet classnames
   // mapping back to their alias
   private static synchronized Hashtable getClassToAliasMap()
   {
      // Return the class to alias map if it already exists.
      if (c_classToAliasMap != null)
         return c_classToAliasMap;

      // Otherwise we need to bite the bullet and do this
      trace("msg.building_class_to_alias_map", SERVLET_MANAGER);

      // create the new map
      c_classToAliasMap = new Hashtable();

      // cycle through all servlet properties, looking for codes
      Enumeration e = c_servletsProps.propertyNames();
      while (e.hasMoreElements())
      {
         String aKey = (String) e.nextElement();
         if (aKey.startsWith("servlet.") == true &&
             aKey.endsWith(".code") == true)
         {
            // we found the code property...
            int startIndex = "servlet.".length();
            int endIndex = ".code".length();
            if (aKey.length() <= startIndex+endIndex)
            {
               // this can't be a valid code property, there is no data
               // continue anyway
               continue;
            }

            // extract the alias name from this property
            String alias = aKey.substring(startIndex, aKey.length()-endIndex);

            // the c_servletsProps properties value is the servlet's class name
            String code = c_servletsProps.getProperty(aKey);
            trace("msg.adding_class_to_alias", code, alias, SERVLET_MANAGER);

            // add to Hashtable map using the servlet code as the key.
            c_classToAliasMap.put(code, alias);
         }
      }
      return c_classToAliasMap;
   }

   // private method to return the servlet alias mapped to the unknown
   // file extension specified
   private static String mapFileExtensionToServlet(String ext)
   {
      Hashtable map = getExtensionMap();
      return (String) map.get(ext);
   }

   // private method to return the servlet alias mapped to the unknown
   // file path specified. Path should start with servletURI
   private static String mapFilePathToServlet(String path)
   {
      String model = path.toLowerCase();
      if (model.startsWith(servletURI) == true)
      {
         // Only consider servlet names within the servlet path prefix
         // (servletURI, /servlet/ by default).
         String anAlias = path.substring(servletUriLen);
         int index = anAlias.indexOf('/');
         if (index >= 0)
            anAlias = anAlias.substring(0, index);

         // Looks like we may have a query string. Chop off the query
         // string from the alias name
         index = anAlias.indexOf('?');
         if (index >= 0)
            anAlias = anAlias.substring(0, index);

         // return the alias code we found
         return anAlias;
      }

      // no alias found
      return null;
   }

   /**
    * This determines whether a servlet name is acceptable it
    * could be an attempt by a malicious user to execute arbitrary
    * code. If package names are allowed, make sure that
    * the servlet name does not start with one of the special packages
    * (core Java and Notes/Domino packages).
    *
    */

   public static boolean badServletName(String name)
   {
      if (allowPackageNames)
      {
         for (int i = 0; i < specialPackages.length; i++)
         {
            if (name.startsWith(specialPackages[i]))
            {
               return true;
            }
         }

         return false;
      }
      else if (name.indexOf('.') != -1)
      {
         return true;
      }
      else
      {
         return false;
      }
   }


   /**
    * Determines the servlet alias for the specified servlet path.
    * <P>
    * The lookup logic is as follows:
    * <OL>
    *   <LI>if path prefix = servletURI, return servlet name (ie, path between 'servlet' and next '/'),
    *       or null if that name is a servlet class name or a rejected name</LI>
    *   <LI>else (not an URI-to-servlet mapping), extract file extension (ie, after last dot '.' in string)</LI>
    *   <LI>if file extension is found, map extension to servlet alias and return name</LI>
    *   <LI>else, return null</LI>
    * </OL>
    * <P>
    * The routine to map the file extension into a servlet alias name scans the
    * set of extension properties in the servlet configuration file.
    *
    * @param path the unknown servlet path
    * @return the servlet name/alias
    */
   public static String mapServletURI(String path)
   {
      // first we need to check for the servlet name in the path
      String rtn = mapFilePathToServlet(path);
      if (rtn != null)
      {
         // make sure we don't match on the code name for
         // the servlet (should use the alias)
         Hashtable h = getClassToAliasMap();
         if (h.get(rtn) != null)
            return null;
      }

      // to prevent java.util.jar.JarInputStream and other core
      // library classes from getting loaded, do a simple security
      // check on the servlet name.
      if (rtn != null && badServletName(rtn))
      {
         // something is amiss - exit here and return not found
         rtn = null;
         return rtn;
      }

      if (rtn == null)
      {
         // could not find servlet in path, must be file extension
         int pos = path.lastIndexOf(".");
         if (pos >= 0)
         {
            // file extension exists
            int pos2 = path.indexOf("/", pos);
            String ext = null;
            if (pos2 > 0)
               ext = path.substring(pos+1, pos2);
            else
               ext = path.substring(pos+1);
            rtn = mapFileExtensionToServlet(ext);
         }
      }

      return rtn;
   }

   /**
    * Strips any extra path data following the file extension from the
    * specified servlet path for extension mapped servlets.
    * <P>
    * The lookup logic is as follows:
    * <OL>
    *   <LI>if path prefix = servletURI, return servletURI + servlet name</LI>
    *   <LI>else (not an URI-to-servlet mapping), extract file extension (ie, after last dot '.' in string)</LI>
    *   <LI>if file extension is mapped to a servlet, return the path up to the end of the extension</LI>
    *   <LI>else, return the specified path unchanged</LI>
    * </OL>
    *
    * @param path the unknown servlet path
    * @return the cleaned servlet name/alias path
    */
   public static String calcServletPath(String path)
   {
      String rtn = mapFilePathToServlet(path);
      if (rtn != null)
         return servletURI + rtn;

      // could not find servlet in path, must be file extension
      int pos = path.lastIndexOf(".");
      if (pos >= 0)
      {
         // file extension exists
         int pos2 = path.indexOf("/", pos);
         String ext = null;
         if (pos2 > 0)
            ext = path.substring(pos+1, pos2);
         else
            ext = path.substring(pos+1);
         String possibleServlet = mapFileExtensionToServlet(ext);
         if (possibleServlet != null)
         {
            // we found an alias, strip off any trailing path data
            if (pos2 > 0)
               rtn = path.substring(0, pos2);
            else
               rtn = path;
         }
         else
         {
            // could not find an extension mapping, leave as is
            rtn = path;
         }
      }
      else
      {
         rtn = path;
      }

      return rtn;
   }

   /**
    * This is a helper method to parse the charset name from a given Content-Type
    * header value. If the charset cannot be determined from the Content-Type
    * header, a default charset name is used. The default charset value is not
    * set by this method so as it allows the client to programmically set the
    * default by itself.
    * <P>
    * <B>NOTE: When specifying a null value for the defaultCharsetName parameter,
    * clients should be extra careful when reading data from the servlet's
    * stream/reader. All data must be properly read, otherwise problems will be
    * encountered when retrieving servlet parameters during the servlets lifecycle.
    *
    * @param contentType the 'Content-Type' header value
    * @param defaultCharsetName the IANA standard name for the default charset to
    * use when a charset name cannot be determined from the specified Content-Type
    * header value
    * @return the charset to be used or the specified default charset if a charset
    * cannot be determined from the data.
    */
   public static String getCharEncodingFromContentType(String contentType, String defaultCharsetName)
   {
      // leave content type as is to get the charset
      if (contentType == null)  return defaultCharsetName;

      // extract the character set that the content is written in
      String charset = defaultCharsetName;
      int index = contentType.indexOf(CHARSET_EQ);
      if (index == -1)
         return defaultCharsetName;  // not found

      charset = contentType.substring(index+CHARSET_EQ.length());

      // strip any parameters that follow the charset
      int index2 = charset.indexOf(";");
      if (index2 > -1)
      {
         charset = charset.substring(0, index2);
      }

      return charset;
   }

   /**
    * This is a helper method to parse the MIME type from a given Content-Type
    * header value. If the Content-Type header is null, the default MIME type
    * value is used. The default MIME type value is not set by this method so
    * as it allows the client to programmically set the default by itself.
    * <P>
    * @param contentType the 'Content-Type' header value
    * @param defaultMimeType the MIME type to use when no Content-Type
    * header value is specified
    * @return the MIME type to be used or the default MIME type if no
    * Content-Type header value is specified.
    */
   public static String getMimeTypeFromContentType(String contentType, String defaultMimeType)
   {
      // leave content type as is to get the MIME type
      if (contentType == null)  return defaultMimeType;

      // search for a semicolon
      String mime = defaultMimeType;
      int index = contentType.indexOf(";");
      if (index == -1)
         mime = contentType;
      else
         mime = contentType.substring(0, index);

      return mime;
   }

   /**
    * Retrieve an externalized string from the resource bundle. The specified
    * parameter is used as the key to lookup the displayed message.
    *
    * @return the message, or an empty string if it is not available
    */
   public static String getMessageText(String key)
   {
      if (c_resBundle == null)
         return "";

      try
      {
         return c_resBundle.getString(key);
      }
      catch (MissingResourceException mre)
      {
         return "";
      }
   }

   /**
    * Retrieve an externalized string from the resource bundle. The specified
    * parameter is used as the key to lookup the displayed message.
    *
    * @param arg1 the parameter to expand in the message string
    * @return the message, or an empty string if it is not available
    */
   public static String getMessageText(String key, Object arg1)
   {
      if (c_resBundle == null)
         return "";

      try
      {
         // retrieve the message
         Object[] args = {arg1};
         return (MessageFormat.format(c_resBundle.getString(key), args));
      }
      catch (MissingResourceException mre)
      {
         return "";
      }
   }

   /**
    * Retrieve an externalized string from the resource bundle. The specified
    * parameter is used as the key to lookup the displayed message.
    *
    * @param arg1 the first parameter to expand in the message string
    * @param arg2 the second parameter to expand in the message string
    * @return the message, or an empty string if it is not available
    */
   public static String getMessageText(String key, Object arg1, Object arg2)
   {
      if (c_resBundle == null)
         return "";

      try
      {
         // retrieve the message
         Object[] args = {arg1, arg2};
         return (MessageFormat.format(c_resBundle.getString(key), args));
      }
      catch (MissingResourceException mre)
      {
         return "";
      }
   }

   /**
    * This method displays the specified tag's text. This method uses the
    * key parameter as the key to lookup the tag text
    *
    * @param key lookup key for retrieving tag text
    * @param flags tracing flags to use to test against the tracing mask
    */
   public static void trace(String key, int flags)
   {
      if (c_resBundle == null)
         return;

      if ((c_debugFlags&flags) == flags)
      {
         try
         {
            // retrieve the message
            String msg = c_resBundle.getString(key);

            // output text to tracing device
            c_out.println(msg);
         }
         catch (MissingResourceException mre)
         {}
      }
   }

   /**
    * This method displays the specified tag's text. This method uses the
    * key parameter as the key to lookup the tag text. The specified
    * parameter is used to expand any {x}-style parameters in the text.
    *
    * @param key lookup key for retrieving tag text
    * @param arg the parameter to expand in the tag text string
    * @param flags tracing flags to use to test against the tracing mask
    */
   public static void trace(String key, Object arg, int flags)
   {
      if (c_resBundle == null)
         return;

      if ((c_debugFlags&flags) == flags)
      {
         try
         {
            // retrieve the message
            Object[] args = {arg};
            String msg = MessageFormat.format(c_resBundle.getString(key), args);

            // output text to tracing device
            c_out.println(msg);
         }
         catch (MissingResourceException mre)
         {}
      }
   }

   /**
    * This method displays the specified tag's text. This method uses the
    * key parameter as the key to lookup the tag text. The specified
    * parameters are used to expand any {x}-style parameters in the text.
    *
    * @param key lookup key for retrieving tag text
    * @param arg1 the first parameter to expand in the tag text string
    * @param arg2 the second parameter to expand in the tag text string
    * @param flags tracing flags to use to test against the tracing mask
    */
   public static void trace(String key, Object arg1, Object arg2, int flags)
   {
      if (c_resBundle == null)
         return;

      if ((c_debugFlags&flags) == flags)
      {
         try
         {
            // retrieve the message
            Object[] args = {arg1, arg2};
            String msg = MessageFormat.format(c_resBundle.getString(key), args);

            // output text to tracing device
            c_out.println(msg);
         }
         catch (MissingResourceException mre)
         {}
      }
   }

   /**
    * This method displays the specified tag's text. This method uses the
    * key parameter as the key to lookup the tag text. The specified
    * parameters are used to expand any {x}-style parameters in the text.
    *
    * @param key lookup key for retrieving tag text
    * @param arg1 the first parameter to expand in the tag text string
    * @param arg2 the second parameter to expand in the tag text string
    * @param arg3 the third parameter to expand in the tag text string
    * @param flags tracing flags to use to test against the tracing mask
    */
   public static void trace(String key, Object arg1, Object arg2, Object arg3, int flags)
   {
      if (c_resBundle == null)
         return;

      if ((c_debugFlags&flags) == flags)
      {
         try
         {
            // retrieve the message
            Object[] args = {arg1, arg2, arg3};
            String msg = MessageFormat.format(c_resBundle.getString(key), args);

            // output text to tracing device
            c_out.println(msg);
         }
         catch (MissingResourceException mre)
         {}
      }
   }

   /**
    * This method writes a tag's text to the error stream. This method uses the
    * key parameter as the key to lookup the tag text.
    *
    * @param key lookup key for retrieving tag text
    */
   public static void logError(String key)
   {
      if (c_resBundle == null)
         return;

      // retrieve the message
      String msg = c_resBundle.getString(key);

      // output text to error stream
      c_err.println(msg);
   }

   /**
    * This method writes a tag's text to the error stream. This method uses the
    * key parameter as the key to lookup the tag text. The specified
    * parameter is used to expand any {x}-style parameters in the text.
    *
    * @param key lookup key for retrieving tag text
    * @param arg the parameter to expand in the tag text string
    */
   public static void logError(String key, Object arg)
   {
      if (c_resBundle == null)
         return;

      // retrieve the message
      Object[] args = {arg};
      String msg = MessageFormat.format(c_resBundle.getString(key), args);

      // output text to error stream
      c_err.println(msg);
   }

   /**
    * This method writes a tag's text to the error stream. This method uses the
    * key parameter as the key to lookup the tag text. The specified
    * parameters are used to expand any {x}-style parameters in the text.
    *
    * @param key lookup key for retrieving tag text
    * @param arg1 the first parameter to expand in the tag text string
    * @param arg2 the second parameter to expand in the tag text string
    */
   public static void logError(String key, Object arg1, Object arg2)
   {
      if (c_resBundle == null)
         return;

      // retrieve the message
      Object[] args = {arg1, arg2};
      String msg = MessageFormat.format(c_resBundle.getString(key), args);

      // output text to error stream
      c_err.println(msg);
   }

   /**
    * Writes the specified message to the output stream.
    * This method bypasses any tracing flags. The message
    * will always be written.
    */
   public static void log(String msg)
   {
      // output the message to the stream
      c_out.println(msg);
   }

   /**
    * Writes an explanatory message and a stack trace of the specified
    * exception to the output stream.
    *
    * @param t the exception to write the stack trace for
    * @param message a String that describes the error or exception
    */
   public static void log(Throwable t, String message)
   {
      // write the message to the log
      c_out.println(message);

      // write the exception to the log
      c_out.println(t.toString() + ": " + t.getMessage());

      // Extract the Stack Trace information from the exception
      String traceInfo = getStackTraceAsString(t);
      StringTokenizer st = new StringTokenizer(traceInfo, "\n");
      while (st.hasMoreTokens())
      {
         String line = st.nextToken();

         // write the trace information
         c_out.println(line);
      }
   }

   /**
    * This method outputs the specified Throwable's toString() output. If the
    * debug flag for exception tracing is also active, the stack trace for the
    * Throwable is also output.
    *
    * @param t the exception to display exception information for
    */
   public static void trace(Throwable t)
   {
      // write the exception to the log
      c_out.println(t.toString() + ": " + t.getMessage());

      // are they in exception tracing mode?
      if ((c_debugFlags&EXCEPTION_TRACING) != EXCEPTION_TRACING)
         return;

      // Extract the Stack Trace information from the exception
      String traceInfo = getStackTraceAsString(t);
      StringTokenizer st = new StringTokenizer(traceInfo, "\n");
      while (st.hasMoreTokens())
      {
         String line = st.nextToken();

         // write the trace information
         c_out.println(line);
      }
   }

   /**
    * This method returns the specified Throwable's stack trace information
    * as a string.
    *
    * @param t the exception to extract the stack trace from
    * @returns the specified exception's stack trace information as a string
    */
   public static String getStackTraceAsString(Throwable t)
   {
      // create byte stream to capture the stack trace and write it to our stream
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      t.printStackTrace(new PrintWriter(baos, true));
      return baos.toString();
   }

   /**
    * This method replaces the tracing mask with the specified flags.
    *
    * @param newFlagsValue the new tracing mask
    */
   public static void setTracing(int newFlagsValue)
   {
      c_debugFlags = newFlagsValue;
   }

   /**
    * This method turns on/off the appropriate tracing flags specified in the mask.
    * If turnOn is true, the specified flags are or'ed with the existing
    * bitmask. Similarly, if turnOn is false, the specified flags are removed
    * from the existing bitmask.
    *
    * @param newFlagsValue tracing flags to add to or remove from the current mask
    */
   public static void setTracing(int newFlagsValue, boolean turnOn)
   {
      if (turnOn)
         c_debugFlags |= newFlagsValue;
      else
         c_debugFlags &= ~newFlagsValue;
   }

   /**
    * This method returns true if the tracing bitmask contains the specified
    * tracing bit(s).
    *
    * @param tagsValue tracing flags to access from current mask
    */
   public static boolean isTracing(int tagsValue)
   { return ((c_debugFlags&tagsValue) != 0); }

   // default name of the session ID cookie
   private static final String SESSION_ID = "SessionID";
   // default maximum number of cookies accepted per request
   private static final int MAX_COOKIES_PER_REQ = 50;
   // default servlet URI prefix and its length
   private static final String SERVLET_URI = "/servlet";
   private static final int SERVLET_URI_LEN = 8;
   // default charset for request data
   private static final String DEFAULT_CHARSET = "ISO-8859-1";
   // base name of the message resource bundle
   private static final String RESBUNDLE_FILE = "lotus.domino.servlet.ServletResources";
   // initial capacity of the init parameters Hashtable
   private static final int PARAM_HTABSIZE = 5;

   /** Package prefixes that are rejected as servlet names when package names are allowed */
   public static final String[] SPECIAL_PACKAGES = {"java.", "javax.", "lotus.notes.", "lotus.domino."};

   // **********************************************************************
   // Send Cookie Element
   //
   // This section exposes the cookie settings to the HttpServlet
   // classes (via Java method call).
   //
   // **********************************************************************

   /**
    * The name of the cookie used to hold the Session ID (a unique number
    * assigned to each user session). This value is retrieved from the
    * servlet manager properties. Its value is read and stored at
    * server load.
    */
   public static String sessionCookieName = SESSION_ID;

   /**
    * The maximum number of cookies accepted in a given Request Object.
    * This value is retrieved from the servlet manager properties.
    * Its value is read and stored at server load.
    */
   public static int maxCookiesPerRequest = MAX_COOKIES_PER_REQ;

   /**
    * Should we send the Set-Cookie2 header in addition to the Set-Cookie
    * header. Default value is "true".
    */
   public static boolean sendSetCookie2Header = true;

   /**
    * Should session termination wait for one of a session's threads to
    * finish? Default value is "false".
    */
   public static boolean waitForSessionThread = false;

   /**
    * Should we run the java Garbage Collector at server (engine) shutdown time?
    * Default value is "false".
    */
   public static boolean gcOnShutdown = false;

   /**
    * Should we load servlets with the servlet ClassLoader? The
    * default value is "true".
    */
   public static boolean useClassLoader = true;

   /**
    * This setting controls whether the servlet engine looks for session
    * information (a session ID) in the URI passed in the client request.
    * The default value of this setting is false (as allowing clients to
    * specify a unique session ID is a security risk!).
    */
   public static boolean allowSessionIdFromURL = false;

   /**
    * This setting controls whether the servlet engine looks for session
    * information (a session ID) in the cookie(s) cached in the client's
    * request. The default value of this setting is true.
    */
   public static boolean allowSessionIdFromCookie = true;

   /**
    * This is the default character set encoding to use for incoming POST
    * and GET data (when a charset/character-encoding hasn't been
    * specified). Defaults to ISO-8859-1, or Cp1047 on OS/390 and z/OS.
    */
   public static String defaultCharset = DEFAULT_CHARSET;

   /**
    * This is the default URI prefix to be parsed for finding the servlet name.
    * Note that this prefix is always converted to lowercase.  By default, all
    * servlet names found within /servlet (aka servletURI) will be parsed and
    * matched against the servlet.alias.code values described in servlet.properties.
    *
    */
   public static String servletURI = SERVLET_URI;

   /**
    * The length of the servletURI value. Stored for performance reasons.
    */
   public static int servletUriLen = SERVLET_URI_LEN;

   /**
    * A list of special package names that should not be allowed as Servlet
    * names if package names are allowed. It is safe with package names
    * are disallowed.
    */

   public static String[] specialPackages = SPECIAL_PACKAGES;

   /**
    * Control whether or not servlet names that contain periods are allowed.
    */

   public static boolean allowPackageNames = true;

   // private variable for tracing control: set to provide
   // less tracing by default - the user can always set the server's
   // debugFlags to alter the tracing settings
   private static int c_debugFlags = Domino.NONE;

   // reference to all the properties that make up this servlet's
   // configuration. Stored for speed purposes
   protected static Properties c_servletManagerProps = null;
   protected static Properties c_servletsProps = null;

   // cache a reference for the resource bundle
   protected static PropertyResourceBundle c_resBundle = null;

   // cached extension mapping table and servlet path mapping table.
   // used to save reading the servlet.properties file each and every
   // time a request is performed.
   protected static Hashtable c_extensionMap = null;
   protected static Hashtable c_classToAliasMap = null;

   // the servlet output streams, set by init()
   protected static PrintStream c_out;
   protected static PrintStream c_err;

   /**** JVM TRACING FLAGS ****/

   // general method calls
   /** Switch that enables the tracing bitmasks below */
   public static final boolean DEBUG_TRACING_ON = true;
   /** Menemonic to enable 'ALL' tracing */
   public static final int  ALL                 = 0x7fffffff;
   /** Menemonic to enable 'NONE' tracing */
   public static final int  NONE                = 0;
   /** Menemonic to enable 'ALWAYS' output messages to tracing device */
   public static final int  ALWAYS              = 0;
   /** Bitmask to enable 'Servlet Initialization' tracing */
   public static final int  INIT                = (DEBUG_TRACING_ON ? 0x1 : 0);
   /** Bitmask to enable 'Request Start/Stop' tracing */
   public static final int  SERVICE_REQUEST     = (DEBUG_TRACING_ON ? 0x2 : 0);
   /** Bitmask to enable 'Request Data' tracing */
   public static final int  REQUEST_DATA        = (DEBUG_TRACING_ON ? 0x4 : 0);
   /** Bitmask to enable 'Response Data' tracing */
   public static final int  RESPONSE_HEADERS    = (DEBUG_TRACING_ON ? 0x8 : 0);
   /** Bitmask to enable 'Signal' tracing (used for threads, locks, ...) */
   public static final int  SIGNAL              = (DEBUG_TRACING_ON ? 0x10 : 0);
   /** Bitmask to enable 'Exception' tracing */
   public static final int  EXCEPTION_TRACING   = (DEBUG_TRACING_ON ? 0x40 : 0);
   /** Bitmask to enable 'Servlet-related' tracing (deployment, cloning, loading, etc) */
   public static final int  SERVLET_MANAGER     = (DEBUG_TRACING_ON ? 0x80 : 0);
   /** Bitmask to enable 'Classloading' tracing */
   public static final int  CLASSLOADER         = (DEBUG_TRACING_ON ? 0x100 : 0);
   /** Bitmask to enable 'Verbose Classloading' tracing */
   public static final int  CLASSLOADER_VERBOSE = (DEBUG_TRACING_ON ? 0x200 : 0);
   /** Bitmask to enable 'Session Context' tracing */
   public static final int  SESSION_CONTEXT     = (DEBUG_TRACING_ON ? 0x400 : 0);
   /** Bitmask to enable 'POST data' tracing */
   public static final int  POST_DATA           = (DEBUG_TRACING_ON ? 0x800 : 0);

   /** String token for the "charset" IANA media attribute */
   public static final String CHARSET_EQ = "charset=";

   /** Cookie debugging switch, read from the servlets.debugCookies property */
   public static boolean debugCookies = false;
   /** Read from the servlets.commasNotDelimitersInCookieHeader property */
   public static boolean commasNotDelimitersInCookieHeader = false;
}
