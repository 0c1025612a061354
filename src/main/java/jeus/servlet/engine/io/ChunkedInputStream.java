/*
 * Reads a request body sent with HTTP chunked transfer coding and returns only the chunk data.
 * With no read listener, it reads each hex size line from the underlying stream and then at most
 * that many data bytes. With a read listener, it parses the ServletNIOByteBuffers it is handed. A
 * partial size line is carried between calls in parsingChunkSizeBufferRef and its offset, and
 * bytes beyond the current chunk are carried in nextBodyBuffer. A zero size ends the body, and
 * trailers are not processed. A failed blocking read marks the stream broken, so getRemainedLength
 * reports an unknown remainder.
 */
package jeus.servlet.engine.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.NIO_EVENT_TYPE;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.message.JeusMessageBundles;

public class ChunkedInputStream extends ServletInputStreamImpl {
    /**
     * 16, the most hex digits a positive long needs. Longer size lines are rejected.
     */
    private final static int maxCharLong =
            Long.toHexString(Long.MAX_VALUE).length();

    /**
     * Bytes left in the current chunk. It is -1 while a size line is being read, and 0 once a
     * chunk is used up or the final chunk was seen.
     */
    long chunkSize;
    private boolean broken; // the body could not be read to its end: what follows it on the connection is no request

    /**
     * Holds a size line that was cut off at the end of a non-blocking buffer, until the next
     * buffer arrives.
     */
    private byte[] parsingChunkSizeBufferRef;
    private int parsingChunkSizeBufferOffset;

    public ChunkedInputStream( InputStream is, HttpServletRequestImpl requestImpl) {
        super(is, requestImpl);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            return -1;
        }

        if(readListenerWrapper == null) {
            int totalread = 0;
            try {
                int bytesread;
                do {
                    // When the current chunk is used up, the next size line is read. A zero size
                    // ends the body: the call returns -1 if it read nothing, otherwise the count
                    // read so far.
                    if (chunkSize < 1 && 0 == getChunkSize()) {
                        if (totalread == 0)
                            return -1;
                        else
                            return totalread;
                    }
                    // chunkSize > 0
                    bytesread = is.read(b, off + totalread, Math.min(len - totalread, safeCasting(chunkSize)));
                    if (bytesread > 0) {
                        totalread += bytesread;
                        chunkSize -= bytesread;
                    } else if (bytesread < 0 && totalread == 0) {
                        throw new EOFException();
                    }
                } while (len - totalread > 0 && bytesread > -1);
                return totalread;
            } catch (IOException e) {
                // After any read failure the stream reports closed, and broken marks the rest of
                // the body as unknown.
                closed = true;
                broken = true;
                throw e;
            }
        }

