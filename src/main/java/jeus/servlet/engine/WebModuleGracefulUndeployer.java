package jeus.servlet.engine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.deploy.deployer.GracefulUndeployer;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.server.Server;
import jeus.servlet.ServletLoggers;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.ContextAccessSynchronizer;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.Work;
import jeus.util.server.constants.SystemAppID;

/**
 * This class is the internal implementation of the {@link GracefulUndeployer}.
 * A thread running this class wakes up whenever all sessions are destroyed or each request processing finished
 * and invokes the {@link DeploymentAdministrator#undeploy} after all sessions are destroyed or each request processing finished if any.
 * Additionally, this thread waits for sessions to be destroyed or each request processing to be finished if these conditions are not met.
 * This wait is lapsed by the value of oldApplicationUndeploymentTimeout. If the wakeup occurs because any new session is created or each request comes, this thread goes into the wait state again.
 */
public class WebModuleGracefulUndeployer implements GracefulUndeployer, Work {
	private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.deployment");
	private Context undeployCandidate;
	private final int oldApplicationUndeploymentTimeout;
	private final Lock checkLock = new ReentrantLock();
	private final Condition noContextAccessCondition = checkLock.newCondition();
	private final Condition allHttpSessionsDestroyedCondition = checkLock.newCondition();
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private final boolean isWebadminContext;
	private CountDownLatch readyToGoLatch = new CountDownLatch(1);

	/**
	 * Instantiates a new Web module graceful undeployer.
	 *
	 * @param undeployCandidate                       the undeployCandidate that is undeployable and context previously in use
	 * @param oldApplicationUndeploymentTimeout the time in seconds to wait until active sessions are destroyed
	 */
	public WebModuleGracefulUndeployer(Context undeployCandidate, int oldApplicationUndeploymentTimeout) {
		this.undeployCandidate = undeployCandidate;
		this.oldApplicationUndeploymentTimeout = oldApplicationUndeploymentTimeout;
		this.isWebadminContext = undeployCandidate.getContextName().equals(SystemAppID.WEBADMIN.id);
	}

	public String getName() {
		return "GracefulUndeployer-" + undeployCandidate;
	}

	public void release() {
		cancelled.set(true);
		signalNoMoreAccess();
		signalAllServerSideSessionsAreDestroyed();
	}

	public void run() {
		try {
			// Blocks until notifyReady is called. An interrupt is swallowed, so the task then
			// starts without that signal.
			readyToGoLatch.await();
		} catch (InterruptedException ignore) {
		}

		if (isWebadminContext) {
			// Logging is switched off for this thread while the webadmin context is undeployed.
			// The finally block restores it even if the task throws.
			JeusLogger.setLogOffInThread();
		}
		try {
			executeWebModuleGracefullyUndeployTask();
		} finally {
			if (isWebadminContext) {
				JeusLogger.unsetLogOffInThread();
			}
		}
	}

	/**
	 * Lets the thread waiting in {@link #run()} proceed.
	 */
	public void notifyReady() {
		readyToGoLatch.countDown();
	}

