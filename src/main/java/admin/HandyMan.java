package admin;

import java.io.File;

import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Housekeeping thread. It watches AppPaths.stopFile: when the file appears the server is asked to
 * stop, so the file is deleted (Main also deletes one left from before) and the JVM exits, which
 * runs the ShutdownHook.
 */
public class HandyMan extends Thread {

    private static final long CHECK_INTERVAL_MS = 2000;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** main: the server that starts it; nothing of it is needed here. */
    public HandyMan(Main main) {
        setName("HandyMan");
        setDaemon(true);
    }

    @Override
    public void run() {
        File stopFile = new File(AppPaths.stopFile);
        // The file is checked every two seconds, so a stop can take up to that long to start.
        while (true) {
            StringUtils.sleep(CHECK_INTERVAL_MS);
            if (stopFile.exists()) {
                logger.info("HandyMan.run, Stop file found. We stop the server.");
                // The file is deleted before the exit, so the next start does not stop at once on
                // the same file.
                stopFile.delete();
                System.exit(0);
            }
        }
    }
}