        return nonBlockingReadForFormattedBody(b, off, len);
    }

    public int available() throws IOException {
        if (closed) {
            return 0;
        }

        // same with InputStream
        if(readListenerWrapper == null) {
            // In blocking mode the count is limited by what remains of the current chunk.
            int rc = safeCasting(chunkSize);
            return Math.min(rc, is.available());
        }

        if (delegatedToSelector) {
            return 0;
        }

        // chunk size is not read yet.
        if(parsingChunkSizeBufferRef != null){
            return 0;
        }

        // if nextBuffer remains, get from nextBuffer.
        if(nextBodyBuffer != null){
            this.nonblockingBodyBuffer = getBodyBufferForFormattedBody(nextBodyBuffer);
        }

        ServletNIOByteBuffer nonblockingBodyBuffer = this.nonblockingBodyBuffer;
        if(nonblockingBodyBuffer != null){
            return nonblockingBodyBuffer.remaining();
        }

        return 0;
    }

    private long getChunkSize() throws IOException {
        int  c;
        // Two bytes beyond maxCharLong, so an oversize line fills the buffer and is rejected by
        // parseChunkSize instead of overflowing.
        byte buf[] = new byte[ maxCharLong +2 ];
        int len=0;

        chunkSize = -1;

        do {
            c = is.read();
            // CR, LF, space and tab are dropped. For example, "1a\r\n" leaves "1a", which parses
            // to 26.
            if (c > -1 && isValidChar(c)){
                buf[len++] = (byte)c;
            }
        } while( c > -1 && (c != '\n' || len==0) && len < buf.length );

        if ( c < 0 ) {
            closed = true;
        }

        long parsedChunkSize = parseChunkSize( buf, len, c );

        if(parsedChunkSize == 0){
            // skip the rest of the line; trailers are not processed
            do {
                // Reads through one more newline, consuming the line that follows the zero-size
                // line.
                c = is.read();
            } while (c > -1 && c != '\n');
            return parsedChunkSize;
        }

        return parsedChunkSize;
    }

    private long parseChunkSize(byte[] buf, int len, int streamStatus) throws IOException {
        long                 chunkSize;
        String                    hexString;

        hexString = new String( buf, 0, len );

        // A line with more digits than a long can hold, such as 17 hex digits, is rejected before
        // parsing.
        if ( len > maxCharLong ) {
            closed = true;
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3104,
                    new Object[]{hexString}));
        }

        try {
            chunkSize = Long.parseLong(hexString, 16);
            this.chunkSize = chunkSize;
        } catch (NumberFormatException ne) {
            closed = true;
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3104,
                    new Object[]{hexString}), ne);
        }

        // A size of 0 ends the body, and a negative size is an error, so both close the stream.
        if( chunkSize < 1 ) closed = true;

        // A nonzero size read just before end of stream is an error, since its data cannot follow.
        // Long.parseLong also accepts a sign, so "-5" reaches the negative-size check.
        if( chunkSize != 0 && streamStatus < 0 ) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3105));
        } else if(chunkSize < 0) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3106,
                    new Object[]{chunkSize}));
        }
        return chunkSize;
    }

    private boolean isValidChar(int c){
        return c!='\r' && c != '\n' && c!= ' ' && c != '\t';
    }


    public void close () throws IOException {
        if (closed) {
            return;
        }

        // In blocking mode the remaining chunks are read and discarded, so the connection is
        // positioned past this body. Non-blocking mode only marks the stream closed.
        if(readListenerWrapper == null) {
            byte[] b = new byte[1024];
            int bread = 0;
            do {
                bread = read(b, 0, b.length);
            } while (bread != -1);
        }
        closed = true;
    }

    @Override
    public void clearPostData() throws IOException {
        try {
            close();
        } catch (IOException e) {
            // broken: the answer made is still sent, and the connection closed after it (getRemainedLength)
        }
    }

    @Override
    public long getRemainedLength() {
        return broken ? 1 : super.getRemainedLength(); // the rest of a broken body is unknown
    }

    public void reset() {
        // Unsupported....
    }

    public boolean markSupported() {
        return false;
    }

    private int safeCasting(long longValue){
        // Clamps to Integer.MAX_VALUE so chunk sizes above the int range can be used in int
        // arithmetic.
        return longValue > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) longValue;
    }

    @Override
    ServletNIOByteBuffer getBodyBufferForFormattedBody(ServletNIOByteBuffer chunkBuffer) throws IOException {

        // chunkSize < 1 also on the first call of the callback.
        if(chunkSize < 1){

            // first, get chunk size
            int c;

            byte[] chunkSizeBuf;

            // Resumes a size line left incomplete by the previous buffer, keeping the characters
            // already collected.
            if(parsingChunkSizeBufferRef == null){
                chunkSizeBuf = new byte[maxCharLong +2];
            } else{
                chunkSizeBuf = parsingChunkSizeBufferRef;
            }


            int chunkSizeLen;

            if(parsingChunkSizeBufferRef == null){
                chunkSizeLen = 0;
            }else{
                chunkSizeLen = parsingChunkSizeBufferOffset;
            }

            chunkSize = -1;
            nextBodyBuffer = null; // reset
            boolean chunkSizeFullyRead = false;

            while(chunkBuffer.hasRemaining()) {
                c = chunkBuffer.get();
                if(isValidChar(c)){
                    chunkSizeBuf[chunkSizeLen++] = (byte)c;
                }

                // stop has reached if 1. c == '\n' 2. over threshold..
                if(( (c == '\n') && chunkSizeLen > 0) || (chunkSizeLen == chunkSizeBuf.length)){
                    chunkSizeFullyRead = true;
                    break;
                }
            }

            // The buffer ended mid-line, so the partial line is saved and null is returned until
            // more data arrives.
            if (!chunkSizeFullyRead){
                // wait for next call.
                parsingChunkSizeBufferRef = chunkSizeBuf;
                parsingChunkSizeBufferOffset = chunkSizeLen;
                return null;
            }

            try {
                // 1 is passed as the stream status because no end of stream is known in this mode.
                long chunkSize = parseChunkSize(chunkSizeBuf, chunkSizeLen, 1);

                // means last chunk was sent..
                if (0 == chunkSize) {
                    executeEventProcessor(NIO_EVENT_TYPE.ALL_READ, null);
                    return null;
                }
            }finally {
                // The partial-line state is cleared whether parsing succeeded or threw.
                parsingChunkSizeBufferRef =null;
                parsingChunkSizeBufferOffset =0;
            }

            if(!chunkBuffer.hasRemaining()){
                // chunk data arrives with a later read event.
                return null;
            }
        }


        int chunkSize = safeCasting(this.chunkSize);

        // whole buffer belongs to the current chunk
        if(chunkBuffer.remaining() <= chunkSize){
            this.chunkSize -= chunkBuffer.remaining(); // decrease remaining size.
            nextBodyBuffer= null; // reset and return this..
            return chunkBuffer;
        }

        // the buffer holds data past the current chunk; keep it for the next call.
        int nextChunkIndex = chunkBuffer.position() + chunkSize;
        int length = chunkBuffer.remaining() - chunkSize;

        nextBodyBuffer = chunkBuffer.wrap(buffer, nextChunkIndex , length);

        ServletNIOByteBuffer slice = chunkBuffer.slice();
        slice.limit(chunkSize);

        // Zero makes the next call start by reading a size line.
        this.chunkSize = 0;

        return slice;
    }

    @Override
    void checkEOFExceptionCondition() throws EOFException {
        // A size line still partly parsed on an open stream means the body ended early.
        if (!closed && parsingChunkSizeBufferRef != null ) {
            throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3113));
        }
    }

    @Override
    ServletNIOByteBuffer getBodyBuffer(ByteBuffer actual) throws IOException {
        // wrap to general buffer class..
        SocketChannelByteBuffer chunkBuffer = new SocketChannelByteBuffer(actual);
        return getBodyBufferForFormattedBody(chunkBuffer);
    }
}
