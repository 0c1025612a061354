/*
 * Keeps a message body in a byte array whose length tracks the declared content length.
 * setContentLength allocates the array, or resizes it with Arrays.copyOf when the length changes.
 * appendMessage fills it in order up to that length and marks it complete when full. setMessage
 * adopts a caller's array whole and also completes the message. Reading through getMessage or
 * getInputStream first trims the length, and so the array, to the bytes actually filled.
 */
package jeus.servlet.connector.protocol;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import jeus.servlet.logger.message.JeusMessage_WebContainer10;

public class SimpleMessage extends AbstractMessage {

    ////////////////////////////////////////////////////
    //  Instance Variables.
    ////////////////////////////////////////////////////

    private byte[] message;
    /**
     * Cached stream over the buffer, kept until putInputStream clears it.
     */
    private ByteArrayInputStream byteArrayInput;
    private int messageOffset;
    private boolean complete;

    ////////////////////////////////////////////////////
    //  Constructor Methods.
    ////////////////////////////////////////////////////

    public SimpleMessage() {
        this(MESSAGE_NULL);
    }

    public SimpleMessage(int contentLength) {
        setMessageType(MESSAGE_TYPE_MEMORY);
        // This calls the overriding setContentLength, which allocates the buffer right here for
        // any length except MESSAGE_NULL.
        setContentLength(contentLength);
    }

    public void initialize() throws Exception {
        complete = false;
        int contentLength = getContentLength();
        if (contentLength == MESSAGE_NULL) {
            message = null;
            messageOffset = 0;
        } else {
            // A buffer made by the constructor is kept as it is, including its fill position.
            if (message == null) {
                message = new byte[contentLength];
                messageOffset = 0;
            }
        }
    }

    public void destroy() {
        super.destroy();
        complete = false;
        message = null;
        messageOffset = 0;
    }

    ////////////////////////////////////////////////////
    //  Member Methods.
    ////////////////////////////////////////////////////

    public byte[] getMessage() {
        int contentLength = getContentLength();
        if (contentLength == MESSAGE_NULL || message == null)
            return null;
        // Trims the length and the buffer to the filled bytes: a 10-byte buffer holding 4 bytes is
        // cut to those 4 and returned.
        checkContentLength(messageOffset);
        return message;
    }

    public void setMessage(byte[] message) {
        complete = true;
        if (message == null) {
            this.message = null;
            setContentLength(MESSAGE_NULL);
            messageOffset = 0;
        } else {
            // The caller's array is stored, not copied, so later changes to it show through.
            this.message = message;
            setContentLength(message.length);
            messageOffset = message.length;
        }
    }

    public void appendMessage(byte[] appendMessage) {
        // With no buffer yet, the whole array becomes the message and the message is complete, so
        // any further append is ignored.
        if (message == null) {
            setMessage(appendMessage);
        } else {
            if (appendMessage == null)
                return;
            appendMessage(appendMessage, 0, appendMessage.length);
        }
    }

    public void appendMessage(byte[] appendMessage, int offset, int length) {
        if (message == null)
            return;
        if (appendMessage == null)
            return;
        if (complete)
            return;
        // An empty array, or a range running past its end, is dropped entirely.
        if (offset < 0 || offset >= appendMessage.length)
            return;
        if (offset + length > appendMessage.length)
            return;
        int contentLength = getContentLength();
        int remain = contentLength - messageOffset;
        if (remain <= 0)
            return;
        int copyLen = length;
        if (remain < copyLen)
            copyLen = remain;
        // Trace with length 3: "ab" fills positions 0-1, then "cde" copies only "c" into position
        // 2, and the message becomes complete.
        System.arraycopy(appendMessage, offset, message, messageOffset, copyLen);
        messageOffset += copyLen;
        if (messageOffset >= contentLength)
            complete = true;
    }

    public void setContentLength(int contentLength) {
        super.setContentLength(contentLength);
        // Setting MESSAGE_NULL leaves any existing buffer and fill position untouched.
        if (contentLength != MESSAGE_NULL && message == null) {
            message = new byte[contentLength];
            messageOffset = 0;
        } else if (contentLength != MESSAGE_NULL && message.length != contentLength) {
            // copyOf truncates or zero-pads, and the fill position is clamped so it never points
            // past the new end.
            message = Arrays.copyOf(message, contentLength);
            if (messageOffset > contentLength)
                messageOffset = contentLength;
        }
    }

    public synchronized InputStream getInputStream() throws FileNotFoundException {
        int contentLength = getContentLength();
        if (contentLength == MESSAGE_NULL || message == null)
            return null;
        // The stream wraps the array only after trimming; a stream already handed out keeps its
        // array until putInputStream.
        checkContentLength(messageOffset);
        if (byteArrayInput != null) {

            return byteArrayInput;
        } else {
            byteArrayInput = new ByteArrayInputStream(message);
            return byteArrayInput;
        }
    }

    public synchronized void putInputStream() {
        if (byteArrayInput != null) {
            try {
                byteArrayInput.close();
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_WebContainer10._10303_LEVEL)) {
                    logger.log(JeusMessage_WebContainer10._10303_LEVEL, JeusMessage_WebContainer10._10303,
                            toString(), e);
                }
            }
            byteArrayInput = null;
        }
    }

    ////////////////////////////////////////////////////
    //  Test Methods.
    ////////////////////////////////////////////////////

    public static void main(String[] args) {

        // Trace: the buffer shrinks from 10 to 3 and holds "abc", and the two setMessage calls
        // leave "1234511" with length 7. "alpha" is then ignored because the message is complete.
        Message myMsg = new SimpleMessage(10);
        try {
            myMsg.initialize();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        myMsg.setContentLength(3);
        myMsg.appendMessage("ab".getBytes());
        myMsg.appendMessage("cde".getBytes());
        System.out.println("myMsg = " + new String(myMsg.getMessage()) + ",conLen = "
                + myMsg.getContentLength());
        myMsg.setMessage("098761".getBytes());
        myMsg.setMessage("1234511".getBytes());
        System.out.println("myMsg = " + new String(myMsg.getMessage()) + ",conLen = "
                + myMsg.getContentLength());
        System.out.println("myMsg = " + new String(myMsg.getMessage()) + ",conLen = "
                + myMsg.getContentLength());
        myMsg.appendMessage("alpha".getBytes());
        System.out.println("myMsg = " + new String(myMsg.getMessage()) + ",conLen = "
                + myMsg.getContentLength());
        myMsg.destroy();
        try {
            Thread.sleep(7000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
