/*
 * Exposes an in-memory byte array as a javax.activation DataSource with a content type and a name.
 */
package ch.e2e.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource {
    /**
     * Held by reference, so later changes to the caller's array show up in new input streams.
     */
    private final byte[] content;
    private final String name;
    private final String contentType;
    private ByteArrayOutputStream outputStream;

    public ByteArrayDataSource(byte[] data, String contentType, String fileName) {
        super();
        this.content = data;
        this.contentType = contentType;
        this.name = fileName;
    }

    public ByteArrayDataSource(byte[] data, String contentType) {
        super();
        this.content = data;
        this.contentType = contentType;
        // Without a file name the source is named smime.p7m.
        this.name = "smime.p7m";
    }

    @Override
    public InputStream getInputStream() {
        // Each call starts a new stream at the first byte, so the content can be read any number
        // of times.
        return new ByteArrayInputStream(this.content);
    }

    @Override
    public OutputStream getOutputStream() {
        // Created on the first call and then reused; bytes written to it never change content or
        // what getInputStream returns.
        if (this.outputStream == null) {
            this.outputStream = new ByteArrayOutputStream();
        }

        return this.outputStream;
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
