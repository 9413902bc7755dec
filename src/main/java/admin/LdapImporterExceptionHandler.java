package admin;

import nxd.ldapsync.LdapUpdater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set on the LDAP importer thread: an importer that dies of an exception is logged and a new one
 * is started with this same handler.
 */
public class LdapImporterExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** main: the server that starts it; nothing of it is needed here. */
    public LdapImporterExceptionHandler(Main main) {
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("LdapImporterExceptionHandler, {} died, we start a new one.", t.getName(), e);
        LdapUpdater importer = new LdapUpdater();
        // The replacement gets this same handler, so each later death of an importer starts
        // another one.
        importer.setUncaughtExceptionHandler(this);
        importer.start();
    }
}
