/*
 * Buffers a whole servlet response and sends header and body together over an NIO stream handler
 * when internalFlush is called with ending set. If the request is in blocking mode, the method
 * waits for the content reader to enable blocking and writes through out. It then registers the
 * handler again and turns blocking and processing off. Otherwise it copies header and body into
 * one ByteBuffer, writes it through streamHandler and adds an event op to the handler. Flushes
 * without ending only mark the response committed and write nothing. An IOException clears
 * committed and resets the adaptor before it is rethrown.
 */
package jeus.servlet.connector;

import java.io.IOException;
import java.nio.ByteBuffer;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connector.protocol.http.HTTPWebStreamContentReader;
import jeus.servlet.engine.HttpServletRequestImpl;
import jeus.servlet.engine.io.UnlimitedlyBufferedOutputAdaptor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;

public class NIOUnlimitedlyBufferedOutputAdaptor extends UnlimitedlyBufferedOutputAdaptor {

    public NIOUnlimitedlyBufferedOutputAdaptor(NIOWebServerOutputStream ws,
                                               byte[] httpHeader, byte[] httpBody) {
        super(null, ws, httpHeader, httpBody);

    }

    /**
     * Returns true only on the blocking-mode ending path, even when re-registration fails; every
     * other path returns false.
     */
    public boolean internalFlush(boolean resetted, boolean ending)
            throws IOException {

        HttpServletRequestImpl request = webServerOutputStream.getRequest();
        // The wait polls every 10 ms with no time limit. An interrupt is printed and the loop
        // continues, with the thread's interrupt status cleared by the catch.
        if (request.isBlockingMode()) {
            // wait until the content reader switches to blocking mode
            while (!((HTTPWebStreamContentReader) ((HTTPWebStreamContentReader) streamHandler
                    .getContentReader())).isBlockingEnabled()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                if (ending) {
                    // prepareHeader runs before the size is computed so that bytes a subclass
                    // adds, such as TMAX metadata, count; with headerCount 120 and bufferCount
                    // 500, setWebServerHeader receives 620.
                    prepareHeader();
                    writeContentLength(bufferCount);

                    webServerOutputStream.setWebServerHeader(ending, bufferCount + headerCount, 0, httpHeader);
                    out.write(httpHeader, 0, headerCount);
                    out.write(httpBody, 0, bufferCount);
                    out.flush();

                    // committed is set only after the flush returns; if a write throws, the catch
                    // below rolls it back instead.
                    committed = true;
                    if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3274_LEVEL,
                                JeusMessage_WebContainer2._3274,
                                new String[]{new String("OutputAdaptor::" + hashCode())},
                                new Exception("servlet response committed"));
                    try {
                        // After the response is sent, the handler is registered again and the
                        // reader leaves blocking and processing mode.
                        streamHandler.register();
                        HTTPWebStreamContentReader contentReader = (HTTPWebStreamContentReader) streamHandler
                                .getContentReader();
                        contentReader.setBlockingEnabled(false);
                        contentReader.setProcessing(false);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                } else if (resetted) {
                    // A reset flush rebuilds the header and commits without writing any bytes.
                    prepareHeader();
                    committed = true;
                    if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3274_LEVEL,
                                JeusMessage_WebContainer2._3274,
                                new String[]{new String("OutputAdaptor::" + hashCode())},
                                new Exception("servlet response committed"));
                    return false;
                } else {

                    committed = true;
                    if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
                        logger.log(JeusMessage_WebContainer2._3274_LEVEL,
                                JeusMessage_WebContainer2._3274,
                                new String[]{new String("OutputAdaptor::" + hashCode())},
                                new Exception("servlet response committed"));
                    return false;
                }

            } catch (IOException ioe) {
                // committed is cleared before reset() because a reset may refuse committed
                // responses, as the TMAX subclass's does.
                this.committed = false;
                this.reset();
                throw ioe;
            }
        }
        try {
            if (ending) {

                prepareHeader();
                writeContentLength(bufferCount);

                webServerOutputStream.setWebServerHeader(ending, bufferCount + headerCount, 0, httpHeader);

                int writeTotalSize = 0;
                ByteBuffer byteBuffer = null;
                writeTotalSize = headerCount;
                writeTotalSize += bufferCount;
                // The buffer is sized to exactly header plus body, so both puts fill it with no
                // spare room.
                byteBuffer = streamHandler.createByteBuffer(writeTotalSize);
                byteBuffer.put(httpHeader, 0, headerCount);
                byteBuffer.put(httpBody, 0, bufferCount);
                streamHandler.write(byteBuffer);

                committed = true;
                if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
                    logger.log(JeusMessage_WebContainer2._3274_LEVEL,
                            JeusMessage_WebContainer2._3274,
                            new String[]{new String("OutputAdaptor::" + hashCode())},
                            new Exception("servlet response committed"));
                // After the write, the reader leaves processing mode and event op 1 is added to
                // the handler; a failure is printed and the method still returns false.
                try {
                    HTTPWebStreamContentReader contentReader = (HTTPWebStreamContentReader) streamHandler
                            .getContentReader();
                    contentReader.setProcessing(false);
                    ((NIOStreamHandler) streamHandler).addEventOp(1);
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (resetted) {
                prepareHeader();
                committed = true;
                if (logger.isLoggable(JeusMessage_WebContainer2._3274_LEVEL))
                    logger.log(JeusMessage_WebContainer2._3274_LEVEL,
                            JeusMessage_WebContainer2._3274,
                            new String[]{new String("OutputAdaptor::" + hashCode())},
                            new Exception("servlet response committed"));
                return false;
            } else {

                // This plain commit path, unlike the others, logs nothing.
                committed = true;
                return false;
            }
        } catch (IOException ioe) {
            this.committed = false;
            this.reset();
            throw ioe;
        }
    }
}
