/*
 * Lets a caller wait, with an optional time limit, until a given number of threads report
 * suspension. waitSuspended adds that number to a counter guarded by this monitor, and each
 * notifySuspended call lowers it by one and wakes the waiter.
 */
package jeus.servlet.engine;

import java.util.Vector;

final class WebtoBSuspendMonitor {
    private int threadCount = 0;

    /**
     * Returns the count still outstanding, 0 on success. A closeTimeout of 0 or less means no
     * limit. Interrupts are ignored, and each timed wait uses the remaining time: with 3000 ms, a
     * wake-up after 1200 ms leaves 1800 ms.
     */
    int waitSuspended(Vector threads, long closeTimeout) {
        long cur, start;
        boolean litmitTime = closeTimeout > 0;

        start = System.currentTimeMillis();
        synchronized (this) {
            threadCount += threads.size();
            while(threadCount>0) {
                try {
                    if(litmitTime) {
                        wait(closeTimeout);
                    } else {
                        wait();
                    }
                } catch (InterruptedException ignored) { }
                if(!litmitTime) continue;
                cur = System.currentTimeMillis();
                closeTimeout -= (cur-start);
                // measure the next wait from now on
                start = cur;
                if(closeTimeout<=0) {
                    break;
                }
            }
        }

        return threadCount;
    }

    synchronized void notifySuspended() {
        threadCount--;
        this.notify();
    }

}
