package lotus.domino.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
* DominoHttpServletRequest is an implementation of the HttpServletRequest
* interface in support of client requests to the HTTP server add-in. The
* request data is read from the server variables and headers supplied by
* the native stub context.<P>
*
* @see                 javax.servlet.http.HttpServletRequest
*
*/
public class DominoHttpServletRequest implements HttpServletRequest {

	// Java Servlet Environment variables - For internal interface to
	// NativeStubs

    // Get the remote address
	public static final String REMOTE_ADDR		= "REMOTE_ADDR";
	// Get the remote hostname
	public static final String REMOTE_HOST		= "REMOTE_HOST";
	// Get the document root of the hosted server
	public static final String DOCUMENT_ROOT		= "DOCUMENT_ROOT";
	// Get the hosted server name
	public static final String SERVER_NAME		= "SERVER_NAME";
	// Get the port used by the hosted server as a string
	public static final String SERVER_PORT		= "SERVER_PORT";
	// Get the query string parameters if sent with the URL request
	public static final String QUERY_STRING		= "QUERY_STRING";
	// Get the content length of a posted request
	public static final String CONTENT_LENGTH		= "CONTENT_LENGTH";
	// Get the version of HTTP protocol used by the client
	public static final String SERVER_PROTOCOL		= "SERVER_PROTOCOL";
	// Get HTTP security status
	public static final String HTTPS    = "HTTPS";
	// Get the authentication type
	public static final String AUTH_TYPE		= "AUTH_TYPE";
	// Get the path info for the request
	public static final String PATH_INFO		= "PATH_INFO";
	// Get the translated path info for the request
	public static final String PATH_TRANSLATED	= "PATH_TRANSLATED";
	// Get the method used in the client request
	public static final String REQUEST_METHOD	= "REQUEST_METHOD";
	// Get the authenticated name of the remote client
	public static final String REMOTE_USER		= "REMOTE_USER";
	// Get all of the request headers
	public static final String REQHDR		= "REQHDR";
	// Get the script name of the request
	public static final String SCRIPT_NAME		= "SCRIPT_NAME";
	// The content type for form uploads
    public static final String FORM_URL_ENCODED = "application/x-www-form-urlencoded";
	// Get the config record of the site in the Domino URL
	public static final String SITE_CONFIG = "SITE_CONFIG";

	public static final int REQHDR_HTABSIZE =  17;		// Size of request header hash table

	public static final int QPARAM_HTABSIZE = 5;

	private NativeStubContext i_api;
	private Hashtable i_parms = null;
	private Hashtable i_headers = null;
	// Attributes the servlets set on this request
	private Hashtable i_attributes = new Hashtable();
	private ServletInputStream i_inStr;
	private BufferedReader i_inReader;
	private String i_sessionId;

	// Save the servlet path so we can figure out the pathinfo
	private String i_servletPath 	= "";
	private DominoHttpServletResponse i_response;
	private boolean i_sessionIdFromURL;
	private boolean i_sessionIdFromCookie;

