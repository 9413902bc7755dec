package nxd.data;

/**
 * One row of dynamic_domain: a dynamic DNS name, its address and when it last changed.
 */
public class DynamicDomainData {

    public int id = 0;
    public String domain = "";
    public String ip = "";
    public String mtime = "";
}
