/* Stand-in for the JEUS server's Java Batch integration (jeus.server.jbatch.JeusBatchHelper). The batch runtime is a
 * host subsystem that is not rebuilt here: an application's batch job files are found, but no batch executor is
 * created for them. */
package jeus.server.jbatch;

import java.util.Enumeration;
import java.util.concurrent.ExecutorService;

import jeus.deploy.archivist.AbstractArchive;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.DedicatedPoolType;

public final class JeusBatchHelper {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deployer");

    private static final String[] BATCH_JOBS_DIRS = {"WEB-INF/classes/META-INF/batch-jobs/", "META-INF/batch-jobs/"};

    /**
     * Whether the module holds Java Batch job XML files (META-INF/batch-jobs/*.xml).
     */
    public static boolean containsJBatchXML(AbstractArchive archive) {
        if (archive == null) {
            return false;
        }
        Enumeration<String> entries = archive.entries();
        while (entries.hasMoreElements()) {
            String entry = entries.nextElement();
            for (String dir : BATCH_JOBS_DIRS) {
                if (entry.startsWith(dir) && entry.endsWith(".xml")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No batch runtime in this host: logs that the module's batch jobs will not run and returns null.
     */
    public static ExecutorService createBatchExecutorService(DedicatedPoolType threadPoolType, String moduleName,
                                                             Object deployer) {
        logger.warning("Java Batch is not available in this server: the batch jobs of " + moduleName + " will not run");
        return null;
    }
}
