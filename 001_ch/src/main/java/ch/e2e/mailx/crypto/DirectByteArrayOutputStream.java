/*
 * Exposes the internal buffer without copying, so readers must bound reads by size().
 */
package ch.e2e.mailx.crypto;

import java.io.ByteArrayOutputStream;

public class DirectByteArrayOutputStream extends ByteArrayOutputStream {

    public DirectByteArrayOutputStream(int size) {
        super(size);
    }

    public byte[] getArray() {
        return this.buf;
    }

}
