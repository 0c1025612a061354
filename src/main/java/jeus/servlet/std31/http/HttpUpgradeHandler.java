/*
 * Lifecycle of an upgrade handler: init receives a WebConnection, and destroy takes no arguments.
 */
package jeus.servlet.std31.http;

public interface HttpUpgradeHandler {
	public void init(WebConnection wc);
	public void destroy();
}
