/*
 * Writes servlet responses to WebtoB over WJP. For each chunk it zeroes the reserved header space,
 * fills in a WJP response header and keeps a running HTTP body length until the last chunk. It
 * uses a buffered adaptor when the WJP header carries HTTP/2, and sends urgent shutdown, suspend
 * and resume messages built by WJPRegistration. Compression uses a second instance on the same raw
 * stream; once gzipOut is set, this one reports no header size and writes no headers.
 * setRequestProcessor must be called before the final flush and before gzip setup.
 */
package jeus.servlet.engine.io;

import java.io.OutputStream;
import java.util.Arrays;

import jeus.servlet.engine.ProtocolVersion;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.WJPHeader;
import jeus.servlet.engine.WJPRegistration;
import jeus.servlet.engine.WebtoBRequestProcessor;
import jeus.servlet.engine.WebtoBServletRequest;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.webtob.WebtoBConnection;
import jeus.util.HexaDump;
import jeus.util.message.JeusMessageBundles;

public class WebtoBOutputStream extends WebServerOutputStream {

    private final WJPRegistration wjpRegistration;

    /**
     * Body bytes sent for the current response, excluding WJP headers; reset to 0 after the last
     * chunk.
     */
    private long httpBodyLength;
    
    private WebtoBRequestProcessor webtobRequestProcessor;


    public WebtoBOutputStream(OutputStream out, int bufsize, int timeout,
            WJPRegistration wjpRegistration, ConnectionDescriptor connectionDescriptor, boolean useForCompression) {

        super(out, bufsize, timeout, true, false);
        this.wjpRegistration = wjpRegistration;

        // initialize the output adaptor
        initializeAdaptor();
        // The compression MIME list is set only on the outer stream, not on the instance created
        // for gzip output.
        if (!useForCompression && this.connectionDescriptor != null) {
            setCompressionMimeTypeList(this.connectionDescriptor);
        }
    }

    /**
     * Returns false if an adaptor was already chosen. A WJP header is used only for requests above
     * WJPv1; HTTP/2 forces the buffered adaptor, other cases use the parent's choice, and the
     * header is passed to whichever adaptor results.
     */
    @Override
    public boolean selectBlockingOutputAdaptor() {
        if(adaptor != null) {
            return false;
        }

        WebtoBServletRequest wjpRequest = (WebtoBServletRequest) request;
        WJPHeader wjpHeader = null;

        if (wjpRequest.isBiggerThanWJPv1()) {
            wjpHeader = ((WebtoBServletRequest) request).getWjpHeader();
        }

        if (wjpHeader != null && wjpHeader.isHttp2()) {
            adaptor = bufferedAdaptor;
            bufferedMode = true;
            prepareAdaptorMembers();
        } else {
            super.selectBlockingOutputAdaptor();
        }

        if (wjpHeader != null) {
            adaptor.setWJPHeader(wjpHeader);
        }
        return true;
    }

    /**
     * If the request processor has stopped running, asks WebtoB to shut down before the final
     * flush goes out.
     */
    @Override
    protected void beforeFinalFlush() {
        assert webtobRequestProcessor != null;
        if (!webtobRequestProcessor.isRunning()) {
            requestShutdown();
        }
    }

    @Override
    OutputStream makeGzipOutputStream() {
        // Shares out, bufsize and timeout with this stream, and passes true so that the inner
        // instance skips the compression MIME setup.
        WebtoBOutputStream realWebtoBOutput = new WebtoBOutputStream(out, bufsize, timeout, wjpRegistration, connectionDescriptor, true);
        realWebtoBOutput.setRequestProcessor(webtobRequestProcessor);
        return makeRealGzipOutputStream(realWebtoBOutput);

    }
    /** 서버에게 보내는 헤더의 크기를 반환한다.
     *
     * @return header 길이
     *
     * @see WJPHeader
     */
    public int getWebServerHeaderSize() {
        if (gzipOut != null) {
            return 0;
        }
        return wjpRegistration.getHeaderSize();
    }

