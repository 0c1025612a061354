/*
 * Holds the connection's stream handler together with the raw message read from it; ProcessorTask
 * reads both, binding the handler to its output stream and passing the message to readRequest, and
 * either may be replaced through its setter.
 */
package jeus.servlet.connector;

import jeus.io.impl.StreamHandlerImpl;

public class TaskContext {
	
	private StreamHandlerImpl streamHandlerImpl;
	private Object message;
	
	public TaskContext(StreamHandlerImpl streamHandlerImpl, Object message) {
		this.streamHandlerImpl = streamHandlerImpl;
		this.message = message;
	}

	public StreamHandlerImpl getStreamHandlerImpl() {
		return streamHandlerImpl;
	}
	
	public void setStreamHandlerImpl(StreamHandlerImpl streamHandlerImpl) {
		this.streamHandlerImpl = streamHandlerImpl;
	}

	public Object getMessage() {
		return message;
	}
	
	public void setMessage(Object message) {
		this.message = message;
	}
	
	
}
