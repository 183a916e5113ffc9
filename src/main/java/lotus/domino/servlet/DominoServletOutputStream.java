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
    protected boolean i_isOpen;

    public DominoServletOutputStream(NativeStubContext api) {
        i_api = api;
        i_isOpen = true;
    }

    public void close() throws IOException {
        i_isOpen = false;
    }

    public void flush() throws IOException {
        if (!i_isOpen) {
            throw new IOException("ServletOutputStream is closed"); //$NON-NLS-1$
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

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
        a[0] = new Integer(b).byteValue();
        write(a, 0, 1);
    }

    /** The following are defined in the ServletOutputStream class */

    public void print(String s) throws IOException {
        write(s.getBytes());
    }

    public void print(boolean s) throws IOException {
        write(new Boolean(s).toString().getBytes());
    }

    public void print(char s) throws IOException {
        write(new Character(s).toString().getBytes());
    }

    public void print(int s) throws IOException {
        write(new Integer(s).toString().getBytes());
    }

    public void print(long s) throws IOException {
        write(new Long(s).toString().getBytes());
    }

    public void print(float s) throws IOException {
        write(new Float(s).toString().getBytes());
    }

    public void print(double s) throws IOException {
        write(new Double(s).toString().getBytes());
    }

    public void println() throws IOException {
        write(new String("\n").getBytes());
    }

    public void println(String s) throws IOException {
        String sdup = new String(s + "\n");
        write(sdup.getBytes());
    }

    public void println(boolean s) throws IOException {
        String sdup = new Boolean(s).toString() + "\n";
        write(sdup.getBytes());
    }

    public void println(char s) throws IOException {
        String sdup = new Character(s).toString() + "\n";
        write(sdup.getBytes());
    }

    public void println(int s) throws IOException {
        String sdup = new Integer(s).toString() + "\n";
        write(sdup.getBytes());
    }

    public void println(long s) throws IOException {
        String sdup = new Long(s).toString() + "\n";
        write(sdup.getBytes());
    }

    public void println(float s) throws IOException {
        String sdup = new Float(s).toString() + "\n";
        write(sdup.getBytes());
    }

    public void println(double s) throws IOException {
        String sdup = new Double(s).toString() + "\n";
        write(sdup.getBytes());
    }
}
