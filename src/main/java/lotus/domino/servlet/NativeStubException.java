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
	case NativeStub.HTTPD_UNSUPPORTED: 
		ret = "HTTPD_UNSUPPORTED";
		break;
	case NativeStub.HTTPD_SUCCESS: 
		ret = "HTTPD_SUCCESS";
		break;
	case NativeStub.HTTPD_FAILURE: 
		ret = "HTTPD_FAILURE";
		break;
	case NativeStub.HTTPD_INTERNAL_ERROR: 
		ret = "HTTPD_INTERNAL_ERROR";
		break;
	case NativeStub.HTTPD_PARAMETER_ERROR: 
		ret = "HTTPD_PARAMETER_ERROR";
		break;
	case NativeStub.HTTPD_STATE_CHECK: 
		ret = "HTTPD_STATE_CHECK";
		break;
	case NativeStub.HTTPD_READ_ONLY: 
		ret = "HTTPD_READ_ONLY";
		break;
	case NativeStub.HTTPD_BUFFER_TOO_SMALL: 
		ret = "HTTPD_BUFFER_TOO_SMALL";
		break;
	case NativeStub.HTTPD_AUTHENTICATE_FAILED: 
		ret = "HTTPD_AUTHENTICATE_FAILED";
		break;
	case NativeStub.HTTPD_EOF: 
		ret = "HTTPD_EOF";
		break;
	case NativeStub.HTTPD_ABORT_REQUEST: 
		ret = "HTTPD_ABORT_REQUEST";
		break;
	case NativeStub.HTTPD_REQUEST_SERVICED: 
		ret = "HTTPD_REQUEST_SERVICED";
		break;
	case NativeStub.HTTPD_RESPONSE_ALREADY_COMPLETED: 
		ret = "HTTPD_RESPONSE_ALREADY_COMPLETED";
		break;
	case NativeStub.HTTPD_MISSING_HANDLE: 
		ret = "HTTPD_MISSING_HANDLE";
		break;
	case NativeStub.HTTPD_EXPIRED_HANDLE: 
		ret = "HTTPD_EXPIRED_HANDLE";
		break;
	default: 
		ret = Integer.toString(returnCode);
	}
	return ret;
}
}
