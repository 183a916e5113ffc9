package lotus.domino.servlet;

/**
 * thrown whenever a native method returns an error.
 */

public class NativeStubException extends Exception {

protected int i_returnCode;

/**
 * Constructs an NativeStubException with the specified
 * return code.
 * @param returnCode Return code of the native method
 */
public NativeStubException(int returnCode) {
	this(returnCode, "");
}
/**
 * Constructs an NativeStubException with the specified
 * detail message and return code.
 * @param returnCode Return code of the native method
 * @param s the detail message
 */
public NativeStubException(int returnCode, String s) {
	super(codeToString(returnCode) + ": " + s);
	i_returnCode = returnCode;
}
/**
 * Gets the return code of the native method that failed
 * @return i_returnCode Return code of failed method
 */
public int getReturnCode() {
	return i_returnCode;
}
public static String codeToString(int returnCode)
{
	String ret = null;
	switch (returnCode)
	{
	case -1: 
		ret = "HTTPD_UNSUPPORTED";
		break;
	case 0: 
		ret = "HTTPD_SUCCESS";
		break;
	case 1: 
		ret = "HTTPD_FAILURE";
		break;
	case 2: 
		ret = "HTTPD_INTERNAL_ERROR";
		break;
	case 3: 
		ret = "HTTPD_PARAMETER_ERROR";
		break;
	case 4: 
		ret = "HTTPD_STATE_CHECK";
		break;
	case 5: 
		ret = "HTTPD_READ_ONLY";
		break;
	case 6: 
		ret = "HTTPD_BUFFER_TOO_SMALL";
		break;
	case 7: 
		ret = "HTTPD_AUTHENTICATE_FAILED";
		break;
	case 8: 
		ret = "HTTPD_EOF";
		break;
	case 9: 
		ret = "HTTPD_ABORT_REQUEST";
		break;
	case 10: 
		ret = "HTTPD_REQUEST_SERVICED";
		break;
	case 11: 
		ret = "HTTPD_RESPONSE_ALREADY_COMPLETED";
		break;
	case 25: 
		ret = "HTTPD_MISSING_HANDLE";
		break;
	case 26: 
		ret = "HTTPD_EXPIRED_HANDLE";
		break;
	default: 
		ret = new Integer(returnCode).toString();
	}
	return ret;
}
}
