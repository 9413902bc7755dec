package admin;

/**
 * Shows that NxAdmin's dbclean is still at work: a dot on standard output every second, until
 * NxAdmin prints "Finished." and exits. A daemon thread, so it never holds the client open.
 */
public class GarbageCleaner extends Thread {

    private static final long INTERVAL_MS = 1000;

    /**
     * @param admin the client whose cleanup this thread shows; the dots need nothing from it
     */
    public GarbageCleaner(NxAdmin admin) {
        setName("GarbageCleaner");
        setDaemon(true);
    }

    @Override
    public void run() {
        // The interrupt flag is checked between dots. An interrupt during the sleep clears the
        // flag and throws, so the catch returns instead.
        while (!isInterrupted()) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            System.out.print(".");
            System.out.flush();
        }
    }
}
