/*
 * Builds the HTTP reply for one request by passing status, headers and body to a
 * NativeStubContext. Every header setter, cookies included, ends in setHeader. setHeader records
 * the name in lower case in a local table for containsHeader and forwards the name as passed, with
 * an HTTP_ prefix, to the native context. The body goes through either getOutputStream or
 * getWriter, never both, and each of them creates a DominoServletOutputStream on the same context.
 * setRequest must come before encodeUrl can add a session id, and close ends the object's use by
 * closing the streams and clearing every field.
 */
package lotus.domino.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**************************************************************************
An HttpServletResponse object provides functionality for replying to an
HTTP request.
<P>
The servlet container creates a DominoHttpServletResponse object 
and passes it as a parameter to the service method of a Servlet.
 **************************************************************************/

public class DominoHttpServletResponse implements HttpServletResponse
{
public static final String CONTENT_LENGTH               = "CONTENT_LENGTH";
public static final String CONTENT_TYPE                 = "CONTENT_TYPE";
public static final String HTTP_RESPONSE                = "HTTP_RESPONSE";
/**
 * Initial capacity of the header table; a Hashtable grows past it as more headers are set.
 */
public static final int      RESHDR_HTABSIZE            = 11;

/**
 * Receives status codes and headers and backs every output stream made here; close sets it to
 * null.
 */
private NativeStubContext     i_api;
private DominoServletOutputStream i_outStr;
private PrintWriter           i_writer;
/**
 * -1 until setContentLength is called, and again after close; setContentLength stores the same
 * value it sends as a header.
 */
private int                   i_contentLength;
/**
 * Defaults to text/html so getCharacterEncoding has a type to take a charset from even if the
 * servlet never sets one.
 */
private String                i_contentType;
/**
 * Keys are header names in lower case, values the last value set for that name; containsHeader
 * answers from this table alone.
 */
private Hashtable             i_headers;       		

/**
 * Source of the session id that encodeUrl appends; null until setRequest, and while it is null no
 * URL is rewritten.
 */
private DominoHttpServletRequest i_request;

/**
 * The locale set by setLocale; the default locale until then.
 */
private Locale                i_locale = Locale.getDefault();

/**
 * Package-private, so only code in this package builds responses. No header is sent here, so the
 * text/html default exists only in i_contentType until setContentType is called.
 */
DominoHttpServletResponse (NativeStubContext theApi)
{
    i_api      = theApi;
    i_outStr   = null;
    i_writer   = null;
    i_contentLength = -1;
    i_contentType   = "text/html";
    i_headers  = new Hashtable (RESHDR_HTABSIZE);
    i_request = null;
}

/*************************************************************************
Closes the writer or output stream associated with this response.
@exception IOException If an I/O error occurs.
*************************************************************************/
public void close () throws IOException
{
   // The streams are closed before the fields are cleared. Afterwards any method that reaches
   // i_headers or i_api throws NullPointerException, so the object is not to be used again after
   // close.
   if (i_outStr != null)
      i_outStr.close();
   if (i_writer != null)
     i_writer.close();

    i_api      = null;
    i_outStr   = null;
    i_writer   = null;
    i_contentType = null;
    i_contentLength = -1;
    i_headers  = null;
    i_request = null;
}
/*************************************************************************
Returns a ServletOutputStream for binary output. A <code> DominoServletOutputStream </code> object is returned.
@exception IllegalStateException If a getWriter() has already been called.
 *************************************************************************/
public ServletOutputStream getOutputStream ()
{
   // The two body channels exclude each other: once getWriter has created a writer, the binary
   // stream is refused.
   if (writerInUse())
      throw new IllegalStateException("Can't use ServletOutputStream while PrintWriter is in use");
   // Created lazily and kept, so repeated calls return the same stream.
   if (i_outStr == null)
   {
        i_outStr = new DominoServletOutputStream (i_api);
   }
   return i_outStr;
}
/*************************************************************************
Returns a PrintWriter for textual output.
@exception IOException If an I/O error occurs.
@exception IllegalStateException If a getOutputStream() has already been called.
*************************************************************************/
public PrintWriter getWriter () throws IOException
{
   // Mirror of the check in getOutputStream: after getOutputStream has been called, no writer is
   // handed out.
   if (outputStreamInUse())
      throw new IllegalStateException("Can't use PrintWriter while ServletOutputStream is in use");
   if (i_writer == null)
   {
       // The writer gets its own stream rather than i_outStr, so i_outStr stays null and
       // getOutputStream is refused only because i_writer is set.
       DominoServletOutputStream outStr = new DominoServletOutputStream (i_api);

       OutputStreamWriter writer = null;
       // The charset comes from the content type at this moment, so a setContentType that names a
       // charset must come before the first getWriter call; later changes do not reach an existing
       // writer. If the JVM does not know the charset name, the platform default encoding is used
       // instead.
       try{writer = new OutputStreamWriter (outStr, getCharacterEncoding ());} 
        catch (UnsupportedEncodingException e) //Encoding not supported
           {                                   //use default
             writer = new OutputStreamWriter(outStr);
           }
       // PrintWriter(Writer) does not flush automatically, so text reaches the native stream only
       // on flush, close or when the internal buffers fill.
       i_writer = new PrintWriter(writer);
   }
   return i_writer;
}
/*************************************************************************
@return the character encoding used in the servlet's output (e.g. ISO8859_1, Cp850...), obtained from contentType of the response object. If no contentType set, takes Domino.defaultCharset.
*************************************************************************/
public String getCharacterEncoding ()
{
    // Going through setContentType also sends a Content-Type header, so asking for the encoding
    // while i_contentType is null sets a header as a side effect.
    if(i_contentType == null)
        setContentType("text/html");
    // Domino.defaultCharset is the fallback handed over for a content type that carries no charset
    // parameter.
    return Domino.getCharEncodingFromContentType(i_contentType, Domino.defaultCharset);
}
/***********************************************************************
The cookie will be added to the response header.
@param cookie The cookie to be written
***********************************************************************/
public void addCookie (Cookie cookie)
{	if( cookie.getVersion() == 1 && Domino.sendSetCookie2Header)//Cookie specification 1 --> RFC2109
	addCookie2Header( cookie );
    
// A version 1 cookie gets a Set-Cookie2 header as well when Domino.sendSetCookie2Header is on, and
// every cookie gets the older Set-Cookie header. Both go through setHeader, so when several
// cookies are added i_headers keeps only the last Set-Cookie value.
addCookieHeader( cookie );
}
/**
 * Builds the Set-Cookie value as name=value followed by optional path, domain, expires and secure
 * attributes. An empty path or domain is skipped just like null, and name and value are appended
 * exactly as given.
 */
private void addCookieHeader( Cookie cookie )
{
	StringBuffer sCookie = new StringBuffer ();
    sCookie.append (cookie.getName());
    sCookie.append ("=");
    sCookie.append (cookie.getValue());
    
    String path = cookie.getPath();
    if (path != null && path.length() > 0)
      {
       sCookie.append ("; path=");
       sCookie.append (path);
      }
    String domain = cookie.getDomain();
    if (domain != null && domain.length() > 0)
      {
       sCookie.append ("; domain=");
       sCookie.append (cookie.getDomain());
      }
    long maxAgeVal = cookie. getMaxAge ();
   
    // A negative max age writes no expires attribute, which leaves a session cookie, and zero
    // gives an expiry of now. Example: a max age of 3600 gives now plus 3,600,000 ms. maxAgeVal is
    // a long, so the multiplication by 1000 stays in long arithmetic.
    if (maxAgeVal >= 0)
      {
        Date        now = new Date ();
        Date        expirationDate =
                       new  Date (now.getTime () + maxAgeVal*1000);
        SimpleDateFormat sdf = new SimpleDateFormat ("EEE',' dd-MMM-yyyy HH:mm:ss 'GMT'",
                                            Locale.US);
        // The pattern writes a literal GMT, so the formatter must really use GMT or the text would
        // misstate the time.
        sdf.setTimeZone (TimeZone.getTimeZone ("GMT"));
        String    expires = sdf.format (expirationDate);
        sCookie.append ("; expires=");
        sCookie.append (expires);
      }
    if (cookie.getSecure ())
      {
       sCookie.append ("; secure");
      }
    setHeader ("Set-Cookie", sCookie.toString());
}

/**
 * Builds the Set-Cookie2 value: always Version=1 and an explicit Max-Age, plus Comment, Path,
 * Domain and Secure when present. A negative max age is written as it is, e.g. Max-Age=-1, and
 * adds Discard so the client drops the cookie when the session ends.
 */
private void addCookie2Header(Cookie cookie )
{
	StringBuffer sCookie = new StringBuffer ();
    sCookie.append (cookie.getName());
    sCookie.append ("=");
    sCookie.append (cookie.getValue());
    sCookie.append ("; Version=1");

	String comment = cookie.getComment();
	if (comment != null && comment.length() > 0)
	{
	  sCookie.append ("; Comment=");
	  sCookie.append (comment);
	}
    String path = cookie.getPath();
    if (path != null && path.length() > 0)
      {
       sCookie.append ("; Path=");
       sCookie.append (path);
      }
    String domain = cookie.getDomain();
    if (domain != null && domain.length() > 0)
      {
       sCookie.append ("; Domain=");
       sCookie.append (cookie.getDomain());
      }
    if (cookie.getSecure ())
      {
       sCookie.append ("; Secure");
      }
    int maxAgeVal = cookie. getMaxAge ();
	sCookie.append("; Max-Age=");
	sCookie.append(String.valueOf(maxAgeVal));

	if (maxAgeVal < 0)
        sCookie.append("; Discard");
    setHeader ("Set-Cookie2", sCookie.toString());
}

/****************************************************************************
Sets the status code and reason text of the response.
@param statusCode The status code for the response.
@param reasonText The description text for the status code
******************************************************************************/
public void setStatus (int statusCode, String reasonText)
{
    // The reason text goes through unchanged, null included. A native failure is only traced, so
    // the caller never learns that the status was not set.
    try
      {
      i_api.setReturnCode (statusCode, reasonText);
      }
    catch (NativeStubException e)
      {
      Domino.trace (e);
      }
}
/*************************************************************************
Sets the status code of the response, with the standard reason text.
**************************************************************************/
public void setStatus (int statusCode)
{
    try
      {
        // The reason text comes from getReasonText, so a code outside its table is sent with the
        // text Unknown.
        i_api.setReturnCode (statusCode, getReasonText(statusCode));
      }
    catch (NativeStubException e)
      {
        Domino.trace (e);
      }
} 
/*************************************************************************
helper method for setStatus
@return reasonText for different statusCodes
**************************************************************************/
private static String getReasonText(int statusCode)
{
    // Maps each listed HttpServletResponse status constant to its phrase; any other code, e.g.
    // 418, falls to the default and returns Unknown.
    switch (statusCode)
    {
      case HttpServletResponse.SC_OK : return "OK";
      case HttpServletResponse.SC_CONTINUE  : return "Continue";
      case HttpServletResponse.SC_SWITCHING_PROTOCOLS  : return "Switching Protocols";
      
      case HttpServletResponse.SC_CREATED : return "Created";
      case HttpServletResponse.SC_ACCEPTED : return "Accepted";
      case HttpServletResponse.SC_NO_CONTENT : return "No Content";
      case HttpServletResponse.SC_RESET_CONTENT : return "Reset Content";
      case HttpServletResponse.SC_PARTIAL_CONTENT : return "Partial Content"; 
      case HttpServletResponse.SC_NON_AUTHORITATIVE_INFORMATION : return "Non-Authoratative Information";
      case HttpServletResponse.SC_MULTIPLE_CHOICES : return "Multiple Choices"; 
      case HttpServletResponse.SC_MOVED_PERMANENTLY : return "Moved Permanently";
      case HttpServletResponse.SC_MOVED_TEMPORARILY : return "Moved Temporarily";
      case HttpServletResponse.SC_SEE_OTHER : return "See Other"; 
      case HttpServletResponse.SC_NOT_MODIFIED : return "Not Modified"; 
      case HttpServletResponse.SC_USE_PROXY : return "Use Proxy"; 
      case NativeStub.HTTP_TEMPORARY_REDIRECT : return "Temporary Redirect"; 
      
      case HttpServletResponse.SC_BAD_REQUEST : return "Bad Request"; 
      case HttpServletResponse.SC_UNAUTHORIZED : return "Unauthorized"; 
      case HttpServletResponse.SC_FORBIDDEN : return "Forbidden"; 
      case HttpServletResponse.SC_NOT_FOUND : return "Not Found"; 
      case HttpServletResponse.SC_METHOD_NOT_ALLOWED : return "Method Not Allowed"; 
      case HttpServletResponse.SC_NOT_ACCEPTABLE : return "Not Acceptable";
      case HttpServletResponse.SC_PROXY_AUTHENTICATION_REQUIRED : return "Proxy Authorization Required"; 
      case HttpServletResponse.SC_REQUEST_TIMEOUT : return "Request Timeout"; 
      case HttpServletResponse.SC_CONFLICT : return "Conflict";
      case HttpServletResponse.SC_GONE : return "Gone";
      case HttpServletResponse.SC_LENGTH_REQUIRED : return "Length Required";
      case HttpServletResponse.SC_PRECONDITION_FAILED : return "Precondition Failed";
      case HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE : return "Request Entity Too Large";
      case HttpServletResponse.SC_REQUEST_URI_TOO_LONG : return "Request-URI Too Large";
      case HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE : return "Unsupported Media Type";
      
      case HttpServletResponse.SC_INTERNAL_SERVER_ERROR : return "Internal Server Error";
      case HttpServletResponse.SC_NOT_IMPLEMENTED : return "Not Implemented";
      case HttpServletResponse.SC_BAD_GATEWAY : return "Bad Gateway";
      case HttpServletResponse.SC_SERVICE_UNAVAILABLE : return "Service Unavailable";
      case HttpServletResponse.SC_GATEWAY_TIMEOUT : return "Gateway Time-out"; 
      case HttpServletResponse.SC_HTTP_VERSION_NOT_SUPPORTED : return "HTTP Version not supported";     
      default: return "Unknown"; 
    }
}
/*************************************************************************
Adds a response header with the given name and value. If the header had already been set, the new value overwrites the previous one.
@param headerName the name of the header to set
@param headerVal the value of the header to be set
**************************************************************************/
public void setHeader (String headerName, String headerVal)
{
    try
      {
       // The key is lower-cased so that containsHeader matches whatever the case, while the native
       // side gets the name as passed with an HTTP_ prefix; Content-Type becomes
       // HTTP_Content-Type. A second call with the same name replaces the table entry. The table
       // is updated before the native call, so it keeps the new value even if that call throws.
       i_headers.put (headerName.toLowerCase(), headerVal);
       i_api.set ("HTTP_"+headerName, headerVal);
      }
    catch (NativeStubException e)
      {
       Domino.trace (e);
      }
}
/*************************************************************************
Adds a response header with the given name and value, as setHeader does.
@param headerName the name of the header to add
@param headerVal the value of the header to be added
**************************************************************************/
public void addHeader (String headerName, String headerVal)
{
    setHeader(headerName, headerVal);
}
/*************************************************************************
Adds a response header with the given name and integer value, as setIntHeader does.
@param headerName the name of the header to add
@param headerIntVal the integer value of the header
**************************************************************************/
public void addIntHeader (String headerName, int headerIntVal)
{
    setIntHeader(headerName, headerIntVal);
}
/*************************************************************************
Adds a date value header with the given name, as setDateHeader does.
@param headerName the name of the header to add
@param headerDateMillis the date as number of milliseconds since January 1, 1970 GMT
**************************************************************************/
public void addDateHeader (String headerName, long headerDateMillis)
{
    setDateHeader(headerName, headerDateMillis);
}
/*************************************************************************
Returns a boolean indicating whether the named response header has already been set.
@param headerName the name of the header to check for
@return true if the named response header has already been set; false otherwise
**************************************************************************/
public boolean containsHeader (String headerName)
{
   // Uses the same lower-casing as setHeader, so Set-Cookie and set-cookie both match.
   if(i_headers.get(headerName.toLowerCase()) == null) //check in lower case
        return false;
   return true;
}
/**************************************************************************
Adds a response header with the given name and integer value.
@param headerName the name of the header to set
@param headerIntVal the assigned integer value of the header
**************************************************************************/
public void setIntHeader (String headerName, int headerIntVal)
{
    setHeader(headerName, Integer.toString(headerIntVal));
}
/**************************************************************************
Sets a date value header with the given name.
A date header should have date and time values represented in milliseconds. Locale.US has been set implicitly. GMT TimeZone has been set implicitly. Use the getTime method of the <code> java.util.Date </code> class to derive this long value.
@param headerName the name of the header to set
@param headerDateMillis the date as number of milliseconds since January 1, 1970 GMT
**************************************************************************/
public void setDateHeader (String headerName, long headerDateMillis)
{
    // The day, month and year are separated by spaces here, while the cookie expires pattern
    // separates them with hyphens.
    String format = "EEE',' dd MMM yyyy HH:mm:ss 'GMT'";
    SimpleDateFormat sdf;
  
    Date dateHeaderVal = new Date(headerDateMillis);
    sdf = new SimpleDateFormat(format, Locale.US);
    sdf.setTimeZone (TimeZone.getTimeZone ("GMT"));

    setHeader(headerName, sdf.format(dateHeaderVal));
}
/*************************************************************************
Implements HttpServletResponse interface
Sets the content length header to the specified integer. Sets HTTP header content-length.
@param length the value of the content length header, in bytes
**************************************************************************/
public void setContentLength (int length)
{
    // The header goes out before the field is updated, and a negative length is sent as it is.
    setHeader ("Content-Length", Integer.toString(length));
    i_contentLength = length;
}
/*************************************************************************
Implements HttpServletResponse interface
Sets the content type the response.
@param contentType a String specifying the MIME type of the content
**************************************************************************/
public void setContentType (String contentType)
{
    setHeader ("Content-Type", contentType);
    // The stored type is what getCharacterEncoding, and through it getWriter, reads the charset
    // from.
    i_contentType = contentType;
}
/*************************************************************************
Implements HttpServletResponse interface
Sends an error response to the client using the specified status code and detailed message.
@param statusCode the error status code
@param errMsg a string containing the detailed message
@exception IOException If an I/O error occurs.
**************************************************************************/
public void sendError (int statusCode, String errMsg)
 throws IOException
{ setStatus (statusCode, errMsg);}
 
/*************************************************************************
Implements HttpServletResponse interface
Sends an error response to the client using the specified status code.
@param statusCode the error status code
@exception IOException If an I/O error occurs.
**************************************************************************/
public void sendError (int statusCode)
  throws IOException
{ 
  // Like the two-argument form, this only sets the status with its standard reason text: nothing
  // is written to the body and output already produced is left as it is.
  setStatus (statusCode);
}
/*************************************************************************
Implements HttpServletResponse interface
Sends a redirect response to the client using the specified redirect location URL. This method sets the header Location to the specified redirect location URL.
@param url the redirect location URL
@exception IOException If an I/O error occurs.
**************************************************************************/
public void sendRedirect (String url)
  throws IOException
{
  // Sends status 302 with the reason Moved Temporarily, then Location. The URL goes out exactly as
  // given, so a relative URL stays relative.
  setStatus (HttpServletResponse.SC_MOVED_TEMPORARILY);
  setHeader ("Location", url);
}

/**************************************************************************
 Encodes the url with the requested session id when the session id did not come from a cookie. 
 @param url the url to be encoded.  
 **************************************************************************/
public String encodeUrl(String url)
{
    // Nothing is added when no request is attached or the session id arrived in a cookie, since
    // the client already sends it back. Either way a new String is returned.
    if((i_request == null) || i_request.isRequestedSessionIdFromCookie())
        return new String(url);//no session information
    String sessionId = i_request.getRequestedSessionId();
    if(sessionId == null)
        return new String(url);
    // Example: with session id abc, /db?x=1 becomes /db?x=1&NAME=abc and /db becomes /db?NAME=abc,
    // where NAME is Domino.sessionCookieName.
    if((url.indexOf('?')) == -1)
        return url + '?' + Domino.sessionCookieName + '=' + sessionId;
    else
        return url + '&' + Domino.sessionCookieName + '=' + sessionId;
}

/**************************************************************************
 Encodes the redirect url only when it contains the server name of the current request. 
 @param url the url to be encoded.  
 **************************************************************************/
public String encodeRedirectUrl(String url)
{
    // A plain substring search for the server name anywhere in the URL, so a relative URL, which
    // has no host, comes back unchanged.
    if((i_request != null) && (url.indexOf(i_request.getServerName()) != -1))
        return encodeUrl(url);
    else
        return new String(url);//no encoding
}

/**************************************************************************
 Encodes the url with the requested session id, as encodeUrl does.
 @param url the url to be encoded.
 **************************************************************************/
public String encodeURL(String url)
{
    return encodeUrl(url);
}

/**************************************************************************
 Encodes the redirect url, as encodeRedirectUrl does.
 @param url the url to be encoded.
 **************************************************************************/
public String encodeRedirectURL(String url)
{
    return encodeRedirectUrl(url);
}

/****************************************************************************
The response has no buffer of its own: output goes straight to the server.
@return 0
*****************************************************************************/
public int getBufferSize()
{
    return 0;
}

/****************************************************************************
Ignored, since the response has no buffer of its own.
@param size the preferred buffer size
*****************************************************************************/
public void setBufferSize(int size)
{
}

/****************************************************************************
Flushes the writer or output stream in use.
@exception IOException If an I/O error occurs.
*****************************************************************************/
public void flushBuffer() throws IOException
{
    if (i_writer != null)
        i_writer.flush();
    if (i_outStr != null)
        i_outStr.flush();
}

/****************************************************************************
Returns true once the writer or output stream is in use, since output goes
straight to the server.
*****************************************************************************/
public boolean isCommitted()
{
    return writerInUse() || outputStreamInUse();
}

/****************************************************************************
There is no buffer to clear.
@exception IllegalStateException If the response has been committed.
*****************************************************************************/
public void reset()
{
    if (isCommitted())
        throw new IllegalStateException("Can't reset a committed response");
}

/****************************************************************************
Sets the locale of the response.
@param locale the locale of the response
*****************************************************************************/
public void setLocale(Locale locale)
{
    i_locale = locale;
}

/****************************************************************************
Returns the locale set by setLocale, or the default locale.
*****************************************************************************/
public Locale getLocale()
{
    return i_locale;
}

/****************************************************************************
sets the DominoHttpServletRequest object associated with this DominoHttpServletResponse object
*****************************************************************************/
public void setRequest(DominoHttpServletRequest request)
{
    // Must be called before encodeUrl or encodeRedirectUrl can add a session id.
    i_request = request;
}

/****************************************************************************
Returns true if a print writer is getting used.*/
public boolean writerInUse()
{
    // getOutputStream relies on this for the exclusion; it is true from the first getWriter call
    // until close.
    return (i_writer != null);
}
/****************************************************************************
Returns true if a servlet output stream is getting used.*/
public boolean outputStreamInUse()
{
    // getWriter relies on this for the exclusion; it is true from the first getOutputStream call
    // until close.
    return (i_outStr != null);
}

}
