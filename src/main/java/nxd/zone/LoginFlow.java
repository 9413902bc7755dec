package nxd.zone;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts what became of the queries of clients that are not logged in: redirected to the login
 * page, or left unanswered because only A and AAAA queries can be redirected.
 */
public class LoginFlow {

    private static final LoginFlow instance = new LoginFlow();

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * AtomicLong keeps the counts exact when the methods are called from several threads.
     */
    private final AtomicLong redirects = new AtomicLong();
    private final AtomicLong blocked = new AtomicLong();

    private LoginFlow() {
    }

    public static LoginFlow getInstance() {
        return instance;
    }

    public void startLoginRedirect() {
        // The count goes up even when debug logging is off, because the argument is worked out
        // before the call.
        logger.debug("LoginFlow.startLoginRedirect, {} login redirects.", redirects.incrementAndGet());
    }

    public void blockLogin() {
        logger.debug("LoginFlow.blockLogin, {} queries left unanswered before login.", blocked.incrementAndGet());
    }
}
