package nextapp.systempanel.shell;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A FilterOutputStream that passes whole arrays through to the wrapped stream, rather than
 * writing them a byte at a time.
 */
public class FastFilterOutputStream extends OutputStream {

    protected OutputStream out;

    public FastFilterOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            out.close();
        }
    }
}
