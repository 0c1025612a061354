/*
 * Common contract of the frame-producing outputs for one stream: frame building, a flow-control
 * check, completion and release of held data.
 */
package jeus.servlet.connection.unified.http2;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;

public interface Http2Output {

	Buffer[] getWritableFrame() throws IOException;

	boolean isWritable();

	int getStreamId();

	boolean isStreamClosed();

	boolean isDone();

	boolean isLast();

	void complete();

	NIOStreamHandler getStreamHandler();

	void clear();
}
