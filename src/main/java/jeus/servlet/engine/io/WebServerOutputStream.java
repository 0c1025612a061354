package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharsetEncoder;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import jeus.io.handler.WriteEventListener;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.net.util.CompletionHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.unified.UnifiedConnectorSocket;
import jeus.servlet.connection.unified.http2.Http2StreamSocket;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.HttpServletResponseImpl;
import jeus.servlet.engine.NIO_EVENT_TYPE;
import jeus.servlet.engine.NonblockingWriteEventProcessor;
import jeus.servlet.engine.ProtocolVersion;
import jeus.servlet.engine.RequestProcessor;
import jeus.servlet.engine.StreamHandlerSocket;
import jeus.servlet.engine.UpgradeWriteRequestProcessor;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.util.JeusProperties;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * This is the any web server Output Stream
 * <br>see {@link Ajp13OutputStream} and {@link Ajp13OutputStream}
 */
public abstract class WebServerOutputStream extends ServletOutputStream {
    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");

    // reuse multiple byte[] from previous request on same thread
    public static final ThreadLocal<ReusableResponseObjects> REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Buffer size to hand over response header to WebServer plugin module
     */
    static final int DEFAULT_HEADER_BUF_SIZE = 1024;

    /**
     * Buffer size to receive Servlet's response byte stream
     */
    public static final int DEFAULT_OUTPUT_BUFFER_SIZE = 8192;

    protected static final String ACCEPT_ENCODING_HEADER_NAME = "accept-encoding";

    protected static final String CONTENT_ENCODING_HEADER_NAME = "content-encoding";
    protected static final String ACCEPT_ENCODING_GZIP = "gzip";

    protected HttpServletRequestImpl request;
    protected HttpServletResponseImpl response;
    protected ProtocolOutputAdaptor adaptor;
    protected OutputStream out;
    protected FlushableGZIPOutputStream gzipOut; // this variable is not null means compression stream.

    /**
     * TODO: deprecate this. 
     * blocking I/O와의 compatability를 맞추기 위해 사용한다.
     */
    protected final int timeout;
    private final boolean isTargetIntermediary;
    protected boolean forceUnlimitedBuffering;
    protected boolean bufferedMode;

    /**
     * http 프로토콜 헤더를 저장하는 버퍼
     */
    protected byte[] httpHeader; //DEFAULT_HEADER_BUF_SIZE

    /**
     * http body 를 저장하는 버퍼
     */
    protected byte[] httpBody; //DEFAULT_OUTPUT_BUFFER_SIZE

    /**
     * http 프로토콜 keep-alive flag
     */
    protected boolean keepAlive;

    /**
     * 실제 adaptor 전송시 연결을 끊지 않은채 버퍼의 chunked 및 compression을 풀때
     * 기준이 되는 webContainerCompressMimeTypeList 를 사용하기 위해서
     */
    protected ConnectionDescriptor connectionDescriptor;

    /**
     * 웹서버와 웹컨테이너 간에 알아서 처리.
     */
    protected int bufsize;

    /**
     * non chunk사용시 compressed응답에 대해 작은 응답의 경우 adaptor buffering에서 content-length를
     * 계산해 낼수 있을 경우에 해당 사이즈 이하일때에만 chunk구간을 비활성화 한다.
     */
    protected int maxNonChunkedCompressionSize;

    /**
     * 사용자의 send urgent 시도에 의해 설정되는 오류메시지 byte array의 초기값.
     */
    protected volatile byte[] urgentMessage;

    /**
     * print PrintWriter writer
     */
    private ServletOutputStreamWriter cwriter;

    /**
     * adaptors, protocol
     */
    protected BufferedOutputAdaptor bufferedAdaptor;

    protected ChunkedOutputAdaptor chunkedAdaptor;
    protected UnlimitedlyBufferedOutputAdaptor unlimitedlyBufferedOutputAdaptor;
    protected HeadOutputAdaptor headAdaptor;
    protected TCPOutputAdaptor tcpAdaptor;
    protected Ajp13OutputAdaptor ajp13OutputAdaptor;
    protected Http2StreamOutputAdaptor http2StreamAdaptor;

