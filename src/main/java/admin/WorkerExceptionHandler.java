package admin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set on every RequestHandler: a handler that dies of an exception is logged and the handlers are
 * restarted.
 */
public class WorkerExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Main main;

    public WorkerExceptionHandler(Main main) {
        this.main = main;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("WorkerExceptionHandler, {} died, we restart request handlers.", t.getName(), e);
        // All handlers are restarted, not only the dead one. This runs on the thread that died.
        main.restartWorkers();
    }
}
