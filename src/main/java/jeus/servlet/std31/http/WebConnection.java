/*
 * Gives access to a connection's servlet input and output streams and a close method; each of the
 * three may throw IOException.
 */
package jeus.servlet.std31.http;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;

public interface WebConnection {
	public ServletInputStream getInputStream() throws IOException;
	public ServletOutputStream getOutputStream() throws IOException;
	public void close() throws IOException;
}
