/*
 * Contract for a unit of connection work that can be run directly, called, queued on a pipeline or
 * cancelled with an error, and that is tied to its connector.
 */
package jeus.servlet.connector;

import java.io.IOException;
import java.util.concurrent.Callable;

import jeus.servlet.connector.pipeline.Pipeline;

public interface Task extends Runnable, Callable {
	public void doTask() throws IOException;
	public void cancelTask(Throwable t, String message);
	void setConnector(WebConnector connector);
	WebConnector getConnector();
	void execute();
	void setPipeline(Pipeline pipeline);
	Pipeline getPipeline();
}
