/*
 * Event callbacks for non-blocking input: data available, all data read, or error; only onError
 * declares no IOException.
 */
package jeus.servlet.std31;

import java.io.IOException;
import java.util.EventListener;

public interface ReadListener extends EventListener {
	public void onDataAvailable() throws IOException;
	public void onAllDataRead() throws IOException;
	public void onError(Throwable t);
}
