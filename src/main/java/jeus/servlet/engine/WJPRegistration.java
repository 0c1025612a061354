/*
 * Declares how the WebtoB registration exchange is built and read. It covers building a
 * registration message from interrupt, count, ping interval and a support flag, parsing the Reply
 * from a data stream, and producing shutdown, suspend and resume requests as byte arrays, the last
 * two for a given connection.
 */
package jeus.servlet.engine;

import java.io.DataInputStream;
import java.io.IOException;

import jeus.servlet.webtob.WebtoBConnection;

public interface WJPRegistration {
    byte[] makeRegistrationMessage(boolean interrupt, int count, int pingInterval, boolean support);

    jeus.servlet.engine.WJPRegistration.Reply readRegstrationReply(DataInputStream dataInputStream, byte[] errorCode) throws IOException;

    int getHeaderSize();

    byte[] makeShutdownRequest();

    byte[] makeSuspendRequest(WebtoBConnection webtoBConnection);

    byte[] makeResumeRequest(WebtoBConnection webtoBConnection);

    /**
     * Holds the svri value from the registration reply; subclasses report which optional features
     * are supported.
     */
    public abstract class Reply {
        private int svri;

        public Reply(int svri) {
            this.svri = svri;
        }

        public int getSvri() {
            return svri;
        }

        public abstract boolean isSuspendSupported();

        public abstract boolean isLongTypeLengthSupported();

        public abstract boolean isQueueSizeRequestSupported();
    }
}