	private void executeWebModuleGracefullyUndeployTask() {
		boolean checkContextStatus = true;
		int remainedTime = oldApplicationUndeploymentTimeout;
		long startTime = System.currentTimeMillis();
		if (logger.isLoggable(JeusMessage_WebContainer0._1400_LEVEL)) {
			logger.log(JeusMessage_WebContainer0._1400_LEVEL, JeusMessage_WebContainer0._1400, undeployCandidate, oldApplicationUndeploymentTimeout);
		}

		ContextAccessSynchronizer contextAccessSynchronizer = undeployCandidate.getContextAccessSynchronizer();
		// Both registrations happen before the first check, so request-end and session-destroy
		// events reach this instance through signalNoMoreAccess and
		// signalAllServerSideSessionsAreDestroyed.
		contextAccessSynchronizer.setGracefulUndeployer(this);

		WebModuleGracefulRedeploymentHttpSessionListener gracefulRedeployHttpSessionEventListener = undeployCandidate.getListenerManager().getGracefulRedeployHttpSessionEventListener();
		gracefulRedeployHttpSessionEventListener.setGracefulUndeployer(this);

		WebModuleDeployer webModuleDeployer = undeployCandidate.getWebModuleDeployer();
		// Out-parameter of isOldUndeployable. True means the wait is for sessions; false means it
		// is for requests using the context.
		boolean[] needToWaitOnSessionCondition = new boolean[1];

		while (checkContextStatus) {
			// Checking and waiting both happen under checkLock, and the signal methods take the
			// same lock, so a signal cannot fall between the check and the await. A signal sent
			// while nothing waits is dropped, which is harmless because every pass checks again.
			// An InterruptedException just leads to another pass.
			checkLock.lock();
			try {
				if (webModuleDeployer.isOldUndeployable(needToWaitOnSessionCondition)) {
					checkContextStatus = false;
				} else {
					if (needToWaitOnSessionCondition[0]) {
						// Cleared so the next pass does not reuse the previous answer.
						needToWaitOnSessionCondition[0] = false;

						if (logger.isLoggable(JeusMessage_WebContainer0._1401_LEVEL)) {
							if (oldApplicationUndeploymentTimeout == 0) {
								logger.log(JeusMessage_WebContainer0._1401_LEVEL, JeusMessage_WebContainer0._1401, undeployCandidate, 0);
							} else {
								logger.log(JeusMessage_WebContainer0._1401_LEVEL, JeusMessage_WebContainer0._1401, undeployCandidate, remainedTime);
							}
						}
						// A timeout of 0 waits with no limit; only a signal or release() ends it.
						if (oldApplicationUndeploymentTimeout == 0) {
							allHttpSessionsDestroyedCondition.await();
						} else {
							// A false return means the remaining seconds ran out, and undeployment
							// then goes ahead anyway.
							if (!allHttpSessionsDestroyedCondition.await(remainedTime, TimeUnit.SECONDS)) {
								if (logger.isLoggable(JeusMessage_WebContainer0._1406_LEVEL)) {
									logger.log(JeusMessage_WebContainer0._1406_LEVEL, JeusMessage_WebContainer0._1406, undeployCandidate, gracefulRedeployHttpSessionEventListener.getCurrentSessionCount());
								}
								remainedTime = 0;
								checkContextStatus = false;
							}
						}
					} else {
						if (oldApplicationUndeploymentTimeout == 0) {
							noContextAccessCondition.await();
						} else {
							if (!noContextAccessCondition.await(remainedTime, TimeUnit.SECONDS)) {
								if (logger.isLoggable(JeusMessage_WebContainer0._1407_LEVEL)) {
									logger.log(JeusMessage_WebContainer0._1407_LEVEL, JeusMessage_WebContainer0._1407, undeployCandidate, gracefulRedeployHttpSessionEventListener.getCurrentSessionCount());
								}
								remainedTime = 0;
								checkContextStatus = false;
							}
						}
					}

					if (remainedTime > 0) {
						// Remaining time is measured from the start, so repeated wakeups never
						// restart the full timeout. With a timeout of 60 and 45.8 s elapsed, it
						// becomes 60 - 45 = 15. With a timeout of 0 this is skipped, since
						// remainedTime stays 0.
						long elapsedTime = System.currentTimeMillis() - startTime;
						remainedTime = oldApplicationUndeploymentTimeout - (int) (elapsedTime / 1000);
						if (remainedTime <= 0) {
							checkContextStatus = false;
						}
					}
				}
			} catch (InterruptedException ignore) {
			} finally {
				checkLock.unlock();
			}

			// Checked on each pass after the lock is released. release() sets the flag and then
			// signals both conditions, so the waiting thread wakes and returns without
			// undeploying.
			if (cancelled.get()) {
				if (Server.getInstance().isRunning()) {
					if (logger.isLoggable(JeusMessage_WebContainer0._1403_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1403_LEVEL, JeusMessage_WebContainer0._1403, undeployCandidate);
					}
				} else {
					if (logger.isLoggable(JeusMessage_WebContainer0._1404_LEVEL)) {
						logger.log(JeusMessage_WebContainer0._1404_LEVEL, JeusMessage_WebContainer0._1404, undeployCandidate);
					}
				}
				return;
			}
		}

		// Decides only which message is logged; the old module is undeployed either way.
		if (oldApplicationUndeploymentTimeout > 0 && remainedTime <= 0) {
			if (logger.isLoggable(JeusMessage_WebContainer0._1405_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1405_LEVEL, JeusMessage_WebContainer0._1405, undeployCandidate);
			}
		} else {
			if (logger.isLoggable(JeusMessage_WebContainer0._1402_LEVEL)) {
				logger.log(JeusMessage_WebContainer0._1402_LEVEL, JeusMessage_WebContainer0._1402, undeployCandidate);
			}
		}
		executeUndeployment();
		// getName and getOldDeployer dereference this field, so they fail once it is cleared.
		this.undeployCandidate = null;
	}

	private void executeUndeployment() {
		try {
			ApplicationDeploymentDescription deploymentDescription = undeployCandidate.getWebModuleDeployer().getApplicationDeploymentDescription();
			// Directs the administrator to the old application rather than the newly deployed one.
			deploymentDescription.setFindingOldApplication(true);
			deploymentDescription.setFindingNewApplication(false);
			DeploymentAdministrator.getInstance().undeploy(deploymentDescription, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is called when this thread is notified that all sessions are destroyed.
	 */
	@Override
	public void signalAllServerSideSessionsAreDestroyed() {
		checkLock.lock();
		try {
			allHttpSessionsDestroyedCondition.signal();
		} finally {
			checkLock.unlock();
		}
	}

	/**
	 * This method is called when this thread is notified that no requests using context will come anymore.
	 */
	@Override
	public void signalNoMoreAccess() {
		checkLock.lock();
		try {
			noContextAccessCondition.signal();
		} finally {
			checkLock.unlock();
		}
	}

	@Override
	public AbstractDeployer getOldDeployer() {
		return undeployCandidate.getWebModuleDeployer();
	}
}
