/*
 * Keeps a message body in a temporary file instead of memory. initialize must run first: it resets
 * the write state, creates the file in the given directory when that is an existing directory, and
 * marks the file for deletion at exit. setMessage writes a whole body and marks the message
 * complete, while appendMessage writes through a lazily opened output stream up to the declared
 * length. getMessage and getInputStream close that stream before reading and cut the length to the
 * bytes written. destroy closes both streams and deletes the file.
 */
package jeus.servlet.connector.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jeus.servlet.logger.message.JeusMessage_WebContainer10;

public class FileMessage extends AbstractMessage {

	////////////////////////////////////////////////////
	//  Instance Variables.
	////////////////////////////////////////////////////

	private FileInputStream fileInput = null;
	private FileOutputStream fileOutput = null;
	private String prefix = null;
	private String suffix = null;
	private String directory = null;
	private File messageFile;

	private int messageOffset = 0;
	/**
	 * Set by setMessage; while true, appendMessage ignores its input. Only initialize and destroy
	 * reset it.
	 */
	private boolean complete = false;

	////////////////////////////////////////////////////
	//  Constructor Methods.
	////////////////////////////////////////////////////

	public FileMessage(String prefix, String suffix, String directory) {
		// -1 equals MESSAGE_NULL, so the message starts with no declared length, and appends are
		// dropped until one is set.
		this(-1, prefix, suffix, directory);
	}

	public FileMessage(int contentLength, String prefix, String suffix) {
		this(contentLength, prefix, suffix, null);
	}

	public FileMessage(int contentLength, String prefix, String suffix, String directory) {
		setMessageType(MESSAGE_TYPE_FILE);
		setContentLength(contentLength);
		this.prefix = prefix;
		this.suffix = suffix;
		this.directory = directory;
	}

	public synchronized void initialize() throws IOException {
		complete = false;
		messageOffset = 0;
		File dirFile = null;
		// An unusable directory setting falls back to null, which makes createTempFile use the
		// system default temp directory.
		if (directory != null) {
			try {
				dirFile = new File(directory);
			} catch (Exception e) {
				dirFile = null;
			}
		}
		if (dirFile != null && !dirFile.isDirectory()) {
			dirFile = null;
		}
		messageFile = File.createTempFile(prefix, suffix, dirFile);
		if (logger.isLoggable(JeusMessage_WebContainer10._10301_LEVEL)) {
			logger.log(JeusMessage_WebContainer10._10301_LEVEL, JeusMessage_WebContainer10._10301,
					new String[] { messageFile.toString(), String.valueOf(getContentLength()) });
		}
		messageFile.deleteOnExit();
	}

	public synchronized void destroy() {
		super.destroy();
		complete = false;
		messageOffset = 0;
		putInputStream();
		putOutputStream();
		messageFile.delete();
	}

	////////////////////////////////////////////////////
	//  Member Methods.
	////////////////////////////////////////////////////

	public synchronized byte[] getMessage() {
		putOutputStream();
		int contentLength = getContentLength();
		if (contentLength == MESSAGE_NULL)
			return null;
		byte[] message = new byte[contentLength];
		int read = 0;
		try {
			if (getInputStream() == null) {
				return null;
			}
			read = fileInput.read(message, 0, message.length);
		} catch (IOException e) {
			if (logger.isLoggable(JeusMessage_WebContainer10._10307_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10307_LEVEL, JeusMessage_WebContainer10._10307,
						new String[] { toString(), messageFile.toString() }, e);
			}
			return null;
		} finally {
			putInputStream();
		}
		checkContentLength(read);
		return message;
	}

