/*
 * Writes JSP output straight through to a wrapped Writer and keeps no buffer of its own, so there
 * is nothing to clear and the used count is always zero. Every write and flush takes the inherited
 * lock and does nothing once close has released the target.
 */
package jeus.servlet.jsp;

import java.io.IOException;
import java.io.Writer;

import jeus.servlet.engine.io.ServletStreamWriter;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.ErrorMsgManager;

public final class UnbufferedServletStreamWriter extends ServletStreamWriter {
	private java.io.Writer out;
	
	public UnbufferedServletStreamWriter(Writer out) {
        super(out);
        if (out == null) {
            throw new NullPointerException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3735));
        }
        this.out = out;
        flushed = false;
    }

	/**
	 * Only sets the inherited flushed flag. It does not call flush on the target; flush() does
	 * that.
	 */
	public void flushBuffer() throws IOException {
    	synchronized(lock) {
    		if (out == null)
    			return;
    		
    		flushed = true;
    	}
	}
	
	public void write(int c, boolean isInclude) throws IOException {
	    synchronized(lock) {
    		if (out == null)
    			return;
    		
    		out.write(c);
    	}
	}
	
    public void write(char cbuf[], int off, int len, boolean isInclude) throws IOException {
        synchronized(lock) {
    		if (out == null)
    			return;
    		
    		// Rejects any range outside cbuf. The off + len < 0 test catches int overflow, for
    		// example off 10 with len Integer.MAX_VALUE.
    		if ((off < 0) || (off > cbuf.length) || (len < 0) ||
    	            ((off + len) > cbuf.length) || ((off + len) < 0)) {
    		    throw new IndexOutOfBoundsException();
    		} else if (len == 0) {
    		    return;
    		}
    		
    		out.write(cbuf, off, len);
    	}
    }

    public void write(String s, int off, int len, boolean isInclude) throws IOException {
        synchronized(lock) {
    		if (out == null)
    			return;
    		
    		out.write(s, off, len);
    	}
    }

    public void flush() throws IOException {
        synchronized(lock) {
    		if (out != null)
    			out.flush();
    	}
    }
    
    public void close() throws IOException {
        synchronized(lock) {
    		if (out == null)
    			return;
    		
            out.close();
            // With the target nulled, every later write, flush and close returns quietly instead
            // of touching a closed Writer.
            out = null;
    	}
    }
    
    /**
     * Output already sent cannot be taken back, so clearing is refused outright.
     */
    public void clear() throws IOException {
        throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3510));
    }

    public void clearBuffer() throws IOException {
        throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3510));
    }

    public int getUsed() {
        return 0;
    }
}
