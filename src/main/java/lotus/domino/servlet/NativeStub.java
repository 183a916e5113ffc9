/*
 * Wraps the native servlet library calls that read and write an HTTP request identified by an
 * integer context handle. The static block loads the platform library once, at class
 * initialization; on OS/400 it skips the load when a system property says native code is already
 * present, and checked exceptions raised there are only printed. Each wrapper checks its
 * arguments, calls a native function that returns an HTTPD_ status code, and turns any failure
 * into NativeStubException. The calls that return strings retry with larger buffers while the
 * native side answers HTTPD_BUFFER_TOO_SMALL, then decode up to the first zero byte as UTF-8. A
 * static table of string attributes is shared by all callers.
 */
package lotus.domino.servlet;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import lotus.domino.util.Platform;

public final class NativeStub
{
	public static final int HTTP_NOACTION = 0;
	public static final int HTTP_CONTINUE = 100;

	public static final int HTTP_SWITCHING_PROTOCOLS = 101;

	public static final int HTTP_OK = 200;
	public static final int HTTP_CREATED = 201;
	public static final int HTTP_ACCEPTED = 202;
	public static final int HTTP_NON_AUTHORITATIVE = 203;
	public static final int HTTP_NO_CONTENT = 204;
	public static final int HTTP_RESET_CONTENT = 205;
	public static final int HTTP_PARTIAL_CONENT = 206;

	public static final int HTTP_MULTIPLE_CHOICES = 300;
	public static final int HTTP_MOVED_PERMANENTLY = 301;
	public static final int HTTP_MOVED_TEMPORARILY = 302;
	public static final int HTTP_SEE_OTHER = 303;
	public static final int HTTP_NOT_MODIFIED = 304;
	public static final int HTTP_USE_PROXY = 305;
	public static final int HTTP_TEMPORARY_REDIRECT = 307;

	public static final int HTTP_BAD_REQUEST = 400;
	public static final int HTTP_UNAUTHORIZED = 401;
	public static final int HTTP_FORBIDDEN = 403;
	public static final int HTTP_NOT_FOUND = 404;
	public static final int HTTP_METHOD_NOT_ALLOWED = 405;
	public static final int HTTP_NOT_ACCEPTABLE = 406;
	public static final int HTTP_PROXY_UNAUTHORIZED = 407;
	public static final int HTTP_REQUEST_TIMEOUT = 408;
	public static final int HTTP_CONFLICT = 409;
	public static final int HTTP_GONE = 410;
	public static final int HTTP_LENGTH_REQUIRED = 411;
	public static final int HTTP_PRECONDITION_FAILED = 412;
	public static final int HTTP_ENTITY_TOO_LARGE = 413;
	public static final int HTTP_URI_TOO_LONG = 414;
	public static final int HTTP_BAD_MEDIA_TYPE = 415;

	public static final int HTTP_SERVER_ERROR = 500;
	public static final int HTTP_NOT_IMPLEMENTED = 501;
	public static final int HTTP_BAD_GATEWAY = 502;
	public static final int HTTP_SERVICE_UNAVAILABLE = 503;
	public static final int HTTP_GATEWAY_TIMEOUT = 504;
	public static final int HTTP_BAD_VERSION = 505;

	/**
	 * Status codes returned by the native_ functions; NativeStubException.codeToString maps them
	 * back to these names.
	 */
	public static final int HTTPD_UNSUPPORTED = -1;

	public static final int HTTPD_SUCCESS = 0;
	public static final int HTTPD_FAILURE = 1;
	public static final int HTTPD_INTERNAL_ERROR = 2;
	public static final int HTTPD_PARAMETER_ERROR = 3;
	public static final int HTTPD_STATE_CHECK = 4;
	public static final int HTTPD_READ_ONLY = 5;
	public static final int HTTPD_BUFFER_TOO_SMALL = 6;
	public static final int HTTPD_AUTHENTICATE_FAILED = 7;
	public static final int HTTPD_EOF = 8;
	public static final int HTTPD_ABORT_REQUEST = 9;
	public static final int HTTPD_REQUEST_SERVICED = 10;
	public static final int HTTPD_RESPONSE_ALREADY_COMPLETED = 11;

