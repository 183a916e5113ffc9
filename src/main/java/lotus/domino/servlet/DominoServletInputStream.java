/*
 * Serves a request body to a servlet from a byte array that the constructor fetches in one call
 * from the native context. Every read method moves one shared offset, i_curByteOffset, toward
 * i_byteCount. reset sets the offset back to zero so the body can be read again from the start.
 */
package lotus.domino.servlet;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
The ServletInputStream class provides an input stream for Java servlets to read binary data from a client request.
<P>
 **/

public class DominoServletInputStream extends ServletInputStream {

   /** The whole request body, read once from the native context. */
   protected byte i_buffer[];

   /**
    * Body length in bytes; stays 0 if the native read returned null or threw.
    */
   protected int i_byteCount;

   /**
    * Index of the next byte to hand out; reaching i_byteCount means end of data.
    */
   protected int i_curByteOffset;

   /**
    Constructs a DominoServletInputStream which reads all data from the given native context.
    @param context native context from which the input stream is pulled
    */
   public DominoServletInputStream(NativeStubContext context) {
      try {
	 i_byteCount = 0;
	 i_buffer = context.read();
	 if(i_buffer != null)
	    i_byteCount = i_buffer.length;
      } catch(NativeStubException e) {
	 // A failed read is only traced, which leaves an empty stream that reports end of data on the
	 // first read.
	 Domino.trace (e);
      }//catch
      i_curByteOffset = 0;
   } //constructor

   /**
    Reads the next byte of data from the input stream.
    @return    the next byte of data or -1 if the end of the stream is reached.
    */
   synchronized public int read()
   {
      // Masking with 0xff turns a stored byte such as -1 into 255, so only the end of data yields
      // -1.
      if (i_curByteOffset < i_byteCount)
      {
         //make it an unsigned byte
         return (i_buffer[i_curByteOffset++]) & 0xff;

      } //if
      return -1;
   } //read

   /**
    Reads into an array of bytes up to "len" bytes of data from the input stream.
    @params b an array of bytes.
    @params off an integer specifying the offset in b at which the bytes are stored.
    @params len an integer specifying the maximum number of bytes to read.
    @return    an integer specifying the actual number of bytes read, or -1 if the end of the stream is reached.
    */
   synchronized public int read(byte b[], int off, int len){
      if(i_curByteOffset >= i_byteCount)
         return -1;

      // Example: 10 bytes, offset 8, len 5 gives len 2; bytes 8 and 9 are copied and 2 is
      // returned.
      if(i_curByteOffset + len > i_byteCount)
         len = i_byteCount - i_curByteOffset;

      // A zero or negative len returns 0 without moving the offset.
      if(len <= 0)
         return 0;

      for(int count = len; --count >= 0;)
         b[off++] = i_buffer[i_curByteOffset++];

      return len;
   } //read

   /**
    Returns the number of bytes that can be read from the input stream.
    @return    the number of bytes that can be read from the input stream.
    */
   synchronized public int available()
   { return i_byteCount - i_curByteOffset; }

   /**
    Repositions this DominoServletInputStream to the beginning of the stream.
    */
   synchronized public void reset()
   { i_curByteOffset = 0; }


   // Reads bytes up to and including the next '\n', at most len bytes.
public int readLine (byte[] b, int off, int len) throws IOException
{
   int count = 0, pos = off;
   // Example: for the body a, newline, b and len 10, the first call copies a and the newline and
   // returns 2, the next returns 1 for b, and a third returns -1. The newline is kept in b and
   // counted in the result.
   while ( (count < len) && (i_curByteOffset < i_byteCount)) {
	   b[pos] = i_buffer[i_curByteOffset++];
       if (b[pos] == '\n')
		 return ++count;
	   count++;
	   pos++;
   }

   if(count==0)
      return -1;
   else
      return count;
   }
}