    /**
     * Example: an HTTP/1.0 response with status 200 and no content length returns true; status
     * 204, 304 or 1xx, or any HTTP/1.1 request, returns false.
     */
    public boolean needClientClosed() {
        WebtoBServletRequest webtobreq = ((WebtoBServletRequest)request);
        int protocolInt = webtobreq.getProtocolVersion().getValue();

        if (protocolInt < ProtocolVersion.HTTP11.getValue()) {
            long contentLength = response.getContentLengthLong();
            int responseStatus = response.getStatus();

            if (contentLength < 0 && (responseStatus >= 200 && responseStatus != 204 && responseStatus != 304))
                return true;  // Content-Length not expected, no need to create last data chunk
        }

        return false;
    }

    /**
     * This method process only webtob header
     */
    public void setWebServerHeader(boolean last, int totalCount, int off, byte[] buf) {
        if (gzipOut != null) {
            // protocol layer write full webtob header in the original websever output stream
            return ;
        }

        // The header region [off, off + size) is zeroed first, so no bytes from an earlier chunk
        // remain in it.
        int wjpHeaderSize = getWebServerHeaderSize();
        Arrays.fill(buf, off, off + wjpHeaderSize, (byte) 0);

        // totalCount includes the WJP header. For example, 1040 bytes with a 32-byte header adds
        // 1008 to the running length.
        totalCount -= wjpHeaderSize;

        httpBodyLength += totalCount;
        if (last) {
            // On the last chunk, the adaptor's HTTP header size is subtracted, so the total counts
            // only body bytes.
            httpBodyLength -= adaptor.getHttpHeaderSize();
        }

        WebtoBServletRequest wjpRequest = (WebtoBServletRequest) request;
        WJPHeader wjpHeader = wjpRequest.getWjpHeader();

        wjpHeader.writeWjpResponseHeader(buf, off,
                totalCount, httpBodyLength, last, adaptor.isCommitted(), wjpRequest, this);

        if(last) {
            httpBodyLength = 0;
        }
        
        // Add log for detail information
        if (last && logger.isLoggable(JeusMessage_WebContainer2._3739_LEVEL)) {
            int clid = wjpRequest.getWebtobSvciCd();
            int seqNo = wjpRequest.getRequestSequenceNumber();
            
            // A negative client id or a zero sequence number dumps the first 96 header bytes. An
            // IllegalStateException is logged for the trace but never thrown.
            if (clid < 0 || seqNo == 0) {
                String headerString = HexaDump.dump(buf, off, 96);
                
                if (clid < 0) {
                    logger.log(JeusMessage_WebContainer2._3739_LEVEL,
                            JeusMessage_WebContainer2._3739, 
                            new String[]{"WebtoB Header packet : \n" + headerString  + "\n"}, 
                            new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3115, clid)));
                }
                
                if (seqNo == 0) {
                    logger.log(JeusMessage_WebContainer2._3739_LEVEL,
                            JeusMessage_WebContainer2._3739, 
                            new String[]{"WebtoB Header packet : \n" + headerString  + "\n"}, 
                            new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3116, seqNo)));
                }
            }
        }
    }

    /**
     * Sends a shutdown request to WebtoB as an urgent message.
     */
    public void requestShutdown() {
        // Does nothing when there is no underlying stream; the two methods below follow the same
        // pattern.
        if(out == null) return ;

        byte[] header = wjpRegistration.makeShutdownRequest();
        setUrgentMessage(header);
        sendUrgentMessage();
    }

    public void requestSuspend(WebtoBConnection connection) {
        if(out == null) return ;

        byte[] header = wjpRegistration.makeSuspendRequest(connection);
        setUrgentMessage(header);
        sendUrgentMessage();
    }

    public void requestResume(WebtoBConnection connection) {
        if(out == null) return ;

        byte[] header = wjpRegistration.makeResumeRequest(connection);
        setUrgentMessage(header);
        sendUrgentMessage();
    }

    /**
     * Intentionally empty for WebtoB.
     */
    @Override
    protected void webServerFinish() {
    }
    
    public void setRequestProcessor(RequestProcessor requestProcessor) {
        // Throws ClassCastException unless a WebtoBRequestProcessor is passed.
        webtobRequestProcessor = (WebtoBRequestProcessor) requestProcessor;
    }

    public boolean isBufferedMode() {
        return bufferedMode;
    }
}
