/*
 * Output stream for plain HTTP that adds no web-server header: the header size is always 0 and
 * setWebServerHeader ignores its arguments.
 */
package jeus.servlet.connector.protocol.http;

import java.io.IOException;

import jeus.servlet.connector.NIOWebServerOutputStream;

public class HTTPOutputStream extends NIOWebServerOutputStream {

    public HTTPOutputStream(int initial_size, int timeout) {
        super(initial_size, timeout);
    }

    public int getWebServerHeaderSize() {
        return 0;
    }

    public void setWebServerHeader(boolean chunkedMode, int chunkCount, int headerLength, byte[] buffer) {

    }

    /**
     * Close failures are swallowed, so finishing never throws.
     */
    protected void webServerFinish() {
        try {
            if (out != null)
                out.close();
        } catch (IOException ex) {
        }
    }
}
