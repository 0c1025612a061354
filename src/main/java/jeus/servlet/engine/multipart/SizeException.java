package jeus.servlet.engine.multipart;

import java.io.IOException;

/**
 * An IOException subtype, so size-limit failures can be caught apart from other I/O errors.
 */
public class SizeException extends IOException
{
    /**
     * Constructs a SizeException with the specified detail message.
     * The error message string <code>s</code> can later be
     * retrieved by the <code>{@link java.lang.Throwable#getMessage}</code>
     * method of class <code>java.lang.Throwable</code>.
     *
     * @param s   the detail message.
     */
	public SizeException(String s) 
	{
		super(s);
	}

}
