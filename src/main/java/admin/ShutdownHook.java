package admin;

import java.util.ArrayList;

import nxd.handler.RequestHandler;

import org.slf4j.LoggerFactory;

/**
 * Runs when the JVM exits (a stop file, "/A shutdown", a signal): logs the stop and tells the
 * request handlers to retire. Main makes it before AppPaths.init() and log4j are set up, so the
 * constructor only keeps Main; the logger is taken when it runs.
 */
public class ShutdownHook extends Thread {

    private final Main main;

    public ShutdownHook(Main main) {
        setName("ShutdownHook");
        this.main = main;
    }

    @Override
    public void run() {
        LoggerFactory.getLogger(getClass()).info("ShutdownHook.run, Stopping the server.");
        // workers may still be null when the JVM exits before Main has started the handlers.
        if (main.workers != null) {
            // The loop goes over a copy of the list, not main.workers itself.
            for (RequestHandler worker : new ArrayList<>(main.workers)) {
                worker.requestStop();
            }
        }
    }
}
