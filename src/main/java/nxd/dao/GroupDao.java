/*
 * Reads and changes user groups stored in the grp table, user membership in user_grp and
 * child-to-parent group links in grp_grp. Each method opens its own handle from
 * DaoUtil.getDbConfig and closes it before returning. Listing and counting share one OR-joined
 * where clause built from the inherited searchOption. Writes record the touched tables in
 * tableChanges. Member and parent-link changes are refused for LDAP-imported groups (ldap_id > 0).
 * mapGroup fills each group with its child groups and, unless lite, its members and candidate
 * users, running extra queries per group.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nxd.data.GroupData;
import nxd.data.GroupUserRelationData;
import nxd.data.UserData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

/**
 * 그룹 데이터 액세스 객체입니다.
 */
public class GroupDao extends FirstDao {

	/**
	 * Filled on the first mapGroup call and reused for the rest of this object's life, so policies
	 * added later are not seen by this instance.
	 */
	private Map<Integer, String> policyNames= null;
	
	private String whereClause() {
		// Search terms are joined with OR; with no terms the result is an empty string, so callers
		// can append it without checking.
		String where = searchOption.toSql(SearchOption.OR);
		if (StringUtils.isEmpty(where))
			return "";
		return " where " + where;
	}
	
	/**
	 * 키워드로 검색합니다.
	 * 그룹명, 설명입니다.
	 */
	public void addKw(String kw) {
		// Only the first keyword counts: once any term is set, later calls are ignored. The same
		// keyword is matched with LIKE against both name and description, so a group matches if
		// either field does.
		if (searchOption.size() > 0)
			return;

		searchOption.addKw("name", kw, SearchOption.LIKE);
		searchOption.addKw("description", kw, SearchOption.LIKE);
	}

	public int selectCount() {
		// Uses the same where clause as selectList, so the count matches the filtered listing.
		String sql = "select count(*) from grp" + whereClause();
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt(sql);
		db.close();
		return count;
	}

	private boolean isLdapGroup(int id) {
		// An id with no row also counts as not LDAP, because the count is then 0.
		String sql = "select count(*) from grp where id = ? and ldap_id > 0";
		Database db = DaoUtil.getDbConfig();
		
		int cnt = db.queryInt(sql, new Object[] {id});
		db.close();
		return cnt > 0;
	} 
	
