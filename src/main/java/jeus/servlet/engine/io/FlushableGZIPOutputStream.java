package jeus.servlet.engine.io;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * A GZIP stream over a compression {@link WebServerOutputStream}: a flush compresses
 * what was written so far (sync flush) so that the client can inflate it without
 * waiting for the end of the response.
 */
public class FlushableGZIPOutputStream extends GZIPOutputStream {

	private final WebServerOutputStream innerWebServerOutputStream;

	public FlushableGZIPOutputStream(WebServerOutputStream out) throws IOException {
		// The true argument makes flush() use SYNC_FLUSH, so each flush emits the data written so
		// far.
		super(out, true);
		this.innerWebServerOutputStream = out;
	}

	public WebServerOutputStream getInnerWebServerOutputStream() {
		return innerWebServerOutputStream;
	}

	/**
	 * Compresses the data written so far into the inner stream without flushing the
	 * inner stream itself.
	 */
	public void onlyGZIPFlush() throws IOException {
		if (def.finished()) {
			return;
		}
		int len;
		// deflate may fill buf while still holding output, so it is called until it returns
		// nothing.
		while ((len = def.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0) {
			out.write(buf, 0, len);
		}
	}
}
