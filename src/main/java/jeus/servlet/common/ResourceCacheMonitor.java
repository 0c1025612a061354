/*
 * Every 300 seconds, as set by the container monitor, asks each context in the snapshot that has a
 * resource cache to check its idle resources; contexts without a cache are skipped.
 */
package jeus.servlet.common;

import java.util.Collection;

import jeus.servlet.engine.Context;
import jeus.servlet.loader.ResourceCache;

// Handles unused or idle resources
class ResourceCacheMonitor extends Monitor {

    ResourceCacheMonitor() {
        super(ResourceCacheMonitor.class.getSimpleName(), true);
    }

    @Override
    protected void doJob(Collection<Context> contextListSnapshot) {
        for (Context context : contextListSnapshot) {
            ResourceCache rc = context.getResourceCache();
            if (rc != null) {
                rc.checkIdleResources();
            }
        }
    }
}
