package jeus.servlet.engine.io;

import java.io.IOException;
import java.io.OutputStream;

import jeus.servlet.engine.descriptor.ConnectionDescriptor;

/**
 * A generic output stream that can interact with generic outputstream.
 *
 */
public class GenericOutputStream extends WebServerOutputStream {

	public GenericOutputStream(OutputStream out, int bufferSize, int socketTimeout, ConnectionDescriptor connectionDescriptor, boolean forComp ) {
		super(out,bufferSize,socketTimeout,false,forComp);

		// Compression mime types are set only on the non-compression stream, and only when a
		// descriptor is given.
		initializeAdaptor();

		if( !forComp && connectionDescriptor != null ) {
			setCompressionMimeTypeList( connectionDescriptor );
		}
	}

	/**
	 * Generic output stream does nothing for this field.
	 */
    @Override
    public int getWebServerHeaderSize() {
		// With a size of 0, the body starts at offset 0 of the buffer.
		return 0;
	}

	/**
	 * Generic output stream does not have webServerHeader.
	 */
    @Override
    public void setWebServerHeader(boolean last, int realLength, int realOffset, byte[] buf) {
		return;
	}

	/*
	 * Closes the underlying output stream.
	 */
    @Override
    protected void webServerFinish() {
        // Close failures are ignored, so finishing never throws.
        try {
            if( out != null ) {
                out.close();
            }
        } catch( IOException ioe ) {
            // ignored
        }
	}


    @Override
    OutputStream makeGzipOutputStream() {
		// The compression stream shares the same out but is built with forComp true. That way it
		// sets no mime type list of its own.
		final GenericOutputStream stream =
				new GenericOutputStream(out,bufsize,timeout,connectionDescriptor,true);

        return makeRealGzipOutputStream(stream);
	}

}
