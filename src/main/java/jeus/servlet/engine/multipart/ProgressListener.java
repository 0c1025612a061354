package jeus.servlet.engine.multipart;

import jeus.annotation.Published;

/**
 * This interface allows an application to track the progress
 * of parsing a multipart request.
 */
@Published
public interface ProgressListener 
{
	/**
	 * Indicates to the application the current state of the per-request
	 * upload progress.
	 */
	public void update(long aBytesRead, long aTotalBytes, int anItemNumber);

}
