package jeus.servlet.engine.io;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ReadListener;

import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.NonblockingReadEventProcessor;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.util.logging.JeusLogger;

/**
 * Wraps a ReadListener so that read events raised during onDataAvailable or onAllDataRead run only
 * after that callback returns. It also forwards onAllDataRead and onError to the original at most
 * once each.
 */
public class ReadListenerWrapper implements ReadListener {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine.request");

	/**
	 * Sentinel kept in taskRef while a callback runs. Only its identity matters: it means
	 * "callback in progress, defer the next task". Its run() does nothing and it is never
	 * executed.
	 */
	private final static NonblockingReadEventProcessor EMPTY_TASK = new NonblockingReadEventProcessor(null, null, null, false, null) {
		@Override
		public void run() {

		}
	};

	private final ReadListener original;
	private final AtomicReference<NonblockingReadEventProcessor> taskRef;
	private boolean onAllDataReadCalled;
	private boolean onErrorCalled;

	ReadListenerWrapper(ReadListener original) {
		taskRef = new AtomicReference<NonblockingReadEventProcessor>();
		this.original = original;
	}

	/**
	 * Only one task can be deferred per callback. A second call during the same callback finds the
	 * slot no longer holding EMPTY_TASK, so it runs at once.
	 */
	void executeEvent(NonblockingReadEventProcessor eventTask) {
		boolean b = taskRef.compareAndSet(EMPTY_TASK, eventTask);
		// 리스너 콜백 실행 중이면 task를 저장해두고 콜백 종료 후 실행한다.
		// 콜백 실행 중이 아니면 바로 실행한다.
		if (!b) {
			eventTask.executeItself();
		}
	}

	@Override
	public void onDataAvailable() throws IOException {
		// 콜백 실행 중에 들어온 task를 저장할 수 있도록 EMPTY_TASK를 세팅해줌.
		taskRef.set(EMPTY_TASK);
		if(logger.isLoggable(JeusMessage_WebContainer2._3074_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3074_LEVEL,
					JeusMessage_WebContainer2._3074, original.getClass(), original.hashCode());
		}
		try {
			original.onDataAvailable();
		} finally {
			// 콜백 실행 중에 저장된 task가 있으면 여기서 실행하고, 이후 들어오는 task는 바로 실행되도록 null로 되돌림.
			NonblockingReadEventProcessor task = taskRef.getAndSet(null);
			if (task != EMPTY_TASK) {
				task.executeItself();
			}
		}
	}

	@Override
	public void onAllDataRead() throws IOException {
		// onAllDataRead가 여러 번 호출되어도 원래 리스너에는 한 번만 전달한다.
		if(onAllDataReadCalled) {
			return;
		}
		if(logger.isLoggable(JeusMessage_WebContainer2._3075_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3075_LEVEL,
					JeusMessage_WebContainer2._3075, original.getClass(), original.hashCode());
		}
		// The flag is set before calling the original, so a reentrant onAllDataRead from inside
		// the callback returns early.
		onAllDataReadCalled = true;
		taskRef.set(EMPTY_TASK);
		try {
			original.onAllDataRead();
		} finally {
			NonblockingReadEventProcessor task = taskRef.getAndSet(null);
			if (task != EMPTY_TASK) {
				task.executeItself();
			}
		}
	}

	@Override
	public void onError(Throwable t) {
		// onError가 여러 번 호출되어도 원래 리스너에는 한 번만 전달한다.
		if(onErrorCalled) {
			return;
		}

		if(logger.isLoggable(JeusMessage_WebContainer2._3076_LEVEL)) {
			logger.log(JeusMessage_WebContainer2._3076_LEVEL,
					JeusMessage_WebContainer2._3076, original.getClass(), original.hashCode());
		}
		onErrorCalled = true;
		// Unlike the other callbacks, onError does not install EMPTY_TASK, so events arriving
		// during onError run immediately.
		original.onError(t);
	}

	public String getOriginalClassName() {
		return original.getClass().toString();
	}
}
