/*
 * Remembers the time each domain was added and reports it as redirected for up to 60 units of
 * DateUtil.now() afterwards. All access goes through synchronized methods, usually on the shared
 * instance from getInstance. When the map reaches 2000 entries it is emptied rather than pruned.
 */
package nxd.dao;

import java.util.HashMap;
import java.util.Map;

import dbutil.lib.DateUtil;

public class LoginRediDic {
    private static LoginRediDic instance = null;
    private Map<String, Integer> cache = null;
    private final int maxSize = 2000;
    private final int expireSeconds = 60;

    public LoginRediDic() {
        cache = new HashMap<String, Integer>();
    }

    /**
     * Lazy creation, synchronized so two threads calling it at the same time get the same instance.
     */
    public static synchronized LoginRediDic getInstance() {
        if (null == instance) {
            instance = new LoginRediDic();
        }
        return instance;
    }

    public synchronized boolean isRedirected(final String domain) {
        // A full cache is cleared and the lookup answers false, even for a domain that was stored.
        if (cache.size() >= maxSize) {
            cache.clear();
            return false;
        }

        Integer ts = cache.get(domain);
        // Inclusive window: a domain added at 1000 gives 60 <= 60 and true at 1060, and false at
        // 1061.
        if (null != ts && (DateUtil.now() - ts) <= expireSeconds) {
            return true;
        }
        return false;
    }

    public synchronized void addDomain(final String domain) {
        if (cache.size() >= maxSize) {
            cache.clear();
        }

        System.out.println("LoginRediDic.addDomain, " + domain);
        System.out.println(cache.size());

        cache.put(domain, DateUtil.now());
    }

}
