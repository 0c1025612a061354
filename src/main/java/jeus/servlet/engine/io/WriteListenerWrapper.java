/*
 * Wraps an application WriteListener to log its calls, deliver onError at most once, and defer
 * write events raised during onWritePossible. taskRef holds EMPTY_TASK only while
 * original.onWritePossible runs. Inside that window executeEvent stores the task, and the finally
 * block runs it after the callback returns; outside the window tasks run at once.
 */
package jeus.servlet.engine.io;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.WriteListener;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.NonblockingWriteEventProcessor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

public class WriteListenerWrapper implements WriteListener {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.response");

    /**
     * A do-nothing task that marks the window in which events are deferred.
     */
    private static final NonblockingWriteEventProcessor EMPTY_TASK = new NonblockingWriteEventProcessor(null, null, null, null, false, null) {
        @Override
        public void run() {
        }
    };

    private final WriteListener original;
    private final AtomicReference<NonblockingWriteEventProcessor> taskRef = new AtomicReference<NonblockingWriteEventProcessor>();

    /**
     * A plain field, so the once-only guard assumes onError is not called from several threads at
     * the same time.
     */
    private boolean onErrorCalled;
    WriteListenerWrapper(WriteListener original) {
        this.original = original;
    }

    void executeEvent(NonblockingWriteEventProcessor eventTask) {
        // Only one task can be held. A second event in the same window fails the compare-and-set
        // and runs immediately.
        boolean replaced = taskRef.compareAndSet(EMPTY_TASK, eventTask);

        if(!replaced) {
            eventTask.executeItself();
        }
    }

    @Override
    public void onWritePossible() throws IOException {

        taskRef.set(EMPTY_TASK);
        if(logger.isLoggable(JeusMessage_WebContainer2._3077_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3077_LEVEL,
                    JeusMessage_WebContainer2._3077, original.getClass(), original.hashCode());
        }
        try {
            original.onWritePossible();
        } finally {
            // getAndSet(null) closes the window even if the callback threw, so any stored task
            // still runs and later events run directly.
            NonblockingWriteEventProcessor eventTask = taskRef.getAndSet(null);
            if(eventTask != EMPTY_TASK && eventTask != null) {
                eventTask.executeItself();
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        if(onErrorCalled) {
            return ;
        }
        if(logger.isLoggable(JeusMessage_WebContainer2._3078_LEVEL)) {
            logger.log(JeusMessage_WebContainer2._3078_LEVEL,
                    JeusMessage_WebContainer2._3078, original.getClass(), original.hashCode());
        }
        onErrorCalled = true;
        original.onError(t);
    }

    @Override
    public String toString() {
        return original.toString();
    }

    public String getOriginalClassName() {
        return original.getClass().toString();
    }

}
