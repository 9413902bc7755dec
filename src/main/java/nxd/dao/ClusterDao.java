/*
 * Cluster settings are kept as key/value entries in the cluster config file, while node status
 * rows come from the cluster_monitor table. Per isMaster and isSlave, a cluster_mode of 1 means
 * master and 2 means slave, and any other value is neither. selectCount and selectList delegate to
 * the node-specific methods.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import admin.AppPaths;
import nxd.data.ClusterData;
import nxd.data.NodeData;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class ClusterDao extends FirstDao {

	public ClusterData selectOne() {
		final ClusterData data = new ClusterData();
		final Map<String, String> map = FileUtil
				.readConfig(AppPaths.clusterConfigFile);
		data.clusterMode = StringUtils.toInt(map.get("cluster_mode"));
		data.masterIp = StringUtils.toStr(map.get("master_ip"));
		data.slaveIp = StringUtils.toStr(map.get("slave_ip"));
		return data;
	}

	public boolean update(final ClusterData data) {
		data.sanitize();
		// Each key is written by a separate writeConfig call, in the order mode, master IP, slave
		// IP. The method returns true without checking those calls.
		FileUtil.writeConfig(AppPaths.clusterConfigFile,
				"cluster_mode", data.clusterMode + "");
		FileUtil.writeConfig(AppPaths.clusterConfigFile, "master_ip",
				data.masterIp);
		FileUtil.writeConfig(AppPaths.clusterConfigFile, "slave_ip",
				data.slaveIp);
		return true;
	}

	/**
	 * Reads the config file on every call, so it reflects changes made by update immediately.
	 */
	public boolean isSlave() {
		final String clusterMode = FileUtil.readConfigValue(AppPaths.clusterConfigFile,
				"cluster_mode");
		if (StringUtils.toInt(clusterMode) == 2)
			return true;
		return false;
	}

	public boolean isMaster() {
		final String clusterMode = FileUtil.readConfigValue(AppPaths.clusterConfigFile,
				"cluster_mode");
		if (StringUtils.toInt(clusterMode) == 1)
			return true;
		return false;
	}

	public boolean delete(final int id) {
		final String sql = "delete from cluster_monitor where id = ?";
		// Deleting a node does not call reclassifyService.b, unlike the other DAOs.
		if (!DaoUtil.getDbConfig().updateThenClose(sql, new Object[] { id })) {
			logger.error("DB error!");
			return false;
		}
		return true;
	}

	public int selectNodeCount() {
		// The connection is closed explicitly after the query rather than through
		// try-with-resources.
		final Database db = DaoUtil.getDbConfig();
		final int count = db.queryInt("select count(*) from cluster_monitor");
		db.close();
		return count;
	}

	public int selectCount() {
		return selectNodeCount();
	}

	public List<NodeData> selectNodeList() {
		final List<NodeData> list = new ArrayList<>();
		final Database db = DaoUtil.getDbConfig();
		// Row set and connection are closed only after the loop finishes normally.
		final RowSet rs = db
				.openRowSet("select * from cluster_monitor order by node_ip");
		while (rs.next()) {
			final NodeData data = new NodeData();
			data.id = rs.getInt("id");
			data.nodeIp = rs.getString("node_ip");
			data.atime = rs.getString("atime");
			data.reqCnt = rs.getInt("req_cnt");
			data.blockCnt = rs.getInt("block_cnt");
			data.userCnt = rs.getInt("user_cnt");
			data.cltIpCnt = rs.getInt("clt_ip_cnt");
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}

	public List<NodeData> selectList() {
		return selectNodeList();
	}

}
