/*
 * Stand-in for the JEUS server's thread pool snapshot (jeus.util.pool.ThreadPoolInfo), the data that management
 * views report about a thread pool. The engine only names the type (a WebSocket management view returns it, and
 * nothing implements that view), so it carries nothing here.
 */
package jeus.util.pool;

public class ThreadPoolInfo {
}
