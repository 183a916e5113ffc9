/*
 * Output stream for a servlet response that passes every write straight to NativeStubContext.write
 * as a new byte array, with no buffering. close only clears a flag; after it, write and flush
 * throw IOException and the native context is left untouched. The print and println overloads turn
 * their argument into text with String.valueOf or concatenation and use getBytes in the platform
 * default charset.
 */
package lotus.domino.servlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * ServletOutputStream that writes its data through a NativeStubContext.
 * 
 * @see ServletOutputStream
 */

public class DominoServletOutputStream extends ServletOutputStream {
    protected NativeStubContext i_api;
    /**
     * Cleared by close and never set again, so a closed stream cannot be reopened.
     */
    protected boolean i_isOpen;

    public DominoServletOutputStream(NativeStubContext api) {
        i_api = api;
        i_isOpen = true;
    }

    public void close() throws IOException {
        i_isOpen = false;
    }

    /**
     * Nothing is held back, since each write already went to the native context; flush only checks
     * that the stream is open.
     */
    public void flush() throws IOException {
        if (!i_isOpen) {
            throw new IOException("ServletOutputStream is closed"); //$NON-NLS-1$
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * With off=2 and len=3 the copy holds b[2], b[3] and b[4]. A negative len fails at the array
     * allocation and an out-of-range off fails in arraycopy. A NativeStubException becomes an
     * IOException carrying no message or cause.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if (!i_isOpen) {
            throw new IOException("ServletOutputStream is closed"); //$NON-NLS-1$
        }
        try {
            // The native write takes a whole array, so copy out the requested range
            byte[] o = new byte[len];
            System.arraycopy(b, off, o, 0, len);
            i_api.write(o);
        } catch (NativeStubException e) {
            throw new IOException();
        }
    }

    public void write(int b) throws IOException {
        byte[] a = new byte[1];
        // Only the low 8 bits are kept, so 0x141 writes the byte 0x41.
        a[0] = (byte) b;
        write(a, 0, 1);
    }

    /** The following are defined in the ServletOutputStream class */

    public void print(String s) throws IOException {
        // A null String throws NullPointerException here, whereas println(null) writes "null\n"
        // because concatenation turns null into "null".
        write(s.getBytes());
    }

    public void print(boolean s) throws IOException {
        write(String.valueOf(s).getBytes());
    }

    public void print(char s) throws IOException {
        write(String.valueOf(s).getBytes());
    }

    public void print(int s) throws IOException {
        write(String.valueOf(s).getBytes());
    }

    public void print(long s) throws IOException {
        write(String.valueOf(s).getBytes());
    }

    public void print(float s) throws IOException {
        write(String.valueOf(s).getBytes());
    }

    public void print(double s) throws IOException {
        write(String.valueOf(s).getBytes());
    }

    public void println() throws IOException {
        write("\n".getBytes());
    }

    public void println(String s) throws IOException {
        write((s + "\n").getBytes());
    }

    public void println(boolean s) throws IOException {
        write((s + "\n").getBytes());
    }

    public void println(char s) throws IOException {
        write((s + "\n").getBytes());
    }

    public void println(int s) throws IOException {
        write((s + "\n").getBytes());
    }

    public void println(long s) throws IOException {
        write((s + "\n").getBytes());
    }

    public void println(float s) throws IOException {
        write((s + "\n").getBytes());
    }

    public void println(double s) throws IOException {
        write((s + "\n").getBytes());
    }
}