	private static Random c_randGenerator = new SecureRandom();


/** Domino Servlet HTTP Request Constructor

	Constructs a new HTTP request using the input parms.

	@param api	an instance of the NativeStubContext

*/
public DominoHttpServletRequest(NativeStubContext api) {
	super();
	i_api = api;
	// The response is supplied later through setResponse
	i_response = null;

	i_sessionId = null;
	i_sessionIdFromURL = false;
	i_sessionIdFromCookie = false;
	parseHeaders();
}

/** Close - Set contents to null after push of response. */
public void close () throws IOException {
    if (null != i_inStr)
	i_inStr.close ();

    if (null != i_inReader)
	i_inReader.close ();

	i_inStr = null;
	i_inReader = null;
	i_headers = null;
	i_sessionId = null;
	i_response = null;

}

/** Return cookies from the request

	Return all the information to regarding cookies from the
	http request headers.
*/

public Cookie[] getCookies()
{
	String clientCookies = getHeader("Cookie");
	if (clientCookies == null)
		return null;

	Cookie [] cookies = null;

	Vector cookieVector = new Vector();

	parseCookieString(clientCookies, cookieVector);

	if (cookieVector.size()>0)
	{
		cookies = new Cookie[cookieVector.size()];

		for (int i=0; i<cookieVector.size(); i++)
		{
			cookies[i] = (Cookie) cookieVector.elementAt(i);
		}
	}
	return cookies;
}

/*******************************************************************************
* MEMBER NAME: parseCookieString
*
* DESCRIPTION: Splits a Cookie header into cookies; $Version, $Path and
* $Domain attributes apply to the most recently parsed cookie, and $Version
* to the cookies after it as well.
*
*******************************************************************************/
private static void parseCookieString(String cookieHeaderString, Vector cookies)
{
	Cookie currentCookie = null;
	String delims;

	if (Domino.commasNotDelimitersInCookieHeader)
	{
		delims = ";";
	}
	else
	{
		delims = ",;";
	}

	if (Domino.debugCookies)
	{
		System.out.println("Parsing cookie string: '" + cookieHeaderString + "'");
	}

	//separate the name pairs
	StringTokenizer namePairTokenizer = new StringTokenizer(cookieHeaderString, delims);
	int version = 0;
	while (namePairTokenizer.hasMoreTokens())
	{
		String name = null;
		String value = null;

		//separate the name and its value (split at '=')
		StringTokenizer valueTokenizer = new StringTokenizer(namePairTokenizer.nextToken(), "=");

		name = valueTokenizer.nextToken().trim();

		if (valueTokenizer.hasMoreTokens())
		{
			value = valueTokenizer.nextToken("").trim();
			if (value.startsWith("="))
				value = value.substring(1);
		}

		if (name.startsWith("$"))
		{
			if (name.equalsIgnoreCase("$version"))
			{
				try
				{
					version = Integer.parseInt(value.replace('"', ' ').trim());
				}
				catch (RuntimeException e)
				{
					// an empty or unreadable version is version 0
					version = 0;
				}

				if (currentCookie != null)
				{
					currentCookie.setVersion(version);
				}
			}
			else if (name.equalsIgnoreCase("$path"))
			{
				if (currentCookie != null)
				{
					currentCookie.setPath(value);
				}
			}
			else if (name.equalsIgnoreCase("$domain"))
			{
				if (currentCookie != null)
				{
					currentCookie.setDomain(value);
				}
			}
		}
		else
		{
			/*
			   Only wish to handle a limited number of cookies.
			*/
			if (cookies.size() >= Domino.maxCookiesPerRequest)
			{
				break;
			}

			if (Domino.debugCookies)
			{
				System.out.println("Cookie name: '" + name + "' cookie value: '" + value + "'");
			}

			currentCookie = new Cookie(name, value);
			currentCookie.setVersion(version);
			cookies.addElement(currentCookie);
		}
	}
}


private void parseHeaders() {

	try {
		// Get all of the headers
		String headers = i_api.extract(REQHDR);

    	if(headers == null) {
        	i_headers = new Hashtable(REQHDR_HTABSIZE);
		return;
	}


	StringTokenizer headerTokenizer = new StringTokenizer(headers, "\r\n");
	i_headers = new Hashtable(REQHDR_HTABSIZE);


	String element;
	String name;
	String value;
	int colonIndex = 0;

	while(headerTokenizer.hasMoreTokens()) {
			element = headerTokenizer.nextToken();
			colonIndex = element.indexOf(":");
			if(colonIndex >= 0) {
				// Start at index = zero to get the 'key' (the request header name
				name = element.substring(0, colonIndex).toUpperCase().trim();

				// value starts after ':' with a space.
				value = element.substring(colonIndex + 1).trim();
				i_headers.put(name, value);
			}

	}

	}
	catch (Exception e) {
		Domino.trace(e);
	}


	}


/**

	Accessor for get method used in the HTTP request.

*/
public String getMethod() {
	try {
		return i_api.getServerVariable(REQUEST_METHOD);
	} catch(NativeStubException ne) {
		Domino.trace(ne);
		return null;
	}
}
/////////////////////////////////////////////
//J2EE service methods for servlet dispatching
/////////////////////////////////////////////

/** Return the request path as reported by the PATH_INFO server variable.

    @see javax.servlet.http.HttpServletRequest#getRequestURI
*/

public String getRequestURI() {
    try {
	return i_api.getServerVariable(PATH_INFO);
    } catch(NativeStubException ne) {
	Domino.trace(ne);
	return null;
    }
}

/** Return the actual servlets path

    @see javax.servlet.http.HttpServletRequest#getServletPath
*/

public String getServletPath() {
    return i_servletPath;
}

/** Return a subset of the path info minus servlet path.

    If "/betamyAppPath/foo/1" is passed, the method returns "/foo/1".

    @see javax.servlet.http.HttpServletRequest#getPathInfo
*/

public String getPathInfo() {

    String pathInfo;
    try {
	pathInfo = getRequestURI();
	if(pathInfo.startsWith(i_servletPath)) {
	    return pathInfo.substring(i_servletPath.length());
	} else {
	    return i_api.getServerVariable(PATH_INFO);
	}
    } catch(NativeStubException ne) {
	Domino.trace(ne);
	return null;
    }
}

/** Return the path info translated into a real path by the Web Server.

    @see javax.servlet.http.HttpServletRequest#getPathTranslated
*/

public String getPathTranslated() {
    try {
	return i_api.translate(getPathInfo());
    } catch(NativeStubException e) {
	Domino.trace(e);
	return null;
    }
}

/** Return the query string of the request URL.

    @see javax.servlet.http.HttpServletRequest#getQueryString
*/

public String getQueryString() {
    try {
	return i_api.getServerVariable(QUERY_STRING);
    } catch(NativeStubException e) {
	Domino.trace(e);
	return null;
    }
}

/**  The Web Server caught the user name.

	@see javax.servlet.http.HttpServletRequest#getRemoteUser
*/

public String getRemoteUser() {
	try {
		return i_api.getServerVariable(REMOTE_USER);
	} catch(NativeStubException e) {
		Domino.trace(e);
		return null;
	}
}

/** The Web Server retrieves the IP address of the machine where the servlet
    was called from.

    @see javax.servlet.ServletRequest#getRemoteAddr
*/

public String getRemoteAddr() {
	try {
		return i_api.getServerVariable(REMOTE_ADDR);
	} catch(NativeStubException e) {
		Domino.trace(e);
		return null;
	}
}

/** The Web Server retrieves the host name of the machine where the servlet
    was called from.

    @see javax.servlet.ServletRequest#getRemoteHost
*/

public String getRemoteHost() {
	try {
		return i_api.getServerVariable(REMOTE_HOST);
	} catch(NativeStubException e) {
		Domino.trace(e);
		return null;
	}
}

/** The Web Server retrieves the requested document, path info, or part of
    the URL. A translation is return to the locatiton of the requested
    document on your machine.

    @see javax.servlet.ServletRequest#getRealPath
*/
public String getRealPath(String path) {
	try {
           if(path.equals("/")) {
	      return i_api.getServerVariable(DOCUMENT_ROOT);
	   } else {
	      return i_api.translate(path);
	   }
	} catch(NativeStubException e) {
	   Domino.trace(e);
	   return null;
	}
}

/**
 * Returns the scheme of the request.
 *
 * <p>
 * Returns "https" when the HTTPS server variable is "ON",
 * otherwise "http".
 *
 * @return a <code>String</code> containing the protocol name
 **/

public String getScheme() {
	try {
	        String httpsState = i_api.getServerVariable(HTTPS);
        	if(httpsState != null && httpsState.length() > 0) {
			httpsState = httpsState.toUpperCase();
	      		if(httpsState.equals("ON")) {
			       return "https";
		     	} 
		}
	}
	catch(NativeStubException e) {
	}
	return "http";
}

/** The Web Server retrieves the port number that is being used by the hosted
    server.

    @see javax.servlet.ServletRequest#getServerPort
*/

public int getServerPort() {
	String port;
	try {
		port = i_api.getServerVariable(SERVER_PORT);
		return Integer.parseInt(port);

	} catch(NumberFormatException ne) {
		return -1;
	} catch(NativeStubException e) {
		Domino.trace(e);
		return -1;
	}
}

/** The Web Server obtains and returns the scheme and version of the protocol
    the client used to send a request to the server.

    @see javax.servlet.ServletRequest#getProtocol
 */

public String getProtocol() {
	try {
		return i_api.getServerVariable(SERVER_PROTOCOL);
	} catch(NativeStubException e) {
		return "HTTP/1.1";
	}
}

/**
 * Get the content header
 *
 */
public String getContentType() {
	return getHeader("Content-Type");
}


/** The Web Server retrieves the host name of the server that is being used.

    @see javax.servlet.ServletRequest#getServerName
*/

public String getServerName() {
	try {
		return i_api.getServerVariable(SERVER_NAME);
	} catch(NativeStubException e) {
		Domino.trace(e);
		return null;
	}
}

/** The Web Server retrieves the header for a specific document if the client
    specified the content length in the header. The length will only be
    returned if it posted directly to the method attribute.

    @see javax.servlet.ServletRequest#getContentLength
*/

public int getContentLength() {
	String clen;

	try {
		clen = i_api.getServerVariable(CONTENT_LENGTH);
		if(clen == null)
			return -1;
		if(clen.length() > 0)
			return Integer.parseInt(clen);
		else
			return 0;
	} catch(NumberFormatException ne) {
		return -1;
	} catch(NativeStubException e) {
		Domino.trace(e);
		return -1;
	}
}

/** Returns all values of the named parameter.

    @see javax.servlet.http.HttpServletRequest#getParameterValues
*/

public String[] getParameterValues(String name) {
     if( i_parms == null ) loadParameters();
     return (String[])i_parms.get(name);
 }



/**
 * Returns the authentication scheme of the request.
 *
 * @return		a String specifying the name of the
 * 			authentication scheme, or <code>null</code>
 * 			if the request was not authenticated.
 */
public String getAuthType()
{
	try
  	{
      		return i_api.getServerVariable(AUTH_TYPE);
  	}
  	catch(NativeStubException e)
  	{
  		Domino.trace(e);
  	}

  	return null;
}


/**
 * Loads the request parameters from url-encoded POST data or,
 * failing that, from the query string.
 */
public void loadParameters() {
	ServletInputStream inStr = null;

	// First, get the query string
	String queryString = getQueryString();
	String method = getMethod().toUpperCase();

	if (queryString == null)
		queryString = "";

	// Use default post data parser only if reader wasn't used
	if( method.equals("POST") ) {
		if( !readerInUse() )
		{
			// Is this content type is urlencoded.
		 	String contentType = Domino.getMimeTypeFromContentType
				( getContentType(), FORM_URL_ENCODED );
			if ( contentType != null
		 	&& contentType.equalsIgnoreCase(FORM_URL_ENCODED) )
		 	{
		 		inStr = getInputStream();
		 		i_parms = HttpUtils.parsePostData(getContentLength(), inStr);
		 	}
		}

		// Fall back to the query string when the body gave no parameters
		if(i_parms == null || i_parms.size () == 0)
			try {
				Hashtable parms = parseQueryString(queryString);
				for(Enumeration e = parms.keys(); e.hasMoreElements();) {
					if(i_parms == null)
						i_parms = new Hashtable();
					String key = (String)e.nextElement();
					String[] values = (String[])parms.get(key);
					for(int i = 0; i < values.length; i++)
						addParameter(i_parms, key, values[i]);
				}
			} catch(IllegalArgumentException e) {}
	} else {
		try {
			i_parms = parseQueryString (queryString);
		} catch(IllegalArgumentException e) {
			Domino.trace (e);
			i_parms = new Hashtable(QPARAM_HTABSIZE);
		}
	}

	if(i_parms == null)
		i_parms = new Hashtable(QPARAM_HTABSIZE);
}

private Hashtable parseQueryString(String queryString) {
	String[] values = null;
	if(queryString == null)
		throw new IllegalArgumentException();

	Hashtable ht = new Hashtable();
	StringBuffer sb = new StringBuffer();

	// Get the individual parm[=value] tokens
	StringTokenizer st = new StringTokenizer(queryString, "&");

	while(st.hasMoreTokens()) {
		// Decode the token, parm=value | oparm
		String tok = st.nextToken();
		String key;
		String val;
		int pos = tok.indexOf('=');

		if(pos == -1) {
			key = parseName(tok, sb);
			val = null;
		}
		else {
			key = parseName(tok.substring(0, pos), sb);
			val = parseName(tok.substring(pos+1, tok.length()), sb);
		}

		// Concatenate same parms to a String array
		if(ht.containsKey(key)) {
			String[] oldVals = (String[])ht.get(key);
			values = new String[oldVals.length + 1];
			for(int i = 0; i < oldVals.length; i++)
				values[i] = oldVals[i];
			values[oldVals.length] = val;
		} else {
			values = new String[1];
			values[0] = val;
		}
		ht.put(key, values);
	}

	return ht;
}





private String parseName(String str, StringBuffer out) {
	out.setLength(0);
	for(int i = 0; i < str.length(); i++) {
		char c = str.charAt(i);

		switch(c) {
			case '+':	// plus sign same as space
				out.append(' ');
				break;
			case '%':	// hex value
				try {
					out.append((char)Integer.parseInt(str.substring(i+1, i+3), 16));
					i += 2;
				} catch(NumberFormatException e) {
					throw new IllegalArgumentException();
				} catch(StringIndexOutOfBoundsException e) {
					String rt = str.substring(i);
					out.append(rt);
					if(rt.length() == 2)
						i++;
				}
				break;
  			default:
  				out.append(c);
  				break;
		}
	}
	return out.toString();
}

private void addParameter(Hashtable ht, String key, String value) {
	String[] oldVals = (String[])ht.get(key);
	String[] newVals;
	if(oldVals == null) {
		newVals = new String[1];
	} else {
		newVals = new String[oldVals.length + 1];
		for(int i = 0; i < oldVals.length; i++)
			newVals[i] = oldVals[i];
	}
	newVals[newVals.length-1] = value;
	ht.put(key, newVals);
}

/** The Web Server returns all values of the given request parameter joined
    with commas, or null if the parameter does not exist.

    @see javax.servlet.ServletRequest#getParameter
*/
public String getParameter(String name) {
	String[] values = null;

	if(i_parms == null)
		loadParameters();

	if(i_parms != null)
	{
		values = (String[])i_parms.get(name);
	}
	else
	{
		return null;
	}

	if(values != null) {
		String parms = "";
		for(int i = 0; i < values.length; i++) {
			if( !parms.equals("") ) parms += ",";
			parms += values[i];
		}
    		return parms;
      }
  else
        return null;
}

/** Returns an enumeration of the names of the request parameters.

    @see javax.servlet.ServletRequest#getParameterNames
*/

public Enumeration getParameterNames() {
	if(i_parms == null)
		loadParameters();

	return i_parms.keys();
}

/**
 * Returns the value of the specified request header
 * as a <code>String</code>. If the request did not include a header
 * of the specified name, this method returns <code>null</code>.
 * The header name is case insensitive. You can use
 * this method with any request header.
 *
 * @param name		a <code>String</code> specifying the
 *			header name
 *
 * @return			a <code>String</code> containing the
 *			value of the requested
 *		       	header, or <code>null</code> if the request
 *			does not have a header of that name
 */
public String getHeader(String name) {
	if(name == null) return null;
	return (String)i_headers.get(name.toUpperCase());
}

/**
 * Returns the value of the specified request header as an enumeration,
 * which is empty if the request did not include a header of that name.
 *
 * @param name		a <code>String</code> specifying the
 *			header name
 */
public Enumeration getHeaders(String name) {
	Vector values = new Vector();
	String value = getHeader(name);
	if(value != null)
		values.addElement(value);
	return values.elements();
}

/**
 * Returns the value of the specified request header
 * as an <code>int</code>. If the request did not include a header
 * of the specified name, this method returns -1.
 * The header name is case insensitive.
 *
 * @param name		a <code>String</code> specifying the
 *			header name
 *
 * @return			the value of the requested header
 *			as an <code>int</code>, or -1 if the request
 *			does not have a header of that name
 */

public int getIntHeader(String name) {
	if(name == null) return -1;

	String value = (String)i_headers.get(name.toUpperCase());

	if(value == null) return -1;
	return Integer.parseInt(value);
}

/** The Web Server retrieves a request header and returns that header's setting
    in a date format.

    @see javax.servlet.http.HttpServletRequest#getDateHeader
*/

public long getDateHeader(String name) {
    String value = (String)i_headers.get(name.toUpperCase());
    if(value == null) return -1;

    try {
    	Date dt = new Date(value);
    	return dt.getTime();
    } catch(IllegalArgumentException e) {
    	return -1;
    }
}


/**
 * Returns an enumeration of all the header names
 * this request contains, or <code>null</code> once
 * the request has been closed.
 *
 * @return			an enumeration of <code>String</code>
 * 				objects, each <code>String</code>
 * 				containing the name of a request
 * 				header; or <code>null</code>
 */
public Enumeration getHeaderNames() {
	if(i_headers != null)
		return i_headers.keys();
	return null;
}


/**

	Returns the current session associated with this
	request,  or if the request does not have a
	session and create is true, creates one.
	@return 		the <code>HttpSession</code> associated
				with this request.
	@see 		HttpSession
 */
public HttpSession getSession(boolean create) {
	// Check to see if sessions are enabled for this app
	if(!ServletManager.getSessionContext().sessionsEnabled())
		return null;

	getRequestedSessionId();
	// If create then create a new session id and put in
	// Cookie
	if (create)
	{
		// A requested id that names no existing session is not adopted;
		// a new id is generated for the new session instead
		if(i_sessionId != null
			&& ServletManager.getSessionContext().getSession(i_sessionId) == null)
		{
			i_sessionId = null;
		}

		if(i_sessionId == null  && i_response != null)
		{
			// Since this is a new session lets create new
			// Session id and save it in a cookie
			String timePart = Long.toHexString(new Date().getTime()).toUpperCase();
			String randomPart = Long.toHexString(c_randGenerator.nextLong()).toUpperCase();
			i_sessionId = timePart + randomPart;
			Cookie csession = new Cookie(Domino.sessionCookieName, i_sessionId);
			csession.setPath("/");
			try {
				i_response.addCookie(csession);
			}
			catch(Exception e){
				Domino.trace(e);
				return null;
			}
		}

		// Create New session
		// Make sure session id is not null or empty string " "

		if (i_sessionId != null && ! i_sessionId.equals(""))
			ServletManager.getSessionContext().registerSession(i_sessionId);

	}

	if(i_sessionId == null)
		return null;
	else
		return ServletManager.getSessionContext().getSession(i_sessionId);
}

/**

	Returns the current session associated with this
	request, creating one if the request does not have a session.
	@see 		#getSession(boolean)
 */
public HttpSession getSession() {
	return getSession(true);
}

public String getRequestedSessionId() {
	// Optimize
	if(i_sessionId == null)
		i_sessionId = getSessionId();
	return i_sessionId;
}

private String getSessionId() {
    String sessIdCookie = null, sessIdURL = null;

    // Look for the session id in the request. Since they session are
    // only given in two ways: i) as cookie ii) as parameter
    // in the URL - only these two cookies need to be looked at.

    // Check the cookie, then the URL; the URL value takes precedence
    if(Domino.allowSessionIdFromCookie) {
	Cookie   cookies[] = getCookies();
	if(cookies != null) {
	    for(int i = 0; i < cookies.length; i ++) {
		if(cookies[i].getName().equals(Domino.sessionCookieName)) {
		    sessIdCookie = cookies[i].getValue();
		    break;
		}
	    }
	}
    }

    if(Domino.allowSessionIdFromURL)
	sessIdURL = getParameter(Domino.sessionCookieName);

    i_sessionIdFromURL = false;
    i_sessionIdFromCookie = false;

    if(sessIdURL != null) {
	i_sessionIdFromURL = true;
    }

    if(sessIdCookie != null) {
	i_sessionIdFromCookie = true;
    }

    return (sessIdURL != null) ? sessIdURL : sessIdCookie;
}


/**

	Checks whether the requested session ID still exists.
	@return 			a <code>boolean</code> indicating
					whether the session ID still exists.

*/
public boolean isRequestedSessionIdValid() {
	String id = getRequestedSessionId();
	if(id == null)
		return false;

	if(ServletManager.getSessionContext().getSession(i_sessionId) == null)
		return false;

	return true;
}

public boolean isRequestedSessionIdFromCookie() {
	return i_sessionIdFromCookie;
}

public boolean isRequestedSessionIdFromUrl() {
	return i_sessionIdFromURL;
}

public boolean isRequestedSessionIdFromURL() {
	return isRequestedSessionIdFromUrl();
}


public void setResponse(DominoHttpServletResponse r) {
	i_response = r;
}
/**
 * Returns true if a BufferedReader has been returned in this
 * request
 * Used to throw Exceptions when getInputStream() and getReader()
 * are  both called.
 *
 */
public boolean readerInUse()
{
	if(i_inReader != null)
		return true;
	return false;
}
public boolean inputStreamInUse()
{
	if(i_inStr != null)
		return true;
	return false;
}
/**
 * Return an input stream for the Web Server to read binary data
 */
public ServletInputStream getInputStream()
{
	if( readerInUse() )
		throw new IllegalStateException
		("Can't use ServletInputStream while BufferedReader is in use");

	if(i_inStr == null)
		i_inStr = new DominoServletInputStream(i_api);

	return i_inStr;
}

public BufferedReader getReader() throws IOException
{
	String enc;
	DominoServletInputStream in;

	if( inputStreamInUse() )
		throw new IllegalStateException("Can't use BufferedReader while ServletInputStream is in use");

	if(i_inReader == null)
	{
		in = new DominoServletInputStream(i_api);
		enc = getCharacterEncoding ();
		if(enc != null)
			i_inReader = new BufferedReader(new InputStreamReader(in, enc));
		else
			i_inReader = new BufferedReader(new InputStreamReader(in));
	}
	return i_inReader;
}


public String getCharacterEncoding () {
	return Domino.getCharEncodingFromContentType (getContentType (), null);
}


public Object getAttribute(String key) {

	// The request's own attributes come before the host's values
	Object value = i_attributes.get(key);
	if(value != null)
		return value;

	try {
		if(0 == key.compareToIgnoreCase("QUERY_STRING") )
		{
			// To get the query string portion of the URL
			return i_api.getServerVariable(QUERY_STRING);
		}
		else
		{
			return i_api.extract(key);
		}
	}
	catch(NativeStubException e) {
		Domino.trace(e);
		return null;
        }
}


/** Returns the names of the attributes set on this request. */
public Enumeration getAttributeNames() {
	return i_attributes.keys();
}

/** Stores an attribute on this request. */
public void setAttribute(String key, Object value) {
	i_attributes.put(key, value);
}

/** Removes an attribute from this request. */
public void removeAttribute(String key) {
	i_attributes.remove(key);
}

/** Returns true if the request came over HTTPS. */
public boolean isSecure() {
	return getScheme().equals("https");
}

/** The servlets run in the server's root context. */
public String getContextPath() {
	return "";
}

/** Returns the server's default locale. */
public Locale getLocale() {
	return Locale.getDefault();
}

/** Returns an enumeration of the server's default locale. */
public Enumeration getLocales() {
	Vector locales = new Vector();
	locales.addElement(getLocale());
	return locales.elements();
}

/** No user principal is known to the engine. */
public Principal getUserPrincipal() {
	return null;
}

/** No roles are known to the engine. */
public boolean isUserInRole(String role) {
	return false;
}

/** Request dispatching is not supported. */
public RequestDispatcher getRequestDispatcher(String path) {
	return null;
}

// To Store the servlet path
public void setServletPath(String sp){
	i_servletPath = sp;
}

// To get the config record of the site in the Domino URL
public String getSiteConfig() {
	try {
		return i_api.getServerVariable(SITE_CONFIG);
	} catch(NativeStubException e) {
		Domino.trace(e);
		return null;
	}
}

}
