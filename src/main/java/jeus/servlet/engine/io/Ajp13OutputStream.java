package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

public class Ajp13OutputStream extends WebServerOutputStream
        implements Ajp13Constants {

    public Ajp13OutputStream(OutputStream out,
            int bufsize,
            int timeout) {
        super(out, bufsize, timeout, true, false);
        initializeAdaptor();
    }

    protected void initializeAdaptor() {
        this.ajp13OutputAdaptor = new Ajp13OutputAdaptor(this.out,
                this, httpHeader, httpBody);
    }

    /**
     * <code>ProtocolOutputAdaptor</code>를 설정한다.
     */
    @Override
    public boolean selectBlockingOutputAdaptor() {
        // The adaptor is chosen only once; later calls change nothing and return false.
        if (adaptor != null)
            return false;
        adaptor = ajp13OutputAdaptor;

        adaptor.setOutputStream(out);
        bufferedMode = true;

        return true;
    }

    @Override
    ProtocolOutputAdaptor makeNonBlockingOutputAdaptor() {
        return new NonBlockingAjp13OutputAdaptor(this.out, this, this.httpHeader,
                this.httpBody);
    }

    /**
     * Ajp13 패킷 헤더와 데이터 길이를 합한 크기를 반환한다.
     * 
     * @see jeus.servlet.engine.io.WebServerOutputStream#getWebServerHeaderSize()
     */
    public int getWebServerHeaderSize() {
        // These 7 bytes are kept at the front of httpBody and filled in by Ajp13OutputAdaptor when
        // a chunk is sent.
        return Ajp13Constants.HEADER_AND_LENGTH_SIZE;
    }

    /**
     * 하는 일이 없음.
     * 
     * @see jeus.servlet.engine.io.WebServerOutputStream#setWebServerHeader(boolean,
     *      int, int, byte[])
     */
    public void setWebServerHeader(boolean last,
            int totalCount,
            int pos,
            byte[] buf) {
        return;
    }

    @Override
    public ResponseInfo getResponseInfo() {
        // A new ResponseInfo is built on every call.
        return new ResponseInfo(request, response);
    }

    /**
     * 하는 일이 없음. 따라서 오버라이딩 하였다.
     *
     */
    protected final void webServerFinish() {

    }

    /**
     * 받은 command를 그대로 소켓 아웃풋 스트림으로 그대로 전송한다.
     * 
     * @param b
     *            command에 해당하는 byte 배열
     * @throws IOException
     */
    public void writeCommand(byte[] b) throws IOException {
        // Written and flushed at once, outside the response buffers. Ajp13InputStream uses it for
        // CPONG and GET_BODY_CHUNK.
        this.out.write(b);
        this.out.flush();
    }

    public ProtocolOutputAdaptor getOutputAdapter() {
        return this.adaptor;
    }
}
