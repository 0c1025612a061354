/*
 * Event callbacks for non-blocking output: writing is possible, or an error occurred.
 */
package jeus.servlet.std31;

import java.io.IOException;
import java.util.EventListener;

public interface WriteListener extends EventListener {
	public void onWritePossible() throws IOException;
	public void onError(Throwable t);
}