	private List<GroupData> selectChildGroups(int gid) {
		List<GroupData> list = new ArrayList<GroupData>();
		// A child is any group whose grp_grp row names gid as its parent; only id and name are
		// filled, sorted case-insensitively.
		String sql = "select a.id id, a.name name from grp a, grp_grp b"
				+ " where a.id = b.child_id and parent_id = ? order by lower(a.name)";
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.openRowSet(sql, new Object[] {gid});
		while(rs.next()) {
			GroupData data = new GroupData();
			data.id = rs.getInt("id");
			data.name = rs.getString("name");
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}
	/**
	 * 이 그룹에 속하지 않은 사용자들과 그들의 소속 그룹명을 반환합니다.
	 */
	private List<GroupUserRelationData> selectNonMemberUsers(int gid) {
		Database db = DaoUtil.getDbConfig();
		List<GroupUserRelationData> list = new ArrayList<GroupUserRelationData>();
		// The inner union yields non-LDAP users with no group (grp is '') plus one row per
		// membership of a non-LDAP user in a non-LDAP group. The outer filter drops users already
		// in gid, so a user in two other groups appears twice, once per group name.
		String sql = "select * from (";
		sql += "select id, name, '' grp from user where ldap_id = 0 and id not in (select user_id from user_grp)";
		sql += " union";
		sql += " select a.id id, a.name name, b.name grp";
		sql += " from user a, grp b, user_grp c";
		sql += " where a.id = c.user_id and b.id = c.grp_id";
		sql += " and a.ldap_id = 0 and b.ldap_id = 0)";
		
		sql += " where id not in (select user_id from user_grp where grp_id = ?)"
			+ " order by lower(name)";
		
		RowSet rs = db.openRowSet(sql, new Object[] { gid });
		while (rs.next()) {
			GroupUserRelationData data = new GroupUserRelationData();
			data.userId = rs.getInt("id");
			// groupId is the target group, not the group named in the grp column.
			data.groupId = gid;
			data.userName = rs.getString("name");
			data.groupName = rs.getString("grp");
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}
	
	/**
	 * 그룹에 속한 사용자를 반환합니다.
	 */
	private List<UserData> selectGroupUsers(int gid) {
		Database db = DaoUtil.getDbConfig();
		List<UserData> list = new ArrayList<UserData>();
		String sql = "select * from user where id in(select"
			+ " user_id from user_grp where grp_id = ?) order by lower(name)";
		RowSet rs = db.openRowSet(sql, new Object[] {gid});
		while (rs.next()) {
			UserData data = new UserData();
			data.id = rs.getInt("id");
			data.name = rs.getString("name");
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}
	
	/**
	 * Same query as selectGroupUsers, but returns ids as strings so setMembers can compare them
	 * with the comma-separated list.
	 */
	private String[] selectGroupUserIds(int gid) {
		Database db = DaoUtil.getDbConfig();
		List<String> list = new ArrayList<String>();
		String sql = "select * from user where id in(select"
			+ " user_id from user_grp where grp_id = ?) order by lower(name)";
		RowSet rs = db.openRowSet(sql, new Object[] {gid});
		while (rs.next()) 
			list.add(rs.getString("id"));
		rs.close();
		db.close();
		return list.toArray(new String[0]);
	}
	
	private boolean validateGroup(GroupData data) {
		// Checks run in order (length, characters, duplicate name); the first failure is logged
		// and stops the rest.
		if (!ParamTest.isValidNameLen(data.name)) {
			logger.error("GDcP, {}", ParamTest.ERR_NAME_LEN);
			return false;
		}
		
		if (!ParamTest.isValidGrpnameChar(data.name)) {
			logger.error("GDcP, {}", ParamTest.ERR_GRPNAME_CHAR);
			return false;
		}
		
		if (ParamTest.isDupGroup(data.name)) {
			logger.error("GDcP, Group already exists!");
			return false;
		}
		return true;
	}
	
	/**
	 * 그룹을 추가합니다.
	 * 그룹명이 유효한지 먼저 체크됩니다.
	 *
	 * @param data 그룹 데이터.
	 * @return 그룹이 정상적으로 추가되면 true, 그렇지않으면 false.
	 */
	public boolean insert(GroupData data) {
		// Sanitizing first means validation and the insert both see the cleaned name.
		data.sanitize();
		if (!validateGroup(data))
			return false;
		
		// Only name and description are written; policy and time columns take the table defaults.
		String sql = "insert into grp(name, description) values(?, ?)";
		Database db = DaoUtil.getDbConfig();
		if (!db.updateThenClose(sql, new Object[]{data.name, data.description})) {
			logger.error("DB error!");
			return false;
		}
		
		tableChanges.mark("grp");
		return true;
	}
	
	/**
	 * 새로운 멤버 목록으로 변경합니다.
	 * @param ids 콤마로 구분된 사용자 아이디들 
	 */
	private boolean setMembers(int gid, String ids) {
		// The guard matters because "".split(",") gives one empty id; with it, an empty list
		// removes every current member.
		String[] newIds = new String[0];
		if (ids.length() > 0)
			newIds = ids.split(",");
		String[] curIds = selectGroupUserIds(gid);
		
		// All statements share one handle; only the final statement's result decides the return
		// value.
		Database db = DaoUtil.getDbConfig();
		// remove members missing from the new list
		for (String i : StringUtils.subtract(curIds, newIds))
			db.update("delete from user_grp where user_id = ? and grp_id = ?",
					new Object[] {i, gid});
		// add members not yet in the group
		for (String i : StringUtils.subtract(newIds, curIds))
			db.update("insert into user_grp(user_id, grp_id) values(?, ?)",
					new Object[] {i, gid});
		
		// members of this group leave all their other groups
		String sql = "delete from user_grp where user_id in("
			+ "select user_id from user_grp where grp_id = ?"
			+ ") and grp_id <> ?";

		// This last delete keeps each member of gid in that group alone. Example: user 7 in groups
		// 2 and 5, setMembers(5, "7") leaves user 7 only in group 5. updateThenClose also closes
		// the handle, so it must come last.
		if (!db.updateThenClose(sql, new Object[] {gid, gid})) {
			logger.error("DB error!");
			return false;
		}
		
		return true;
	}
	
	/**
	 * 그룹 정보를 수정합니다.
	 */
	public boolean update(GroupData data) {
		data.sanitize();
		
		// The group name is not updated here; it is only validated on insert.
		String sql = "update grp set description = ?, policy_id = ?, "
			+ "ft_policy_id = ?, ft_stime = ?, ft_etime = ? where id = ?";
		Database db = DaoUtil.getDbConfig();
		if (!db.updateThenClose(sql, new Object[] {
				data.description,
				data.policyId,
				data.ftPolicyId,
				data.ftStime,
				data.ftEtime,
				data.id
		})) {
			logger.error("DB error!");
			return false;
		}
		
		tableChanges.mark("grp");
		tableChanges.mark("user");
		return true;
	}
	
	/**
	 * 다른 그룹에 속한 사용자들을 그룹에 추가하거나, 이 그룹에 속한 사용자들을 미분류로 이동합니다.
	 */
	public boolean moveUser(int gid, String ids) {
		if (isLdapGroup(gid)) {
			logger.error("GDmU, LDAP imported group!");
			return false;
		}
		
		// ids is the complete new member list, not additions: anyone missing from it is removed
		// from gid.
		boolean ret = setMembers(gid, ids);
		if (!ret)
			return false;
		
		tableChanges.mark("user");
		return true;
	}
	
	public boolean addUser(int gid, String[] ids) {
		if (isLdapGroup(gid)) {
			logger.error("GroupDao.addUser, LDAP imported group!");
			return false;
		}
		
		Database db = DaoUtil.getDbConfig();
		try {
			for (String i : ids) {
				// The count check skips ids already linked, so repeated ids or existing members
				// are not inserted twice. Unlike moveUser, other memberships stay; the method
				// returns true whenever the LDAP check passes.
				String sql = "select count(*) from user_grp where user_id = ? and grp_id = ?";
				int count = db.queryInt(sql, new Object[] {i, gid});
				if (count > 0)
					continue;
				sql = "insert into user_grp(user_id, grp_id) values(?, ?)";
				db.update(sql, new Object[] {i, gid});
			}
		} finally {
			db.close();
		}
		
		tableChanges.mark("user");
		return true;
	}
	
	public boolean delUser(int gid, int uid) {
		if (isLdapGroup(gid)) {
			logger.error("GroupDao.delMember, LDAP imported group!");
			return false;
		}
		
		// Removes only this one user's link to gid; other memberships are untouched.
		String sql = "delete from user_grp where user_id = ? and grp_id = ?";
		Database db = DaoUtil.getDbConfig();
		try {
			db.update(sql, new Object[] {uid, gid});
		} finally {
			db.close();
		}
		
		tableChanges.mark("user");
		return true;
	}
	
	/**
	 * 그룹을 삭제합니다.
	 * 삭제된 그룹에 속한 사용자는 미분류로 변경됩니다.
	 * 
	 * @param gid 그룹 id
	 * @return 그룹이 정상적으로 삭제되면 true, 그렇지 않은 경우 false.
	 */
	public boolean delete(int gid) {
		// Link rows go first so no user_grp or grp_grp row still names gid once the grp row is
		// gone. The first statement that throws skips the rest and returns false.
		Database db = DaoUtil.getDbConfig();
		try {
			db.updateOrFail("delete from user_grp where grp_id = ?", new Object[] {gid});
			db.updateOrFail("delete from grp_grp where child_id = ? or parent_id = ?", new Object[] {gid, gid});
			db.updateOrFail("delete from grp where id = ?", new Object[] {gid});
		} catch (Exception e) {
			logger.error("DB error!");
			return false;
		} finally {
			db.close();
		}
		
		// Runs after the handle is closed; if it fails, false is returned although the group rows
		// are already deleted.
		if (!DaoUtil.deleteOrphan()) {
			logger.error("DB error!");
			return false;
		}
		
		tableChanges.mark("grp");
		return true;
	}
	
	/**
	 * Child groups are always loaded; lite skips members and candidates. A full mapping runs three
	 * extra queries per group, so a listed page of N groups costs 3N more.
	 */
	private GroupData mapGroup(RowSet rs, boolean lite) {
		if (policyNames == null)
			policyNames = DaoUtil.getPolicyIdNameMap();
		
		GroupData data = new GroupData();
		data.id = rs.getInt("id");
		data.name = rs.getString("name");
		data.description = rs.getString("description");
		data.policyId = rs.getInt("policy_id");
		data.ftPolicyId = rs.getInt("ft_policy_id");
		data.ldapId = rs.getInt("ldap_id");
		data.ftStime = rs.getString("ft_stime");
		data.ftEtime = rs.getString("ft_etime");
		data.ctime = rs.getString("ctime");
		
		data.policyName = StringUtils.toStr(policyNames.get(data.policyId));
		data.ftPolicyName = StringUtils.toStr(policyNames.get(data.ftPolicyId));
		
		data.groupList = selectChildGroups(data.id);
		if (lite)
			return data;
		
		data.userList = selectGroupUsers(data.id);
		data.groupUserRelationList = selectNonMemberUsers(data.id);
		return data;
	}
	
	private GroupData queryGroup(String sql, Object[] params) {
		Database db = DaoUtil.getDbConfig();
		// A null row set means no match, and null is returned to the caller.
		RowSet rs = db.queryRowSet(sql, params);
		if (rs == null) {
			db.close();
			return null;
		}
		
		GroupData data = mapGroup(rs, false);
		rs.close();
		db.close();
		return data;
	}

	/**
	 * 그룹 아이디로 그룹을 반환합니다.
	 */
	public GroupData selectOne(int gid) {
		String sql = "select * from grp where id = ?";
		return queryGroup(sql, new Object[] {gid});
	}

	/**
	 * 그룹 이름으로 그룹을 검색합니다.
	 */
	public GroupData selectOneByName(String name) {
		// Names are kept unique by the duplicate check in insert, so at most one group is
		// expected.
		String sql = "select * from grp where name = ?";
		return queryGroup(sql, new Object[] {name});
	}
	
	public List<GroupData> selectList() {
		String where = whereClause();
		int offset = StringUtils.getOffset(limit, page);
		List<GroupData> list = new ArrayList<GroupData>();
		String sql = "select * from grp" + where;
		// Builds the "limit offset, count" form, with the offset derived from the inherited limit
		// and page.
		sql += String.format(" order by lower(name) limit %s, %s",
				offset, limit);
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.openRowSet(sql);
		while (rs.next())
			list.add(mapGroup(rs, false));
		rs.close();
		db.close();
		return list;
	}

	public List<GroupData> selectListUserCreatedOnly() {
		List<GroupData> list = new ArrayList<GroupData>();
		// Only groups with ldap_id = 0, mapped lite and in no set order.
		String sql = "select * from grp where ldap_id = 0";
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.openRowSet(sql);
		while (rs.next())
			list.add(mapGroup(rs, true));
		rs.close();
		db.close();
		return list;
	}
	
	/**
	 * 그룹명만 선출하는 가벼운 쿼리
	 */
	public List<String> selectListGname() {
		List<String> list = new ArrayList<String>();
		// try-with-resources closes the handle; on any exception the names read so far are
		// returned, possibly none. Capped at 1000 and sorted case-sensitively, unlike the other
		// lists.
		try (Database db = DaoUtil.getDbConfig()) {
			RowSet rs = db.openRowSet("select name from grp order by name limit 1000");
			while (rs.next())
				list.add(rs.getString(1));
		} catch (Exception e) {
			// ignore
		}
		return list;
	}

	public static List<UserData> getAvailUsers(int gid) {
		List<UserData> ulist = new ArrayList<UserData>();
		// Unlike selectNonMemberUsers, this gives each eligible user once, with no group names.
		String sql = "select id, name from user where ldap_id = 0"
			+ " and id not in("
			+ "  select user_id from user_grp where grp_id = ?"
			+ ") order by lower(name)";
		try (Database db = DaoUtil.getDbConfig();
			RowSet rs = db.openRowSet(sql, new Object[] {gid})) {
			while (rs.next()) {
				int uid = rs.getInt("id");
				String name = rs.getString("name");
				UserData data = new UserData();
				data.id = uid;
				data.name = name;
				ulist.add(data);
			}
		}
		return ulist;
	}

	private boolean addParentGroups(int gid, String[] ids) {
		GroupData grp = selectOne(gid);
		if (grp.ldapId > 0) {
			logger.error("GroupDao.addGroup, LDAP imported group!");
			return false;
		}

		try (Database db = DaoUtil.getDbConfig()) {
			for (String i : ids) {
				// A group is never linked as its own parent; existing links are skipped by the
				// count check.
				if (gid == StringUtils.toInt(i))
					continue;
				String sql = "select count(*) from grp_grp where child_id = ? and parent_id = ?";
				int count = db.queryInt(sql, new Object[] { gid, i });
				if (count > 0)
					continue;
				sql = "insert into grp_grp(child_id, parent_id) values(?, ?)";
				db.update(sql, new Object[] { gid, i });
			}
		}
		tableChanges.mark("grp");
		return true;
	}
	
	private boolean removeParentGroup(int gid, int pgid) {
		GroupData grp = selectOne(gid);
		if (grp.ldapId > 0) {
			logger.error("UserDao.delGroup, LDAP imported group!");
			return false;
		}

		String sql = "delete from grp_grp where child_id = ? and parent_id = ?";
		try(Database db = DaoUtil.getDbConfig()) {
			db.update(sql, new Object[] { gid, pgid });
		}
		tableChanges.mark("grp");
		return true;
	}
	
	public static List<GroupData> getAvailGroups(int gid) {
		List<GroupData> glist = new ArrayList<GroupData>();
		// Candidates are non-LDAP groups not yet parents of gid; gid itself is dropped in the loop
		// below.
		String sql = "select id, name from grp where ldap_id = 0"
			+ " and id not in("
			+ "  select parent_id from grp_grp where child_id = ?"
			+ ") order by lower(name)";
		try (Database db = DaoUtil.getDbConfig();
			RowSet rs = db.openRowSet(sql, new Object[] {gid})) {
			while (rs.next()) {
				int pgid = rs.getInt("id");
				String name = rs.getString("name");
				if(pgid == gid)
					continue;
				GroupData data = new GroupData();
				data.id = pgid;
				data.name = name;
				glist.add(data);
			}
		}
		return glist;
	}
}