    /**
     * To handle AsyncDispatch Of target servlet having forward, this ThreadLocal stores
     * temporary flush-option for forwards.
     */
    public static final ThreadLocal<Boolean> forwardFlushPhase = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // Each thread starts outside the forward flush phase, so forceFlush() passes true
            // unless a caller sets this.
            return Boolean.FALSE;
        }
    };

    /**
     * check if it's final flush or not.
     */
    private boolean finalFlush;

    /**
     * These are used for so called 'nonblocking' socket i/o, that is NIO based socket read and write 
     * combining with polling-based event listener functionality either 
     * registering writeListener or writeEventListener.
     * 
     * The former is for the servlet spec-compliant interface, that is javax.servlet.WriteListener
     * and the latter is just working for compatiable interface on standalone mode, 
     * that is 'registerWriteEventCallback(WriteEventCallback)'.
     * Thus only one and one of two callback interfaces takes charge of actual request processing.
     */
    WriteListenerWrapper writeListenerWrapper;

    boolean isWriteEventCallbackRegistered;

    private WriteEventListenerImpl writeEventListenerImpl;

    /**
     * The reference of stream handler that is NIOStreamHandler and has special mode registered to
     * NIO Selector.
     */
    private NIOStreamHandler nonblockingModeStreamHandler;

    private boolean isFollowingEvent;

    protected boolean isCompressionStream;
    private List<String> compressionMimeTypeList;
    private boolean compressionRequired;
    private boolean checkCompressionRequiredCalled;

    /**
     * shared by <code>AJP13</code> and <code>HTTP</code> protocol-code-binding response sender.
     * 
     * @param out
     *            output stream
     * @param bufsize
     *            client send buffer size
     */
    protected WebServerOutputStream(OutputStream out, int bufsize, int timeout, boolean isTargetIntermediary,
            boolean useForCompression) {
        this.out = out;
        this.bufsize = bufsize;
        this.timeout = timeout;
        this.isTargetIntermediary = isTargetIntermediary;

        int initBodyBufferSize; // progression 시 초기값으로 사용됨
        ReusableResponseObjects reusableResponseObjects = REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.get();
        // A compression stream always gets its own arrays and never puts them in the thread local.
        // It therefore never shares byte arrays with the plain stream used on the same thread.
        // When a stored set is reused, the bufsize argument does not affect buffer sizes or
        // unlimited buffering; the values from the first request on this thread apply.
        if (useForCompression || reusableResponseObjects == null) {
            // 설정된 버퍼 사이즈가 양수일 경우
            if (bufsize > 0) {
                // A positive size below the header buffer size is raised to it. For example,
                // bufsize 512 gives a 1024-byte body buffer.
                initBodyBufferSize = bufsize;
                if (initBodyBufferSize < DEFAULT_HEADER_BUF_SIZE) {
                    initBodyBufferSize = DEFAULT_HEADER_BUF_SIZE;
                }
            } else if (bufsize == 0) { // unbounded
                initBodyBufferSize = DEFAULT_OUTPUT_BUFFER_SIZE;
                forceUnlimitedBuffering = true;
            } else { // default value
                initBodyBufferSize = DEFAULT_OUTPUT_BUFFER_SIZE;
            }

            httpHeader = new byte[DEFAULT_HEADER_BUF_SIZE];
            httpBody = new byte[initBodyBufferSize];

            if (useForCompression) {
                isCompressionStream = true;
            } else {
                // save in ThreadLocal to reuse in successive requests
                reusableResponseObjects = new ReusableResponseObjects(httpHeader, httpBody, forceUnlimitedBuffering);
                REUSABLE_RESPONSE_OBJECTS_THREAD_LOCAL.set(reusableResponseObjects);
            }
        } else {
            // reuse byte[] objects saved in the ThreadLocal
            httpHeader = reusableResponseObjects.getHttpHeader();
            httpBody = reusableResponseObjects.getHttpBody();
            forceUnlimitedBuffering = reusableResponseObjects.isForceUnlimitedBuffering();
        }
    }

    protected void initializeAdaptor() {
        chunkedAdaptor = new ChunkedOutputAdaptor(out, this, httpHeader, httpBody);
        bufferedAdaptor = new BufferedOutputAdaptor(out, this, httpHeader, httpBody, false);
        unlimitedlyBufferedOutputAdaptor = new UnlimitedlyBufferedOutputAdaptor(out, this, httpHeader, httpBody);
    }

    public void prepareEmulatedBlockingWrite(NIOStreamHandler nonBlockingModeStreamHandler) {
        if (this.nonblockingModeStreamHandler != null) {
            return;
        }
        this.nonblockingModeStreamHandler = nonBlockingModeStreamHandler;
        EmulatedBlockingOutputStream blockingWriteEmulatedOutputStream = new EmulatedBlockingOutputStream(
                nonBlockingModeStreamHandler);
        changeOutputStream(blockingWriteEmulatedOutputStream, false);
    }

    /**
     * substitute output stream safely after lots of checking steps.
     * 
     * @param out
     *            new OutputStream
     * @param isGzipWrapped
     *            true if method call is inside makeGzipOutputStream()
     */
    private void changeOutputStream(OutputStream out, boolean isGzipWrapped) {
        // makeGzipOutputStream() returns this when no gzip stream is made. Setting out to this
        // would make every write loop back into this stream, so out is left unchanged.
        if (isGzipWrapped && out == this) {
            return;
        }

        // set actual output stream field
        this.out = out;

		// 현재 설정된 output adaptor에 대한 output stream 설정 작업
        if (adaptor != null) {
            adaptor.setOutputStream(out);
        }

		// 그 외 사용되지 않더라도 다양한 상태를 유지하고 있을 다양한 output adaptors 에 대한 작업
        // isGzipWrapped == true: 해당 호출이 makeGzipOutputStream()에 의해 수행된 것임을 의미
        // 이 때에 설정하려는 out stream 은 일반 stream 이 아닌 gzipstream 이기 때문에 해단 설정 작업을 수행할 경우 연결이 끊어짐
		if (!isGzipWrapped) {
            setOutputStreamAgaintoOutputAdaptor(out);
        }
    }

    void setOutputStreamAgaintoOutputAdaptor(OutputStream out) {
        if (chunkedAdaptor != null) {
            chunkedAdaptor.setOutputStream(out);
        }
        if (bufferedAdaptor != null) {
            bufferedAdaptor.setOutputStream(out);
        }
        if (unlimitedlyBufferedOutputAdaptor != null) {
            unlimitedlyBufferedOutputAdaptor.setOutputStream(out);
        }
        if (headAdaptor != null) {
            headAdaptor.setOutputStream(out);
        }
        if (tcpAdaptor != null) {
            tcpAdaptor.setOutputStream(out);
        }
    }

    /**
     * Set the message
     * <p>
     * To be sent before shutdown when some problem occurred.
     * 
     * @param msg
     *            the message in form of byte[]
     */
    public void setUrgentMessage(byte[] msg) {
        urgentMessage = msg;
    }

    /**
     * Before normal shutdown, a message, which is set if something goes wrong, is transmitted
     */
    public void sendUrgentMessage() {
        // Both fields are read once into locals, so a concurrent setUrgentMessage() or stream
        // change during the write does not mix values.
        OutputStream out = this.out;
        byte[] urgentMessage = this.urgentMessage;
        if (urgentMessage != null && out != null) {
            try {
                out.write(urgentMessage);
                out.flush();
                // The message is cleared only after a successful flush. After an IOException it
                // stays set, so a later call sends it again.
                this.urgentMessage = null;
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_WebContainer2._3169_LEVEL)) {
                    logger.log(JeusMessage_WebContainer2._3169_LEVEL, JeusMessage_WebContainer2._3169,
                            Thread.currentThread().getName(), ioe);
                }
            }
        }
    }

    /**
     * should be override if web server plugin module's header buffer set in a Thread
     */
    public byte[] resizeHttpHeader(int newsize) {
        // Returns a new zero-filled array; header bytes already in the old array are not carried
        // over.
        return httpHeader = new byte[newsize];
    }

    /**
     * set Request & Response
     * 
     * @param request
     *            Request object
     * @param response
     *            Response object
     */
    public void setRequestAndResponse(HttpServletRequestImpl request, HttpServletResponseImpl response) {
        this.request = request;
        this.response = response;
    }

    /**
     * Select Adaptors
     * 
     * The result is stored to members in this class,
     * Request/Response Header를 기반으로 적절한 buffering/non-buffering 결정 수행
     * 
     * @return true if an adaptor was selected, false if one was already set
     */
    // TODO: update below algorithm according to ProtocolVersion enumeration.
    protected boolean selectBlockingOutputAdaptor() {
		// adaptor가 이미 만들어져 있을 경우 불필요한 작업이므로 루프를 빠져나간다.
        // CAUTION: 이 메소드를 다시 호출하고 싶다면, 반드시 adaptor를 null로 맞춰주어야 하는데,
        //     null로 맞춰주지 않고 이 메서드를 다시 호출해도 early return 시킨다.
        if (adaptor != null ) {
            return false;
        }

        // A compression stream picks its adaptor from content-length alone. contentLength > 0
        // excludes unknown (-1) and empty bodies. With a 4 KB limit (4096 bytes), a 3000-byte
        // response is buffered whole and sent with its length; larger or unknown lengths are
        // chunked.
        if (isCompressionStream) {
            long contentLength = response.getContentLengthLong();
            if (contentLength > 0 && contentLength < maxNonChunkedCompressionSize) {
                adaptor = unlimitedlyBufferedOutputAdaptor;
                bufferedMode = false;
            } else {
                adaptor = chunkedAdaptor;
                bufferedMode = true;
            }
            adaptor.setBodyBuffer(httpBody);
            adaptor.setOutputStream(out);
            return true;
        }

        String method = request.getMethod();
        long contentLength = response.getContentLengthLong();
        ProtocolVersion protocolVersion = request.getProtocolVersion();

        // HTTP/2 is tested before the method, so HEAD and method-less responses on HTTP/2 also use
        // the stream adaptor.
        if (protocolVersion == ProtocolVersion.HTTP20) {
            if (http2StreamAdaptor == null) {
                http2StreamAdaptor = new Http2StreamOutputAdaptor(out, this, httpHeader, httpBody);
            }
            adaptor = http2StreamAdaptor;
            bufferedMode = true;

            // TODO: case of == -1 (unknown
            if (contentLength != -1) {
                adaptor.setMaxContentLength(contentLength);
            }
        } else if (method == null) { // Control docker and error docker response
            // Control Docker : URLPatternControlDispatcher
            // Others: error docker
            adaptor = unlimitedlyBufferedOutputAdaptor;
            bufferedMode = false;
        } else if (method.equalsIgnoreCase("HEAD")) {
            if (headAdaptor == null) {
                headAdaptor = new HeadOutputAdaptor(out, this, httpHeader, httpBody);
            }
            adaptor = headAdaptor;
            bufferedMode = false;
        } else {
            // HTTP/0.9 and requests without a version get a TCP adaptor built with keep-alive off.
            switch (protocolVersion) {
                case HTTP09:
                case EMPTY: {
                    if (tcpAdaptor == null) {
						// truncatable context에서 필요한 경우 flush()가 호출될 때까지는 무시될
                        // (close 호출 전까지는..) content-length header에 대한 content 값을 유지한다.
						// keep-alive 사용하지 않음
                        tcpAdaptor = new TCPOutputAdaptor(out, this, httpHeader, httpBody, false);
                    }
                    adaptor = tcpAdaptor;
                    bufferedMode = false;
                    break;
                }
                default: { // 1.0, 1.1
                    // Unlimited buffering takes priority over content-length, compression and
                    // status checks for HTTP/1.0 and 1.1.
                    if (forceUnlimitedBuffering) {
                        adaptor = unlimitedlyBufferedOutputAdaptor;
                        bufferedMode = false;
                        break;
                    }

                    // HTTP/1.1 이상이면서 content-length가 설정된 response
                    // 즉, flush() 메소드에 의해 밀릴 content 사이즈는 100%
                    // 예측가능
                    if (contentLength != -1) {
                        if (checkCompressionRequired()) {
                            // compression 사용시엔 GZIP Deflater 출력으로 특정시점에 buffered
                            // adaptor를 재설정한다.
                            if (tcpAdaptor == null) {
                                tcpAdaptor = new TCPOutputAdaptor(out, this, httpHeader, httpBody, false);
                            }
                            adaptor = tcpAdaptor;
                            bufferedMode = false;
                            // This must run before prepareAdaptorMembers(), which hands the
                            // current out to the adaptor. Only the selected tcp adaptor writes
                            // through the gzip chain; the other adaptors keep the raw stream.
                            changeOutputStream(makeGzipOutputStream(), true);
                        } else {
                            // compression 모드가 아닐경우는 버퍼를 추가할당 받지 않아도
                            // http body 버퍼사이즈 한도
                            // 내에서는 해당 버퍼에서 채워짐
                            adaptor = bufferedAdaptor;
                            bufferedMode = true;
                            adaptor.setMaxContentLength(contentLength);
                        }
                        break;
                    }

                    // HTTP/1.0 이면서 content-length가 설정되지 않은 응답이면
                    // unlimitedlyBuffered adaptor
                    // or non bufered mode(auto flushable)..
                    if (protocolVersion == ProtocolVersion.HTTP10) {
                        WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
                        // With ENSURE_CONTENT_LENGTH the whole body is buffered, so its length can
                        // be sent. Otherwise the buffered adaptor is used.
                        if (props.ENSURE_CONTENT_LENGTH.value) {
                            adaptor = unlimitedlyBufferedOutputAdaptor;
                            bufferedMode = false;
                        } else {
                            adaptor = bufferedAdaptor;
                            bufferedMode = true;
                        }
                        break;
                    }

                    // status code가 200미만(100~199), 204(No-Content),
                    // 205(Reset-Content), 304(Not-Modified),,, 인 경우는
                    // Deflater output인 경우면 tcp adaptor,
                    // non deflater output인 경우는 buffered adaptor(non-autoFlush)
                    // 가 적합하고, no content 응답에 대해

                    // http 1.1
                    // Request header 의 connection close 속성도 체크함
                    if (hasNoContentStatus() || request.getConnectionHeaders().contains("close")) {
                        // buffered, non-auto flushable adaptor
                        adaptor = bufferedAdaptor;
                        bufferedMode = true;
                        break;
                    }

                    // chunked 가 지원되는 HTTP 1.1 이고
                    // body 버퍼를 계속 flush 해서 전송(NonBufferedData)
                    if (checkCompressionRequired()) {
                        if (tcpAdaptor == null) {
                            tcpAdaptor = new TCPOutputAdaptor(out, this, httpHeader, httpBody, false);
                        }
                        adaptor = tcpAdaptor;
                        bufferedMode = false;

                        changeOutputStream(makeGzipOutputStream(), true);
                        break;
                    }

                    // http 1.1 with content
                    adaptor = chunkedAdaptor;
                    bufferedMode = true;
                    break;
                }
            }
        }

        // adaptor must be set at this point
        assert (adaptor != null);
        prepareAdaptorMembers();
        return true;
    }

    /**
     *
     * This method must be called after assigning output adaptor.
     */
    protected final void prepareAdaptorMembers() {
        // 1. adaptor setBodyBuffer
        adaptor.setBodyBuffer(httpBody);
        // 2. adaptor setOutputStream
        adaptor.setOutputStream(out);
    }

    boolean hasNoContentStatus() {
        // Upgrade requests are excluded, so a 101 status during an upgrade is not treated as a
        // no-content response.
        if (request.isUpgrading() || request.isUpgraded()) {
            return false;
        }
        int statusCode = response.getStatus();
        return (statusCode < 200 // 1xx status codes
                || statusCode == 204 // No Content
                || statusCode == 205 // Reset Content
                || statusCode == 304 // Not Modified
        );
    }

    private void changeToNonblockingOutputAdaptor() {
        assert (adaptor != null);
        // This method is idempotent, so write paths can call it on every write.
        if (adaptor.isNonblocking()) {
            return;
        }

        ProtocolOutputAdaptor newAdaptor = makeNonBlockingOutputAdaptor();
        newAdaptor.nonblockingModeStreamHandler = this.nonblockingModeStreamHandler;
        // State such as counts and buffered content is carried over, so switching mid-response
        // loses no data already written.
        newAdaptor.copyInformationFrom(adaptor);

        this.adaptor = newAdaptor;
    }

    ProtocolOutputAdaptor makeNonBlockingOutputAdaptor() {
        ProtocolOutputAdaptor newAdaptor;
        // Upgrades always get a nonblocking buffered adaptor, whichever blocking adaptor was
        // selected. Any adaptor not listed below (tcp, head, unlimited) maps to the nonblocking
        // TCP adaptor.
        if (request.isUpgrading() || request.isUpgraded()) {
            newAdaptor = new NonBlockingBufferedOutputAdaptor(out, this, httpHeader, httpBody, true);
        } else {
            if (adaptor == bufferedAdaptor) {
                newAdaptor = new NonBlockingBufferedOutputAdaptor(out, this, httpHeader, httpBody, false);
            } else if (adaptor == chunkedAdaptor) {
                newAdaptor = new NonBlockingChunkedOutputAdaptor(out, this, httpHeader, httpBody);
            } else if (adaptor == http2StreamAdaptor) {
                newAdaptor = new NonBlockingHttp2StreamOutputAdaptor(out, this, httpHeader, httpBody,
                        ((Http2StreamOutputAdaptor) adaptor).getBuffer());
            } else {
                newAdaptor = new NonBlockingTCPOutputAdaptor(out, this, httpHeader, httpBody);
            }
        }
        return newAdaptor;
    }

    /**
     * Set mime-type list :
     * 
     * If the response has one of these contents, it will be gzipped
     * 
     * @param connectionDescriptor
     *            connection descriptor
     */
    public void setCompressionMimeTypeList(ConnectionDescriptor connectionDescriptor) {
        this.connectionDescriptor = connectionDescriptor;
        // The descriptor gives the limit in kilobytes; for example, 8 becomes 8192 bytes. A null
        // or empty mime list leaves the current list as it was, so compression stays off if none
        // was set before.
        maxNonChunkedCompressionSize = connectionDescriptor.getMaxNonChunkedCompressSize() * 1024;

        List<String> compressMimeTypeList = connectionDescriptor.getCompressMimeTypeList();
        if (compressMimeTypeList != null && !compressMimeTypeList.isEmpty()) {
            compressionMimeTypeList = compressMimeTypeList;
        }
    }

    /**
     * check if compress is needed
     * 
     * @return true if necessary
     */
    public boolean checkCompressionRequired() {
        if (compressionRequired) {
            return true;
        }

        if (compressionMimeTypeList == null) {
            // compressionMimeTypeList가 ConnectionDescriptor로 부터 설정되지 않았으면
            // gzip compression은 사용하지 않음
            return false;
        }

        // A negative result is cached after the first evaluation, and a positive one is cached in
        // compressionRequired. Headers or a content type set after the first call do not change
        // the answer.
        if (checkCompressionRequiredCalled) {
            return false;
        } else {
            // The flag is set before the header checks, so an early return below (content already
            // gzip encoded, no content type) is also final for this stream.
            checkCompressionRequiredCalled = true;
        }

        String contentEncoding = response.getHeader(CONTENT_ENCODING_HEADER_NAME);
        if (contentEncoding != null && StringUtil.toLowerCase(contentEncoding).contains(ACCEPT_ENCODING_GZIP)) {
            // 출력된 데이터가 이미 gzip등의 압축을 거친 데이터라면, compression을 시도하지 않는다.
            if (logger.isLoggable(JeusMessage_WebContainer2._3187_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3187_LEVEL, JeusMessage_WebContainer2._3187);
            }
            return false;
        }

        boolean result = false;
        String acceptEncodingHeader = request.getHeader(ACCEPT_ENCODING_HEADER_NAME);
        if (acceptEncodingHeader != null && StringUtil.toLowerCase(acceptEncodingHeader).contains(ACCEPT_ENCODING_GZIP)) {
            String contentType = response.getContentType();

            if (contentType == null) {
                return false;
            }
            String mimeType = StringUtil.toLowerCase(contentType);

            for (String compressMimeType : compressionMimeTypeList) {
                // This is a substring match against the lowercased content type, so "text/html;
                // charset=UTF-8" matches "text/html". List entries are not lowercased here, so an
                // entry with capital letters never matches.
                if (mimeType.contains(compressMimeType)) {
                    result = true;
                    compressionRequired = true;
                }
            }
        }

        return result;
    }

    /**
     * @param maxNonChunkedCompressionSize
     *            according to content-length set in the response.
     */
    public void setMaxNonChunkedCompressionSize(int maxNonChunkedCompressionSize) {
        this.maxNonChunkedCompressionSize = maxNonChunkedCompressionSize;
    }

    /**
     * make Chain of GZIP OutputStream
     * 
     * Returns this stream itself when no compression stream is made.
     * 
     * @return OutputStream
     */
    OutputStream makeGzipOutputStream() {
        return this;
    }

    OutputStream makeRealGzipOutputStream(WebServerOutputStream gzipRealOutputStream) {
        try {
            if (keepAlive) {
                // Keep-alive is copied only if already set; later changes reach the inner stream
                // through setKeepAlive() and unsetKeepAlive().
                gzipRealOutputStream.setKeepAlive();
            }
            gzipRealOutputStream.setRequestAndResponse(request, response);
            gzipRealOutputStream.setMaxNonChunkedCompressionSize(this.maxNonChunkedCompressionSize);

            // 앞서 정의 된 output stream 과 연결하기 위해 Java 에서 제공하는 GZIPOutputstream 생성자를 사용
            FlushableGZIPOutputStream gzipOutputStream = new FlushableGZIPOutputStream(gzipRealOutputStream);
            this.gzipOut = gzipOutputStream;
            return gzipOutputStream;
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3186_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3186_LEVEL, JeusMessage_WebContainer2._3186,
                        request.getRequestInfo(), e);
            }

            // On failure this stream is returned, and changeOutputStream() then leaves out
            // unchanged, so output goes uncompressed.
            return this;
        }
    }

    /**
     * return the total number of bytes of response content
     * 
     * @return count
     */
    public long getContentCount() {
        // While compressing, the count comes from the inner stream beneath the gzip chain.
        if (gzipOut != null) {
            return gzipOut.getInnerWebServerOutputStream().getContentCount();
        }
        if (adaptor != null) {
            return adaptor.getContentCount();
        }
        return 0;
    }

    /**
     * @return size of body buffers in current progress
     */
    public int getBufferSize() {
        if (gzipOut != null) {
            return gzipOut.getInnerWebServerOutputStream().getBufferSize();
        } else if (adaptor != null) {
            return adaptor.getBufferSize();
        }
        // Before any adaptor is selected, this reports the length of the body array.
        return httpBody.length;
    }

    /**
     * This method is to set the buffer size for response output
     * <p>
     * If real response transmission is already started, IllegalStateException occurs
     * <p>
     * Description
     * <ul>
     *  <li>optimization </li>
     *  <li> 1. 이미 충분한 버퍼 사이즈를 가지고 있다면 instantiation 하지 않는다. 2. bounded size
     * 만큼만 instantiation한다.</li>
     * </ul>
     * 
     * @param size
     *            size of buffer
     * @exception IllegalStateException
     *                if some content is already written in the buffer
     */
    public void setBufferSize(int size) throws IllegalStateException {
        // When compressing, buffer sizing applies to the inner stream under the gzip chain, not to
        // this one.
        if (gzipOut != null) {
            gzipOut.getInnerWebServerOutputStream().setBufferSize(size);
            return;
        }
        // In CTS mode, any size change after content is written is refused, even one that would
        // not grow the buffer.
        if (JeusProperties.CTS_ENABLED && adaptor != null && !adaptor.isEmpty()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3425));
        }

        // 할당받은 바디 버퍼가 요구한 크기보다 크거나 같은 경우에는 바디 버퍼를 새로 할당할 필요가
        // 없음
        if (!JeusProperties.DVT_ENABLED && size <= httpBody.length) {
            return;
        }

        // 디폴트 버퍼 사이즈를 더 키우려 하는데 이미 무엇인가를 기록한 상태라면 예외 발생
        if (adaptor != null && !adaptor.isEmpty()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3425));
        }

        // Zero only sets the flag, which is read during adaptor selection. Once an adaptor is
        // chosen, it has no effect on that adaptor.
        if (size == 0) {
            // 0 : unbounded
            forceUnlimitedBuffering = true;
        } else {
            // The size is rounded up to a multiple of 8 KB; for example, 10000 becomes 16384, and
            // 8192 stays 8192. An already selected adaptor is switched to the new array. Content
            // is never lost, because growth is refused once anything is written.
            int size2 = roundup8k(size);
            httpBody = new byte[size2]; // extend
            if (adaptor != null) {
                adaptor.setBodyBuffer(httpBody); // 적용된 adaptor
            }
        }
    }

    // 향 후 중복처리부분을 따로 떼어서 util 에 제작..
    private int roundup8k(int size) {
        int eightK = 1024 * 8;
        // Example: 20000 % 8192 != 0, so (20000 / 8192 + 1) * 8192 = 24576.
        if (size % eightK != 0) {
            size = (size / eightK + 1) * eightK;
        }
        return size;
    }

    @SuppressWarnings("resource")
    public ResponseInfo getResponseInfo() throws IOException {
        ResponseInfo responseInfo = new ResponseInfo(request, response);
        // The Connection header is derived from the keep-alive flag at the time of this call.
        responseInfo.addDateHeader().addServerHeader().addConnectionHeader(keepAlive);
        return responseInfo;
    }

    @Override
    public void write(int b) throws IOException {
        selectBlockingOutputAdaptor();
        if (writeListenerWrapper != null || isWriteEventCallbackRegistered) {
            changeToNonblockingOutputAdaptor();
        }
        adaptor.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        // Every write first selects an adaptor and then converts it if a listener or callback is
        // registered. This order makes sure a nonblocking adaptor is built from the blocking one
        // selected for this response.
        selectBlockingOutputAdaptor();
        if (writeListenerWrapper != null || isWriteEventCallbackRegistered) {
            changeToNonblockingOutputAdaptor();
        }
        adaptor.write(b, off, len);
    }

    /**
     * This method is for outputing response byte stream through stream in character processing
     * <p>
     * In Servlet, it is called by first using of PrintWriter
     * 
     * @param cbuf
     *            character output buffer
     * @param off
     *            offset
     * @param len
     *            length of character array
     * @exception IOException
     *                if there is any problem for writing socket
     */
    protected void write(char[] cbuf, int off, int len, CharsetEncoder ctb) throws IOException {
        selectBlockingOutputAdaptor();
        if (writeListenerWrapper != null || isWriteEventCallbackRegistered) {
            changeToNonblockingOutputAdaptor();
        }
        adaptor.writeStringBlocking(cbuf, off, len, ctb);
    }

    public void setCharWriter(ServletOutputStreamWriter charWriter) {
        this.cwriter = charWriter;
    }
    /**
     * Writes the string through the char writer, or in nonblocking mode directly to the adaptor.
     */
    @Override
    public void print(String s) throws IOException {
        if (s == null) {
            // A null string is printed as the text "null".
            s = "null";
        }

        if (writeListenerWrapper == null && !isWriteEventCallbackRegistered) {
            // The blocking path requires setCharWriter() to have been called, since cwriter is
            // used without a null check.
            cwriter.write(s);
            cwriter.flushBuffer();
        } else {
            selectBlockingOutputAdaptor();
            changeToNonblockingOutputAdaptor();
            // TODO assert cwriter != null. if not, needed to
            // write codes using lower level APIs
            assert (cwriter != null);
            adaptor.writeStringNonblocking(s, cwriter.getCharsetEncoder());
        }
    }

    @Override
    public void flush() throws IOException {
        selectBlockingOutputAdaptor();
        if (writeListenerWrapper != null || isWriteEventCallbackRegistered) {
            changeToNonblockingOutputAdaptor();
        }
        adaptor.flush(false, false);
    }

    /**
     * flushes the adaptor; the flush option depends on the forward flush phase.
     * 
     * @throws IOException
     *             if I/O exception occurs
     */
    public final void forceFlush() throws IOException {
        selectBlockingOutputAdaptor();
        if (writeListenerWrapper != null || isWriteEventCallbackRegistered) {
            changeToNonblockingOutputAdaptor();
        }
        // During a forward flush phase on this thread, the first flush argument is false.
        // Otherwise it is true.
        adaptor.flush(!forwardFlushPhase.get(), false);
    }

    /**
     * final flush. actual flush to client
     * 
     * @return true if success; false otherwise
     */
    public final boolean finalFlush() throws IOException {
        // A final flush happens once per stream until unclose() clears the flag. The flag is set
        // before flushing, so a flush that throws is not retried by a later call.
        if (finalFlush) {
            return true;
        }
        finalFlush = true;

        selectBlockingOutputAdaptor();
        if (writeListenerWrapper != null || isWriteEventCallbackRegistered) {
            changeToNonblockingOutputAdaptor();
        }
        // This subclass hook runs after the adaptor is selected and converted, and just before the
        // final flush.
        beforeFinalFlush();
        return adaptor.flush(true, true);
    }

    /**
     * protocol 에 따라 오버라이딩 할 것.
     * http1.0, 1.1 등의 구간에서 필요할 경우, actual final flush 직전에 호출해야 하는데,
     * 서블릿 프로토콜의 forward 기능을 지원하기 위해 호출하게끔 설계되었다.
     */
    protected void beforeFinalFlush() {

    }
    /**
     * @return true if the response is already committed, otherwise false
     */
    public boolean isCommitted() {
        return adaptor != null && adaptor.isCommitted();
    }

    /**
     * see spec - <code>Httpspec</code>
     * 
     * @exception IllegalStateException
     *                if the response is already committed
     */
    public void reset() throws IllegalStateException {
        if (adaptor != null) {
            adaptor.reset();
        }
    }

    /**
     * see spec - <code>Httpspec</code>
     * 
     * @exception IllegalStateException
     *                if the response is already committed
     */
    public void resetContent() throws IllegalStateException {
        if (adaptor != null) {
            adaptor.resetContent();
        }
    }

    /**
     * adaptor field 변경은 finalFlush() 수행시 할 수 없기 때문에, 이 메소드를 갖는다.
     * 즉, response에 대한 flush처리가 끝난 이후에 호출됨. 특히
     * WebServerOutpoutStream.adaptor 필드가 null이 아니므로, 이 필드에 대한 set은 이 메소드를 통해서 설정한다.
     */
    public void finish() {
        // if urgentMessage exists, send it once endBodyBuffer
        sendUrgentMessage();

        // http upgrade 는 응답 데이터를 작성해야 하고
        // WCC 의 케시 스레드를 사용할 수 없음
        if (request.isUpgradeRequested()) {
            // upgrade 에 대한 http processor 에서 data 쓰기 처리는 blocking 모드로 처리함.
            // 강제로 adaptor 변경이 편법인데.. 나중에 제대로 된 코딩 필요함
            bufferedAdaptor.upgrade(out);  // for upgrades we have to use bufferedAdaptor
            adaptor = bufferedAdaptor;
            bufferedMode = true;
        } else if (!keepAlive) {
            // The web server finish step runs only when the connection is not kept alive and no
            // upgrade was requested.
            webServerFinish();
        }

        if (nonblockingModeStreamHandler != null) {
            // The nonblocking handler is unregistered on every finish, including upgrades.
            nonblockingModeStreamHandler.unregister();
        }

        if (gzipOut != null) {
            gzipOut.getInnerWebServerOutputStream().finish();
        }
    }

    /**
     * @exception IOException
     *                if there is any problem for writing socket
     */
    @Override
    public void close() throws IOException {
        if (adaptor != null) {
            // if ALLOW_RESPONSE_WRITE_AFTER_FORWARD property
			// 설정되어있을 경우, 해당 시점에 truncatable context에서만 필요한 content-length 헤더를 샛팅한다.
            // 즉, 이미 설정된 정보가 있을 경우에 대해서는 변경되는 것이 없다. (gzip compressed or streamed json or jsonp)
            WebProperties props = PropertyUtil.getContextPropertiesFromCurrentThread();
            // When writes after forward are allowed, close() does not flush, so content can still
            // be added. The buffer is closed either way, and unclose() reopens it.
            if (!props.ALLOW_RESPONSE_WRITE_AFTER_FORWARD.value) {
                finalFlush();
            }

            adaptor.closeBuffer();
        }

        if (gzipOut != null) {
            // The gzip chain is closed after the outer adaptor's buffer is closed.
            gzipOut.close();
        }
    }

    public void unclose() {
        if (adaptor != null) {
            adaptor.uncloseBuffer();
            if (gzipOut != null) {
                gzipOut.getInnerWebServerOutputStream().unclose();
            }
        }
        // Resetting the flag lets a later finalFlush() send again.
        finalFlush = false;
    }

    /**
     * set the keep-alive flag
     */
    public void setKeepAlive() {
        keepAlive = true;
        if (gzipOut != null) {
            gzipOut.getInnerWebServerOutputStream().setKeepAlive();
        }
    }

    /**
     * unset the keep-alive flag
     */
    public void unsetKeepAlive() {
        keepAlive = false;
        if (gzipOut != null) {
            gzipOut.getInnerWebServerOutputStream().unsetKeepAlive();
        }
    }

    public abstract int getWebServerHeaderSize();

    public abstract void setWebServerHeader(boolean isHeaderComplete, int bodyLength, int headerLength, byte[] header);

    /**
     * called on finish when the connection is not kept alive
     */
    protected abstract void webServerFinish();

    public HttpServletRequestImpl getRequest() {
        return request;
    }

    public void registerWriteEventCallback(WriteEventCallback callback) throws IOException {
        if (callback == null) {
            throw new NullPointerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3487));
        }

        // A WriteListener and a write event callback exclude each other. setWriteListener() makes
        // the same check the other way.
        if (writeListenerWrapper != null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3490));
        }

        if (!request.supportNonblockingIO() || !(request.getSocket() instanceof StreamHandlerSocket)) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3443));
        }

        if (!request.isAsyncStarted()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3488));
        }

        if (response.isUsingWriter()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3439));
        }

        // adaptor가 설정되지 않았을 경우(아직 write가 발생하지 않은 경우) adaptor를 initial하는 작업을 수행한다.
        String adaptorType;
        // An adaptor is selected only so bufferedMode can be tested. It is then cleared, so the
        // first real write selects again and converts to a nonblocking adaptor. bufferedMode keeps
        // the value computed here.
        if (adaptor == null) {
            selectBlockingOutputAdaptor();
            adaptorType = adaptor.toString();
            adaptor = null;
        } else {
            adaptorType = adaptor.toString();
        }

        // Only buffered-mode selections (chunked, buffered, HTTP/2 stream) may switch to
        // nonblocking writes. TCP, HEAD and unlimited buffering are refused, and the message names
        // the adaptor.
        if (!bufferedMode) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3449,
                    new Object[]{adaptorType}));
        }

        try {
            prepareWriteEvent();

            if (writeEventListenerImpl == null) {
                writeEventListenerImpl = new WriteEventListenerImpl();
            }
            NIOStreamHandler streamHandler = nonblockingModeStreamHandler;
            writeEventListenerImpl.addListener(callback);
            // The listener is set only if none is present. onWriteAvailable() sets this same
            // instance again while callbacks remain queued.
            if (streamHandler.getWriteEventListener() == null) {
                streamHandler.setWriteEventListener(writeEventListenerImpl);
            }

            isWriteEventCallbackRegistered = true;
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3489_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3489_LEVEL, JeusMessage_WebContainer2._3489,
                        request.getRequestURI(), ioe);
            }
            // Registration state is rolled back before rethrowing, so isNonblockingMode() stays
            // false after a failure.
            if (writeEventListenerImpl != null) {
                writeEventListenerImpl = null;
            }
            bufferedMode = false;
            isWriteEventCallbackRegistered = false; // Not necessary but just do.

            throw ioe;
        }
    }

    @Override
    public boolean isReady() {
        // This returns false whenever no WriteListener is set, even if a write event callback is
        // registered. If nothing has been written yet, the adaptor is null and the stream reports
        // ready.
        if (writeListenerWrapper == null) {
            return false;
        }

        // On nonblocking mode, the state of response is decided by the statement above and
        // on blocking mode, the adaptor is initialized 1st, and will be null by the statement below.
        ProtocolOutputAdaptor adaptor = this.adaptor;
        return adaptor == null || adaptor.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        if (writeListener == null) {
            throw new NullPointerException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3437));
        }

        if (isWriteEventCallbackRegistered) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3490));
        }

        if (!request.supportNonblockingIO() || !(request.getSocket() instanceof StreamHandlerSocket)) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3443));
        }

        if (writeListenerWrapper != null) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3442));
        }

        // An upgrading request may register a listener without async mode. A plain request must be
        // in async mode.
        if (!request.isAsyncStarted() && !request.isUpgrading()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3445));
        }

        if (response.isUsingWriter()) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3439));
        }

        // adaptor가 설정되지 않았을 경우(아직 write가 발생하지 않은 경우) adaptor를 initial하는 작업을 수행한다.
        String adaptorType;
        if (adaptor == null) {
            selectBlockingOutputAdaptor();
            adaptorType = adaptor.toString();
            adaptor = null; // 편법 처리임 --> TODO: need to double check this.
        } else {
            adaptorType = adaptor.toString();
        }

        if (!bufferedMode) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3449,
                    new Object[]{adaptorType}));
        }

        // The wrapper must be set before executeEventProcessor(), which passes it to the event
        // processor.
        this.writeListenerWrapper = new WriteListenerWrapper(writeListener);

        try {
            // Read Listener를 등록하기 위해서 selectBlockingInputAdaptor()가 먼저 호출되어
            // 할당받은 ServletInputStream.stream 필드가 StreamHandler module을 사용하게 되는데
            // NIO 리소스가 준비되지 않았음을 alerting 하기 위해 false 설정한다.
            // (ServletInputStream.available()이나 error관련 io메소드에서 read
            // event를 감지하지 않도록 하기 위함 ---> ReadEventProcessor에서 모든 outter I/O call을
            // 수행하도록 하기 위함목적)...
            request.getInputStreamInternal().setReferencesForNonBlockingIO(false);

            prepareWriteEvent();
            executeEventProcessor(NIO_EVENT_TYPE.AVAILABLE, null);
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_WebContainer2._3436_LEVEL)) {
                logger.log(JeusMessage_WebContainer2._3436_LEVEL, JeusMessage_WebContainer2._3436,
                        request.getRequestURI(), writeListener.getClass(), ioe);
            }

            // 네트워크 문제(host is down)가 발생하여 event listening이 되지 않은 경우,
            // listener에 오류를 알리고 nonblocking 설정을 되돌린다.
            this.writeListenerWrapper = null;
            bufferedMode = false;

            // A failure here is reported to the listener and not thrown to the caller. The wrapper
            // and bufferedMode are rolled back first, so a later setWriteListener() is not refused
            // as a duplicate.
            writeListener.onError(ioe);
        }
    }

    public NIOStreamHandler getNonBlockingModeStreamHandler() {
        return nonblockingModeStreamHandler;
    }

    /**
     * Called when nonblocking write operation is requested.
     * 
     * <p>
     * Implicitly executed by registerWriteEventCallback(WriteEventCallback) and setWriteListener(WriteListener).
     * 
     * @throws IOException
     *             when fail to initialize socket
     */
    public void prepareWriteEvent() throws IOException {
        // It will be called when nonblocking mode set.
        final UnifiedConnectorSocket unifiedConnectorSocket = (UnifiedConnectorSocket) request.getSocket();
        final SocketChannel socketChannel = unifiedConnectorSocket.getChannel();
        final NIOStreamHandler nonblockingModeStreamHandler;

        if (unifiedConnectorSocket instanceof Http2StreamSocket) {
            // For HTTP/2 the connection's main stream handler is reused. No channel mode change or
            // selector registration is done on this path.
            nonblockingModeStreamHandler = (NIOStreamHandler) ((Http2StreamSocket) unifiedConnectorSocket)
                    .getMainStreamHandler();
            this.nonblockingModeStreamHandler = nonblockingModeStreamHandler;
        } else {
            NIOStreamHandler streamHandler = this.nonblockingModeStreamHandler;
            if ( streamHandler == null) {
                final ServletInputStreamImpl inputStreamInternal = request.getInputStreamInternal();
                streamHandler = this.nonblockingModeStreamHandler
                        = (NIOStreamHandler) inputStreamInternal.createNonblockingModeStreamHandler(unifiedConnectorSocket, false);
                // Read interest is dropped so that this handler fires only write events. Reads are
                // taken over by the emulated blocking read set up next.
                streamHandler.removeEventOp(SelectionKey.OP_READ);

                // It is bit hacky solution > if the write available called internally for these lines, is should not be
                // called due to the read interest, so they are removed.
                // Thus, if the read event occurred, it is later handled by the read interest.
                request.prepareEmulatedBlockingRead(streamHandler);

                // java.nio requires the channel to be nonblocking before it is registered with a
                // selector, so this must happen before registerTo() below.
                socketChannel.configureBlocking(false);
            } else {
                // stream handler를 먼저 만들고, write event에대한 등록을 먼저 한 후에
                // write 콜이 떨어졌을때 이미 streamHandler가 만들어 졌으면 write이벤트를 받아서 onWritePossible호출 후에 다시 write이벤트를 날리는
                // 방식을 취한다.
                // 이렇게 해야지만 outputStream을 EmulatedBlockingOutputStream으로 생성해서 사용할 수 있다.
                assert(out instanceof EmulatedBlockingOutputStream);
                ((EmulatedBlockingOutputStream)out).setToIllegalState();
            }

            /** 
             * when http upgrade happens, the input side channel is already registered and
             * read interest was fired thereby. Thus, it is only necessary to simply make output
             * side be registered to.
            */
            if (!streamHandler.isRegistered()) {
                streamHandler.registerTo(unifiedConnectorSocket.getUnifiedConnector().getSelector());
            }
        }
    }

    public boolean isNonblockingMode() {
        return (writeListenerWrapper != null || isWriteEventCallbackRegistered);
    }

    /**
     * Schedules a nonblocking write event processor for the registered write listener.
     * 
     * @param eventType
     * @param th
     */
    final void executeEventProcessor(NIO_EVENT_TYPE eventType, Throwable th) {
        final HttpServletRequestImpl requestImpl = this.request;
        final ServletInputStreamImpl inputStreamInternal = requestImpl.getInputStreamInternal();

        // Create eventTask
        final Executor executor = inputStreamInternal.getExecutorForNIORef();
        final WebProperties props = inputStreamInternal.getContextLoaderForNIO().getContext().getContextProperties();
        final boolean useSelectorThreadStrategy = props.USE_SELECTOR_THREAD_STRATEGY.value;

        NonblockingWriteEventProcessor eventTask;
        if (requestImpl.isUpgraded() || requestImpl.isUpgrading()) {
            eventTask = new UpgradeWriteRequestProcessor(this, executor, requestImpl.getHttpUpgradeHandler(),
                                                         writeListenerWrapper, eventType, useSelectorThreadStrategy,
                                                         th);
        } else {
            eventTask = new NonblockingWriteEventProcessor(this, executor, writeListenerWrapper, eventType, 
                                                           useSelectorThreadStrategy, th);
        }

        // Only the first event is scheduled through the request. Later events go through the
        // listener wrapper, so writeListenerWrapper must be non-null by then.
        if (isFollowingEvent) {
            // following events are run through the listener wrapper
            writeListenerWrapper.executeEvent(eventTask);
        } else {
            // Update flag and schedule eventTask on the first event.
            isFollowingEvent = true;
            requestImpl.scheduleNIOEventProcessor(eventTask);
        }
    }

    /**
     * Empty method, might be overriden in some subclasses.
     */
    public void setRequestProcessor(RequestProcessor requestProcessor) {

    }

    public boolean isTargetIntermediary() {
        return isTargetIntermediary;
    }

    /**
     * This single buffer is shared by all instances. It has no remaining bytes, so it never
     * carries response data.
     */
    private static final ByteBuffer[] ZERO_BYTE_BUFFER = new ByteBuffer[] { ByteBuffer.allocate(0) };

    public void waitWriteEvent(int timeout) throws IOException {
        // Precondition: out must already be an EmulatedBlockingOutputStream, or this cast throws
        // ClassCastException.
        NIOStreamHandler streamHandler = ((EmulatedBlockingOutputStream)out).getStreamHandler();
        // TODO: caching wec in a thread-local object 
        WriteEventCompletionHandler writeEventCompletionHandler = new WriteEventCompletionHandler();
        writeEventCompletionHandler.waitWriteEvent(streamHandler, timeout);

        Throwable reason = writeEventCompletionHandler.getReason();
        if (reason != null) {
            if (reason instanceof IOException) {
                throw (IOException)reason;
            } else {
                throw new IOException(reason);
            }
        }
    }

    /**
     * 0-sized ByteBuffer write callback handler.
     */
    private static class WriteEventCompletionHandler implements CompletionHandler<Void> {
        private final Object lock = new Object();
        private Throwable reason;

        @Override
        public void completed(Void result) {
            synchronized (lock) {
                lock.notify();
            }
        }

        public void failed(Throwable reason) {
            synchronized (lock) {
                this.reason = reason;
                lock.notify();
            }
        }

        public Throwable getReason() {
            return reason;
        }

        public void waitWriteEvent(NIOStreamHandler streamHandler, int timeout) throws IOException {
            synchronized (lock) {
                // The asynchronous write is started while holding the lock, and completed() and
                // failed() must take that same lock before they notify. A completion that arrives
                // at once therefore cannot notify before wait() has started.
                streamHandler.writeAsynchronously(ZERO_BYTE_BUFFER, timeout, this);
                try {
                    // A timeout of 0 waits with no limit, as Object.wait does. When the timeout
                    // runs out, this returns normally with no reason set, so the caller sees no
                    // exception.
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                    throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3182,
                            new Object[]{Integer.valueOf(timeout)}), e);
                }
            }
        }
    }

    /**
     * method added to separate unit testcases
     */
    public boolean isKeepAlive() {
        // DO NOT DELETE THIS CODE. IT IS USED FOR TEST CASE
        return keepAlive;
    }

    private class WriteEventListenerImpl implements WriteEventListener {
        // Field
        private ConcurrentLinkedQueue<WriteEventCallback> callbacks;

        // Constructor
        public WriteEventListenerImpl() {
            // A concurrent queue is used because callbacks may be added on the application thread
            // while the selector thread polls them.
            callbacks = new ConcurrentLinkedQueue<WriteEventCallback>();
        }

        // Method

        public void onWriteAvailable(NIOStreamHandler handler) throws IOException {
            // 다음 write event가 발생했을때의 flush()를 지원하기 위한 코드
            if (!callbacks.isEmpty()) {
                // Each write event runs exactly one queued callback, then flushes what that
                // callback wrote.
                WriteEventCallback listener = callbacks.poll();
				// Above algorithm is concerned to MT-safe which is a big presupposition of ServletInputStream & ServletOutputStream
                // in the meantime Servlet Spec notifies multithread-safety is not assured.
                listener.onWriteAvailable();
                WebServerOutputStream.this.flush();
            }

            // The listener is set again on the handler only while more callbacks are waiting.
            if (!callbacks.isEmpty()) {
                handler.setWriteEventListener(this);
            }
        }

        public void addListener(WriteEventCallback listener) throws IOException {
            callbacks.offer(listener);
        }

    }
}
