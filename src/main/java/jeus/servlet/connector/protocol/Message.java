/*
 * Defines the contract shared by in-memory and file-backed message bodies. MESSAGE_NULL (-1) is
 * the content length meaning no body, and the MESSAGE_TYPE values tag the storage kind.
 */
package jeus.servlet.connector.protocol;

import java.io.IOException;
import java.io.InputStream;

public interface Message {

	int MESSAGE_TYPE_MEMORY = 1;
	int MESSAGE_TYPE_FILE = 2;
	int MESSAGE_NULL = -1;

	void initialize() throws Exception;

	void destroy();

	int getMessageType();

	void setMessageType(int messageType);

	byte[] getMessage();

	void setMessage(byte[] message);

	void appendMessage(byte[] appendMessage);

	void appendMessage(byte[] appendMessage, int offset, int length);

	int getContentLength();

	void setContentLength(int contentLength);

	InputStream getInputStream() throws IOException;

	void putInputStream();

}
