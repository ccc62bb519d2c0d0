package nextapp.systempanel.shell;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A FilterOutputStream that passes whole arrays through to the wrapped stream, rather than
 * writing them a byte at a time.
 */
public class FastFilterOutputStream extends FilterOutputStream {

    public FastFilterOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
