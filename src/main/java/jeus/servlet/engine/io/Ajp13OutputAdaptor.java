/*
 * Frames a servlet response as AJP13 packets on the output stream. Body bytes collect in httpBody
 * after a prefix of webServerHeaderSize bytes, and the packet's seven leading bytes are later
 * written into that prefix. On the first flush, prepareHeader builds a SEND_HEADERS packet in
 * httpHeader from the ResponseInfo and writes it, which commits the response. Each later flush
 * appends a zero terminator and writes one SEND_BODY_CHUNK packet, and finishFlush ends the
 * exchange with END_RESPONSE. reset and resetContent rewind the counters only while the response
 * is uncommitted.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.ErrorMsgManager;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class Ajp13OutputAdaptor extends ProtocolOutputAdaptor
    implements Ajp13Constants
{
    protected final static JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response.ajp");

    /**
     * Two-byte codes sent in place of common response header names; headerNameToSc picks them.
     */
    public final static int SC_RESP_CONTENT_TYPE = 0xA001;
    public final static int SC_RESP_CONTENT_LANGUAGE = 0xA002;
    public final static int SC_RESP_CONTENT_LENGTH = 0xA003;
    public final static int SC_RESP_DATE = 0xA004;
    public final static int SC_RESP_LAST_MODIFIED = 0xA005;
    public final static int SC_RESP_LOCATION = 0xA006;
    public final static int SC_RESP_SET_COOKIE = 0xA007;
    public final static int SC_RESP_SET_COOKIE2 = 0xA008;
    public final static int SC_RESP_SERVLET_ENGINE = 0xA009;
    public final static int SC_RESP_STATUS = 0xA00A;
    public final static int SC_RESP_WWW_AUTHENTICATE = 0xA00B;

    /**
     * Complete END_RESPONSE packet, written as-is by finishFlush.
     */
    public static final byte END_RESPONSE_ARRAY[] = {'A', 'B', 0, 2, 5, 1};

    public Ajp13OutputAdaptor(OutputStream out, WebServerOutputStream webServerOutputStream,
                              byte[] header, byte[] body)
    {
        super(out, webServerOutputStream, header, body, 0, false);
    }

    /**
     * Returns the free space, flushing first if fewer than min bytes fit. One byte is held back
     * for the zero terminator that internalFlush appends: with bufferSize 8192 and an empty buffer
     * at webServerHeaderSize 7, 8184 bytes are free. Throws when even a flushed buffer cannot hold
     * min.
     */
    protected int prepareBuffer(int min, long max) throws IOException
    {
        int freeSpace = bufferSize - bufferCount - 1;
        if (freeSpace < min) {
            flush(true, false);
        }

        freeSpace = bufferSize - bufferCount - 1;
        if (freeSpace < min) {
            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3100, min, freeSpace));
        }

        return freeSpace;
    }

    protected void prepareHeader(boolean last) throws IOException
    {
        // A headerCount above the reserved size means the headers packet is already built; reset()
        // sets it back to webServerHeaderSize.
        if (headerCount > webServerHeaderSize) return;

        // The magic, a length placeholder and the SEND_HEADERS byte come first. The placeholder is
        // later set to headerCount minus HEADER_SIZE, which is 46 for a 50-byte packet.
        headerCount = 0;
        appendHeaderShort(TX_MAGIC);
        appendHeaderShort(0);
        
        // SEND_HEADERS command
        httpHeader[headerCount++] = JK_AJP13_SEND_HEADERS;

        ResponseInfo responseInfo = webServerOutputStream.getResponseInfo();
        // This encoding is used for the status message and for every header string; null means the
        // platform default.
        String encoding = responseInfo.getEncoding();

        // HTTP status code
        appendHeaderShort(responseInfo.getStatus());

        // HTTP status message
        appendHeaderString(responseInfo.getStatusMessage(),encoding);


        // Actual Headers 
        List<String> resh = getHeaderList(responseInfo);
        // getHeaderList always adds a name and a value together, so the list size is even.
        int num_hdr = resh.size()/2;
        // number of response headers
        appendHeaderShort(num_hdr);

        for (Iterator<String> it = resh.iterator(); it.hasNext();) {
            String name = it.next();
            String value = it.next();

            // header name
            int sc = headerNameToSc(name);
            if (sc != -1) {
                appendHeaderShort(sc);
            } else {
                appendHeaderString(name,encoding);
            }
            
            // header value
            appendHeaderString(value,encoding);
        }

        //system level extension tagged as 0xA0 --- currently not supported
        //optimization relating to the data being encoded as per specific codes and therefore less data taken --- currently not supported

        setShort(httpHeader, 2, headerCount - HEADER_SIZE);
        // The headers are listed a second time only when this log level is enabled.
        if (logger.isLoggable(JeusMessage_WebContainer2._3270_LEVEL)) {
            StringBuilder buf = new StringBuilder("\n");
            buf.append("\tSTATUS : ").append(Integer.toString(responseInfo.getStatus())).append(' ').append(responseInfo.getStatusMessage()).append(StringUtil.lineSeparator);
            buf.append("\tHEADERS :\n");
            for (Iterator<String> it = resh.iterator(); it.hasNext();) {
                String name = it.next();
                String value = it.next();
                buf.append('\t').append(name).append(": ").append(value).append(StringUtil.lineSeparator);
            }
            logger.log(JeusMessage_WebContainer2._3270_LEVEL, JeusMessage_WebContainer2._3270, buf.toString());
        }
    }

    /**
     * Flattens the standard map and then the custom header map into alternating name and value
     * entries, one pair per value, so a header with two values yields four entries; a null custom
     * map is skipped.
     */
    private List<String> getHeaderList(ResponseInfo responseHeaderInfo) {
        ArrayList<String> result = new ArrayList<String>();

        Map<String, List<String>> headers = responseHeaderInfo.getHeaderMap();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {

            final String key = entry.getKey();
            final List<String> values = entry.getValue();

            for (String value : values) {
                result.add(key);
                result.add(value);
            }
        }

        Map<String, List<String>> customHeaders = responseHeaderInfo.getCustomHeaderMap();
        if (customHeaders != null) {
            for (Map.Entry<String, List<String>> entry : customHeaders.entrySet()) {
                for (String value : entry.getValue()) {
                    result.add(entry.getKey());
                    result.add(value);
                }
            }
        }

        return result;
    }

    /**
     * Maps names to SC_RESP codes without regard to case, switching on the first letter to limit
     * comparisons, and returns -1 when no code applies; SC_RESP_SERVLET_ENGINE and SC_RESP_STATUS
     * are never returned.
     */
    private int headerNameToSc(String name)
    {
        switch (name.charAt(0)) {
        case 'C': case 'c':
            if (name.equalsIgnoreCase("Content-Type"))
                return SC_RESP_CONTENT_TYPE;
            if (name.equalsIgnoreCase("Content-Language"))
                return SC_RESP_CONTENT_LANGUAGE;
            if (name.equalsIgnoreCase("Content-Length"))
                return SC_RESP_CONTENT_LENGTH;
            break;
        case 'D': case 'd':
            if (name.equalsIgnoreCase("Date"))
                return SC_RESP_DATE;
            break;
        case 'L': case 'l':
            if (name.equalsIgnoreCase("Last-Modified"))
                return SC_RESP_LAST_MODIFIED;
            if (name.equalsIgnoreCase("Location"))
                return SC_RESP_LOCATION;
            break;
        case 'S': case 's':
            if (name.equalsIgnoreCase("Set-Cookie"))
                return SC_RESP_SET_COOKIE;
            if (name.equalsIgnoreCase("Set-Cookie2"))
                return SC_RESP_SET_COOKIE2;
            break;
        case 'W': case 'w':
            if (name.equalsIgnoreCase("WWW-Authenticate"))
                return SC_RESP_WWW_AUTHENTICATE;
            break;
        default:
            break;
        }

        return -1;
    }

    /**
     * Writes the headers packet on the first call, then any buffered body as one SEND_BODY_CHUNK
     * packet. It returns false without writing only when the call is neither forced nor last and
     * no body is buffered; otherwise it returns true or throws.
     */
    public boolean internalFlush(boolean forced, boolean last) throws IOException
    {
        int contLen = bufferCount - webServerHeaderSize;
        boolean flushed = false;

        if (!forced && !last && (contLen <= 0)) return false;

        WebServerOutputStream webServerOutputStream = this.webServerOutputStream;

        boolean sendContent = true;
        // A status without content drops the buffered body but still counts as flushed, so the
        // buffer is emptied below.
        if (webServerOutputStream.hasNoContentStatus()) {
            sendContent = false;
            flushed = true;
        }

        boolean isTraceLoggable = logger.isLoggable(JeusMessage_WebContainer2._3740_LEVEL);
        EmulatedBlockingOutputStream out = (EmulatedBlockingOutputStream)this.out;
        out.getStreamHandler().register();
        try {
            // Headers go out exactly once; after that, committed makes reset calls throw.
            if (!committed) {
                prepareHeader(last);
                out.write(httpHeader, 0, headerCount);
                committed = true;
            }

            if (sendContent && contLen > 0) {
                // sending a byte 0, since the ajp13_send_body_chunk has to be terminated by a byte 0
                // the length mentioned in the packet refers to only length of body chunk 
                // (the content of following data)
                httpBody[bufferCount++] = 0;
                // With 100 body bytes, bufferCount is 107 before the terminator and 108 after it.
                // The packet length is therefore 104 (type, chunk length, data, terminator), and
                // the chunk length at offset 5 is 100.
                setShort(httpBody, 0, TX_MAGIC);
                setShort(httpBody, 2, bufferCount - HEADER_SIZE);
                httpBody[4] = JK_AJP13_SEND_BODY_CHUNK;
                setShort(httpBody, 5, bufferCount - webServerHeaderSize - 1);
                out.write(httpBody, 0, bufferCount);
                out.flush();
                flushed = true;
            }

            if (last) {
                out.flush();
            }
            
            out.flush();
            
            // After body bytes are sent or suppressed, the buffer falls back to just the reserved
            // prefix.
            if (flushed) {
                bufferCount = webServerHeaderSize;
            }

            if (isTraceLoggable) {
                logger.log(JeusMessage_WebContainer2._3740_LEVEL, JeusMessage_WebContainer2._3740,
                           webServerOutputStream.getRequest().getRequestURI(), Boolean.valueOf(committed), Boolean.valueOf(last),
                           new ApplicationCallTrace(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3103)));
            }

            return true;
        } catch (IOException ioe) {
            // committed is cleared first because reset throws IllegalStateException on a committed
            // response; the buffers are emptied before the exception propagates.
            committed = false;
            reset();
            throw ioe;
        }
    }

    /**
     * Discards both the built headers and the buffered body; with headerCount back at
     * webServerHeaderSize, prepareHeader rebuilds the headers.
     */
    protected void reset() throws IllegalStateException
    {
        if (committed) {
            throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3452));
        }

        bufferCount = webServerHeaderSize;
        headerCount = webServerHeaderSize;
        contentCount = 0;
    }
    
    /**
     * Discards only the buffered body and keeps any headers already built.
     */
    protected void resetContent() throws IllegalStateException
    {
        if (committed) {
            throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3452));
        }

        bufferCount = webServerHeaderSize;
        contentCount = 0;        
    }

    /**
     * Writes val big-endian as two bytes at bPos and returns the byte count. Higher bits are
     * dropped, so 0x1A00B writes 0xA0 then 0x0B.
     */
    protected int setShort(byte[] buff, int bPos, int val)
    {
        buff[bPos] = (byte)((val >>> 8) & 0xFF);
        buff[bPos + 1] = (byte)(val & 0xFF);
        return 2;
    }
    
    private void appendHeaderShort(int val)
    {
        checkHeaderBufferSize(2);
        httpHeader[headerCount++] = (byte) ((val >>> 8) & 0xFF);
        httpHeader[headerCount++] = (byte) (val & 0xFF);        
    }
        
    /**
     * Writes a two-byte length, the encoded bytes and a zero terminator, so "OK" becomes 00 02 'O'
     * 'K' 00. A null string is sent as length 0 plus the terminator, and an unknown encoding falls
     * back to the platform default.
     */
    private void appendHeaderString(String str,String encoding) throws IOException {
        if (str == null) {
            checkHeaderBufferSize(3);
            appendHeaderShort(0);
            httpHeader[headerCount++] = 0;
        } else {
            byte[] bytes;
            if (encoding != null) {
                try {
                    bytes = str.getBytes(encoding);
                } catch (UnsupportedEncodingException uee) {
                    bytes = str.getBytes();
                }
            } else {
                bytes = str.getBytes();
            }
            int toWrite = 2 + bytes.length + 1;
            checkHeaderBufferSize(toWrite);
            
            appendHeaderShort(bytes.length);
            System.arraycopy(bytes, 0, httpHeader,headerCount,bytes.length);
            headerCount += bytes.length;
            //null terminated string
            httpHeader[headerCount++] = 0;
        }
    }

    /**
     * Grows httpHeader in 1024-byte steps until the write fits, takes the new array from the
     * output stream and copies the bytes written so far. With length 8192, headerCount 8190 and
     * toWrite 3000, 11190 bytes are needed, so 9216 and 10240 are passed over and 11264 is used.
     */
    private void checkHeaderBufferSize(int toWrite) {
        if (headerCount + toWrite > httpHeader.length) {
            byte [] org = httpHeader;
            int newsize = httpHeader.length + 1024;
            while (headerCount + toWrite > newsize) {
                newsize += 1024; 
            }
            httpHeader = webServerOutputStream.resizeHttpHeader(newsize);
            System.arraycopy(org, 0, httpHeader, 0,headerCount);
        }
    }

    /**
     * Writes only the END_RESPONSE packet and flushes; buffered body bytes are sent by
     * internalFlush, not here.
     */
    public boolean finishFlush() throws IOException
    {
        OutputStream out = this.out;

        // We can not count on the disconnection of the socket
        // when responding HTTP response packet (Content-Length value)

        // mark the end of the response with the END_RESPONSE packet
        out.write(END_RESPONSE_ARRAY);
        out.flush();
        return true;
    }
}
