/*
 * WebtoB endpoint reached by host and port that also carries a thread-safe connection counter. The
 * nested counter lets callers raise, lower, or cap the count with compare-and-set loops instead of
 * locks.
 */
package jeus.servlet.webtob;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudWebtoB extends WebtoB {
    private ConnectionCount connectionCount;

    public CloudWebtoB(String host, int port) {
        stringAddress = host + ":" + port;
        socketAddress = new InetSocketAddress(host, port);
        connectionCount = new ConnectionCount();
    }

    public ConnectionCount getConnectionCount() {
        return connectionCount;
    }

    public static class ConnectionCount {
        private AtomicInteger count;

        public ConnectionCount() {
            count = new AtomicInteger(0);
        }

        public int get() {
            return count.get();
        }

        public int down() {
            return count.decrementAndGet();
        }

        public int up() {
            return count.incrementAndGet();
        }

        /**
         * Increments only while the current count is below limit, retrying when another thread
         * changes it first. With limit 3, a count of 2 becomes 3 and returns true, but a count of
         * 3 returns false unchanged.
         */
        public boolean upIfLowerThan(int limit) {
            int cur = count.get();
            while (cur < limit) {
                if (count.compareAndSet(cur, cur + 1)) {
                    return true;
                } else {
                    cur = count.get();
                }
            }
            return false;
        }

        /**
         * Never changes the count; returns true once a value below limit is read and confirmed by
         * the compare-and-set, otherwise false.
         */
        public boolean lowerThan(int limit) {
            int cur = count.get();
            while (cur < limit) {
                if (count.compareAndSet(cur, cur)) {
                    return true;
                } else {
                    cur = count.get();
                }
            }
            return false;
        }

        /**
         * Lowers the count to value only if it is currently larger. A count of 5 with value 2
         * becomes 2 and returns true; a count of 1 stays 1 and returns false.
         */
        public boolean setCountIfGreaterThan(int value) {
            int cur = count.get();
            while (cur > value) {
                if (count.compareAndSet(cur, value)) {
                    return true;
                } else {
                    cur = count.get();
                }
            }
            return false;
        }
    }
}
