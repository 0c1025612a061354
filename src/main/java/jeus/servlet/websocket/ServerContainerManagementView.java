package jeus.servlet.websocket;

import java.util.Collection;

import javax.websocket.server.ServerEndpointConfig;

import jeus.util.pool.ThreadPoolInfo;

/**
 * Read-only management view of a WebSocket server container, giving its endpoint configurations
 * and a snapshot of its async-send worker thread pool.
 */
public interface ServerContainerManagementView {
    Collection<ServerEndpointConfig> getServerEndpointConfigs();

    ThreadPoolInfo getSnapshotOfAsyncSendWorkerThreads(boolean isAll);
}
