/*
 * Passes through the server's start time, uptime and last load as ints from the shared ServerStats
 * instance, without touching the database.
 */
package nxd.dao;

import admin.ServerStats;

public class ServerInfoDao extends FirstDao {

  public int getStartTime() {
    return ServerStats.getInstance().getStartTime();
  }
  
  public int getUptime() {
    return ServerStats.getInstance().getUptime();
  }
  
  public int getLastLoad() {
    return ServerStats.getInstance().getLastLoad();
  }
  
}
