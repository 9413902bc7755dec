package nxd.util;

import java.util.Comparator;

import org.apache.commons.lang3.math.NumberUtils;

/** Orders dotted IPv4 addresses numerically, octet by octet; a shorter address sorts first. */
public class IpComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        String[] a1 = a.split("\\.");
        String[] b1 = b.split("\\.");
        for (int i = 0; i < Math.min(a1.length, b1.length); i++) {
            int c = Integer.compare(NumberUtils.toInt(a1[i], -1), NumberUtils.toInt(b1[i], -1));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a1.length, b1.length);
    }
}
