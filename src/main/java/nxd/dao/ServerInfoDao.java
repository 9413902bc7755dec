package nxd.dao;

import admin.LeaseMonitor;

public class ServerInfoDao extends FirstDao {

  public int getStartTime() {
    return LeaseMonitor.getInstance().getStartTime();
  }
  
  public int getUptime() {
    return LeaseMonitor.getInstance().getUptime();
  }
  
  public int getLastLoad() {
    return LeaseMonitor.getInstance().getLastLoad();
  }
  
}