	public synchronized void setMessage(byte[] message) {
		// Marking complete first means even a null body or a failed write closes the message to
		// appends.
		complete = true;
		if (message == null) {
			setContentLength(MESSAGE_NULL);
			messageOffset = 0;
			putInputStream();
			putOutputStream();
			return;
		}
		try {
			// Unless an append left the output stream open, this opens a fresh FileOutputStream,
			// which truncates the file, so the new body replaces the old one.
			getOutputStream();
			fileOutput.write(message);
			fileOutput.flush();
			setContentLength(message.length);
			messageOffset = message.length;
		} catch (IOException e) {
			if (logger.isLoggable(JeusMessage_WebContainer10._10308_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10308_LEVEL, JeusMessage_WebContainer10._10308,
						new String[] { toString(), messageFile.toString() }, e);
			}
			setContentLength(MESSAGE_NULL);
			messageOffset = 0;
			return;
		} finally {
			putOutputStream();
		}
	}

	public synchronized void appendMessage(byte[] appendMessage) {
		if (appendMessage == null)
			return;
		appendMessage(appendMessage, 0, appendMessage.length);
	}

	public void appendMessage(byte[] appendMessage, int offset, int length) {
		if (appendMessage == null)
			return;
		if (complete)
			return;
		// Offsets must point inside the array, so an empty array is always ignored; a range that
		// overruns the array is dropped whole rather than clipped.
		if (offset < 0 || offset >= appendMessage.length)
			return;
		if (offset + length > appendMessage.length)
			return;
		int contentLength = getContentLength();
		// Writes are clipped to the declared length: with length 3 and 2 bytes already written,
		// appending "cde" stores only "c".
		int remain = contentLength - messageOffset;
		if (remain <= 0)
			return;
		int copyLen = length;
		if (remain < copyLen)
			copyLen = remain;
		try {
			getOutputStream();
			fileOutput.write(appendMessage, offset, copyLen);
			fileOutput.flush();
			messageOffset += copyLen;
		} catch (IOException e) {
			if (logger.isLoggable(JeusMessage_WebContainer10._10309_LEVEL)) {
				logger.log(JeusMessage_WebContainer10._10309_LEVEL, JeusMessage_WebContainer10._10309,
						new String[] { toString(), messageFile.toString() }, e);
			}
			return;
		}
	}

	public synchronized InputStream getInputStream() throws FileNotFoundException {
		// Closing the writer first lets the returned stream see what the appends wrote. The
		// content length is then cut to messageOffset, so a declared 10 with 4 bytes written
		// reports 4 afterwards.
		putOutputStream();
		int contentLength = getContentLength();
		if (contentLength == MESSAGE_NULL)
			return null;
		checkContentLength(messageOffset);
		// The same stream is handed back until putInputStream closes it, so all callers share its
		// read position.
		if (fileInput != null)
			return fileInput;
		else {
			fileInput = new FileInputStream(messageFile);
			return fileInput;
		}
	}

	public synchronized void putInputStream() {
		if (fileInput != null) {
			try {
				fileInput.close();
			} catch (IOException e) {
				if (logger.isLoggable(JeusMessage_WebContainer10._10305_LEVEL)) {
					logger.log(JeusMessage_WebContainer10._10305_LEVEL, JeusMessage_WebContainer10._10305,
							new String[] { toString(), messageFile.toString() }, e);
				}
			}
			fileInput = null;
		}
	}

	/**
	 * Reuses the open stream so successive appends continue in the file; once that stream has been
	 * closed, the next open truncates the file and writing starts over.
	 */
	private OutputStream getOutputStream() throws FileNotFoundException {
		if (fileOutput != null)
			return fileOutput;
		else {
			fileOutput = new FileOutputStream(messageFile);
			return fileOutput;
		}
	}

	private void putOutputStream() {
		if (fileOutput != null) {
			try {
				fileOutput.close();
			} catch (IOException e) {
				if (logger.isLoggable(JeusMessage_WebContainer10._10306_LEVEL)) {
					logger.log(JeusMessage_WebContainer10._10306_LEVEL, JeusMessage_WebContainer10._10306,
							new String[] { toString(), messageFile.toString() }, e);
				}
			}
			fileOutput = null;
		}
	}

	/**
	 * Trace: length 3 keeps "abc" from the two appends, and the second setMessage leaves "1234511"
	 * with length 7. "alpha" is ignored because setMessage marked the message complete.
	 */
	public static void main(String[] args) {

		Message myMsg = new FileMessage(10, "mymessage", ".tmp");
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
