/*
 * Holds one native request context handle so callers can use NativeStub without passing it each
 * time; each method forwards to the NativeStub static method of the same name with the stored
 * handle. It also remembers the last code and reason given to setReturnCode.
 */
package lotus.domino.servlet;

public class NativeStubContext
{
	private int i_returnCode = 0;
	private String i_reasonText = "";

	private int i_context = 0;
	public NativeStubContext(int context)
	{
		i_context = context;
	}

	public String extract(String headerName)
	  throws NativeStubException
	{
		return NativeStub.extract(i_context, headerName);
	}
	public String getServerVariable(String variable)
	  throws NativeStubException
	{
		return NativeStub.getServerVariable(i_context, variable);
	}
	public void log_error(String error_text)
	{
		// The native return value is dropped, so a logging failure is silent here.
		NativeStub.log_error(error_text);
	}
	public byte[] read()
	  throws NativeStubException
	{
		return NativeStub.read(i_context);
	}
	   public void set(String headerName, String value)
	     throws NativeStubException
	   {
			NativeStub.set(i_context, headerName, value);
	   }
	public String translate(String source)
	  throws NativeStubException
	{
		return NativeStub.translate(i_context, source);
	}

	public void write(String buffer)
	   throws NativeStubException
	{
		NativeStub.write(i_context, buffer);
	}

	public void write(byte[] buffer)
	   throws NativeStubException
	{
		NativeStub.write(i_context, buffer);
	}

	public void setReturnCode(int returnCode, String reasonText)
	   throws NativeStubException
	{
	   // The fields are set before the native call, so getReturnCode reports this code even if the
	   // call throws.
	   i_returnCode = returnCode;
   	   i_reasonText = reasonText;
	   NativeStub.setReturnCode(i_context, returnCode, reasonText);
	}
	public int getReturnCode()
	{
		return i_returnCode;
	}
}