	public static final int HTTPD_MISSING_HANDLE = 25;
	public static final int HTTPD_EXPIRED_HANDLE = 26;

	public static final int NO_CONTEXT = -1;
	/**
	 * A public static table shared by every caller; it is created before the library is loaded, so
	 * it exists even when loading fails.
	 */
	public static Hashtable i_attributeTable;

	static
	{
		String platform = Platform.getName();
		boolean nativeCreated = false;
		try
		{
			i_attributeTable = new Hashtable();

			// The exception thrown here is caught below and only printed, so the class still
			// initializes, but the native methods then have no library and throw
			// UnsatisfiedLinkError when called.
			if (Platform.isSupported() == false)
			{
				System.err.println("Could not load dll for " + platform);
				throw new NativeStubException(HTTPD_INTERNAL_ERROR);
			}
			if (platform.equals("OS/400"))
			{
				nativeCreated = System.getProperty("lotus.notes.nativecreated") != null;
			}
			// UnsatisfiedLinkError is an Error, not an Exception, so a failed load is not caught
			// by the handler below and class initialization fails.
			if (!nativeCreated) System.loadLibrary(Platform.getLibName("servlet"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String getAttribute(String key)
	{
		return (String)i_attributeTable.get(key);
	}

	public static Hashtable getAttributeTable()
	{
		return i_attributeTable;
	}

	public static void setAttribute(String key, String attribute)
	{
		i_attributeTable.put(key, attribute);
	}

	/**
	 * Used only by set; for example, "HTTP_CONTENT_TYPE" becomes "CONTENT-TYPE" and "X_FOO"
	 * becomes "X-FOO".
	 */
	private static String getHttpHeaderName(String headerName)
	{
		if (headerName.startsWith("HTTP_"))
		{
			headerName = headerName.substring(5);
		}

		return headerName.replace('_', '-');
	}

	public static void write(int context, byte[] buffer)
			throws NativeStubException
	{
		if (buffer == null)
		{
			throw new NullPointerException();
		}

		// An empty buffer returns without a native call; otherwise the whole array length is
		// passed.
		if (buffer.length == 0) {
			return;
		}
		int err_code = native_write(context, buffer, buffer.length);
		if (err_code != HTTPD_SUCCESS)
		{
			throw new NativeStubException(err_code);
		}
	}

	public static void write(int context, String buffer)
			throws NativeStubException
	{
		if (buffer == null)
		{
			throw new NullPointerException();
		}

		// Encoded as UTF-8, so a non-ASCII string sends more bytes than it has characters.
		write(context, buffer.getBytes(StandardCharsets.UTF_8));
	}

	public static String extract(int context, String headerName)
			throws NativeStubException
	{
		if (headerName == null)
		{
			throw new NullPointerException();
		}
		byte[] value = new byte[0];
		int err_code = HTTPD_BUFFER_TOO_SMALL;
		int buffer_size = 512;
		while (err_code == HTTPD_BUFFER_TOO_SMALL)
		{
			// Doubling happens before the first call, so the tries use 1024, then 2048, then 4096
			// bytes, and so on until the native side stops answering HTTPD_BUFFER_TOO_SMALL.
			buffer_size *= 2;
			value = new byte[buffer_size];

			err_code = native_extract(context, headerName, value, buffer_size);
		}
		if (err_code == HTTPD_SUCCESS)
		{
			int length = 0;
			// The native result is zero-terminated; if no zero byte is found, the whole buffer is
			// decoded.
			while ((length < buffer_size) && (value[length] != 0))
			{
				++length;
			}
			return new String(value, 0, length, StandardCharsets.UTF_8);
		}
		// HTTPD_PARAMETER_ERROR yields null instead of an exception; every other non-success code
		// throws.
		if (err_code == HTTPD_PARAMETER_ERROR)
			return null;

		throw new NativeStubException(err_code);
	}

	public static void set(int context, String headerName, String value)
			throws NativeStubException
	{
		if ((headerName == null) || (value == null))
		{
			throw new NullPointerException();
		}
		headerName = getHttpHeaderName(headerName);
		int err_code = native_set(context, headerName, value);
		if (err_code != HTTPD_SUCCESS)
			throw new NativeStubException(err_code);
	}

	public static void setReturnCode(int context, int return_code, String 
			reason_text)
			throws NativeStubException
	{
		// The reason text is passed on unchecked, null included.
		int err_code = native_setReturnCode(context, return_code, reason_text);
		if (err_code != HTTPD_SUCCESS)
			throw new NativeStubException(err_code);
	}

	public static String getServerVariable(int context, String variable)
			throws NativeStubException
	{
		if (variable == null)
		{
			throw new NullPointerException();
		}
		byte[] value = new byte[0];
		int err_code = HTTPD_BUFFER_TOO_SMALL;
		int buffer_size = 512;
		while (err_code == HTTPD_BUFFER_TOO_SMALL)
		{
			// Grows the buffer the same way as extract, starting at 1024 bytes.
			buffer_size *= 2;
			value = new byte[buffer_size];

			err_code = native_getServerVariable(context, variable, value, buffer_size);
		}
		if (err_code == HTTPD_SUCCESS)
		{
			int length = 0;
			while ((length < buffer_size) && (value[length] != 0))
			{
				++length;
			}
			return new String(value, 0, length, StandardCharsets.UTF_8);
		}
		if (err_code == HTTPD_PARAMETER_ERROR) {
			return null;
		}
		throw new NativeStubException(err_code);
	}

	public static int log_error(String error_text)
	{
		if (error_text == null)
		{
			throw new NullPointerException();
		}
		return native_log_error(error_text);
	}

	public static byte[] read(int context)
			throws NativeStubException
	{
		// The body length comes from the CONTENT_LENGTH server variable; a missing or empty value
		// returns null, not an empty array.
		String contentLengthHeader = getServerVariable(context, "CONTENT_LENGTH");
		if ((contentLengthHeader == null) || (contentLengthHeader.length() < 1)) {
			return null;
		}

		// A non-numeric value throws an unchecked NumberFormatException; for example, "12" gives a
		// 12-byte buffer that is filled by one native call.
		int contentLength = Integer.parseInt(contentLengthHeader);
		if (contentLength < 0)
		{
			throw new NativeStubException(HTTPD_PARAMETER_ERROR);
		}
		byte[] buffer = new byte[contentLength];
		int err_code = native_read(context, buffer, contentLength);
		if (err_code != HTTPD_SUCCESS)
		{
			throw new NativeStubException(err_code);
		}

		Domino.trace("msg.req_byte_count", new Integer(contentLength), Domino.POST_DATA);

		return buffer;
	}

	public static String translate(int context, String source)
			throws NativeStubException
	{
		if (source == null)
			throw new NullPointerException();

		byte[] value = new byte[0];
		int err_code = HTTPD_BUFFER_TOO_SMALL;
		// Unlike extract, this buffer grows in steps of 512: 512, 1024, 1536 and so on.
		int buffer_size = 0;
		while (err_code == HTTPD_BUFFER_TOO_SMALL)
		{
			buffer_size += 512;
			value = new byte[buffer_size];
			err_code = native_translate(context, source, value, buffer_size);
		}

		if (err_code == HTTPD_SUCCESS)
		{
			int length = 0;
			while ((length < buffer_size) && (value[length] != 0))
			{
				++length;
			}
			return new String(value, 0, length, StandardCharsets.UTF_8);
		}
		// Here HTTPD_FAILURE means null, whereas extract and getServerVariable map
		// HTTPD_PARAMETER_ERROR to null.
		if (err_code == HTTPD_FAILURE) {
			return null;
		}
		throw new NativeStubException(err_code);
	}

	/**
	 * Each native function returns one of the HTTPD_ codes; the wrappers above treat anything
	 * other than HTTPD_SUCCESS as an error, except the null cases.
	 */
	private static native int native_write(int context, byte[] buffer, int 
			length);

	private static native int native_extract(int context, String header, byte[] value, 
			int bufferSize);

	private static native int native_set(int context, String header, String value);

	private static native int native_setReturnCode(int context, int 
			returnCode, String reasonText);

	private static native int native_log_error(String errorText);

	private static native int native_read(int context, byte[] buffer, int 
			length);

	private static native int native_translate(int context, String source, byte[] value, 
			int bufferSize);

	private static native int native_getServerVariable(int context, String variable, byte[] value, 
			int bufferSize);
}
