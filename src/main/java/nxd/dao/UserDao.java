/*
 * Manages user accounts kept in a relational database: keyword search with paging, single lookups,
 * validated inserts and updates, deletion, and each user's IP ranges, MAC addresses and group
 * memberships in the user_ip, user_mac and user_grp tables. Each public method gets its own
 * connection from DaoUtil.getDbConfig and closes it before returning. Most writes end with
 * SystemCommand.reload("user"). Loading a user through mapUser runs three more queries, for its
 * groups, IPs and MACs, and resolves policy names from a map cached on first use. addKw fills the
 * search state that selectCount and selectList read, so it must be called before them.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import admin.AppPaths;
import nxd.data.GroupData;
import nxd.data.UserData;
import nxd.data.UserIpData;
import nxd.data.UserMacData;
import nxd.util.CsvFile;
import nxd.util.PasswordHash;
import nxd.util.TokenGenerator;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class UserDao extends FirstDao
{
	/**
	 * Keyword conditions on the start_ip and end_ip columns of user_ip, filled together with the
	 * inherited searchOption by addKw and turned into a subquery by buildWhereClause.
	 */
	private SearchOption		ipSearchOption	= null;
	/**
	 * Policy id to name map, loaded on the first mapUser call and kept for the life of this DAO
	 * instance, so later renames are not seen by the same instance.
	 */
	private Map<Integer, String>	policyNames		= null;

	public UserDao()
	{
		ipSearchOption = new SearchOption();
	}

	/**
	 * Fills both option sets only while the inherited searchOption is still empty, so a second
	 * call with another keyword is ignored. The keyword is matched with LIKE against name,
	 * description, token and both IP columns.
	 */
	public void addKw(String kw)
	{
		if (searchOption.size() > 0) return;
		searchOption.addKw("name", kw, SearchOption.LIKE);
		searchOption.addKw("description", kw, SearchOption.LIKE);
		searchOption.addKw("token", kw, SearchOption.LIKE);
		ipSearchOption.addKw("start_ip", kw, SearchOption.LIKE);
		ipSearchOption.addKw("end_ip", kw, SearchOption.LIKE);
	}

	/**
	 * Returns the user's IP ranges in id order, or an empty list if there are none, using a
	 * connection of its own.
	 */
	private List<UserIpData> loadIps(int userId)
	{
		List<UserIpData> l = new ArrayList<UserIpData>();
		Database db = DaoUtil.getDbConfig();
		String sql = "select * from user_ip where user_id = ? order by id";
		RowSet rs = db.openRowSet(sql, new Object[] { userId });
		while (rs.next())
		{
			UserIpData u = new UserIpData();
			u.id = rs.getInt("id");
			u.userId = rs.getInt("user_id");
			u.startIp = rs.getString("start_ip");
			u.endIp = rs.getString("end_ip");
			l.add(u);
		}
		rs.close();
		db.close();
		return l;
	}

	private List<UserMacData> loadMacs(int userId)
	{
		List<UserMacData> l = new ArrayList<UserMacData>();
		Database db = DaoUtil.getDbConfig();
		String sql = "select * from user_mac where user_id = ? order by id";
		RowSet rs = db.openRowSet(sql, new Object[] { userId });
		while (rs.next())
		{
			UserMacData u = new UserMacData();
			u.id = rs.getInt("id");
			u.userId = rs.getInt("user_id");
			u.mac = rs.getString("mac");
			l.add(u);
		}
		rs.close();
		db.close();
		return l;
	}

	/**
	 * Joins grp with user_grp to get the user's groups, sorted by name ignoring case.
	 */
	private List<GroupData> loadGroups(int userId)
	{
		List<GroupData> l = new ArrayList<GroupData>();
		Database db = DaoUtil.getDbConfig();
		String sql = "select a.id id, a.name name from grp a, user_grp b" +
			" where a.id = b.grp_id and user_id = ? order by lower(a.name)";
		RowSet rs = db.openRowSet(sql, new Object[] { userId });
		while (rs.next())
		{
			GroupData g = new GroupData();
			g.id = rs.getInt("id");
			g.name = rs.getString("name");
			l.add(g);
		}
		rs.close();
		db.close();
		return l;
	}

	private String buildWhereClause()
	{
		String sql = searchOption.toSql(SearchOption.OR);
		if (StringUtils.isEmpty(sql)) return "";
		// also match users whose IP ranges match the keyword
		String ipSql = " or id in (select user_id from user_ip where "
			+ ipSearchOption.toSql(SearchOption.OR) + ")";
		return " where " + sql + ipSql;
	}

	/**
	 * Uses the same where clause as selectList, so the total matches the rows being paged.
	 */
	public int selectCount()
	{
		String clause = buildWhereClause();
		Database db = DaoUtil.getDbConfig();
		int n = db.queryInt("select count(*) from user" + clause);
		db.close();
		return n;
	}

	/**
	 * Maps the current row of rs. Both policy names come from the cached map and pass through
	 * StringUtils.toStr. Every mapped user costs three more queries for groups, IPs and MACs.
	 */
	private UserData mapUser(RowSet rs)
	{
		if (policyNames == null)
		{
			policyNames = DaoUtil.getPolicyIdNameMap();
		}
		UserData u = new UserData();
		u.id = rs.getInt("id");
		u.name = rs.getString("name");
		u.passwd = rs.getString("passwd");
		u.description = rs.getString("description");
		u.token = rs.getString("token");
		u.expDate = rs.getString("exp_date");
		u.policyId = rs.getInt("policy_id");
		u.ftPolicyId = rs.getInt("ft_policy_id");
		u.ldapId = rs.getInt("ldap_id");
		u.ctime = rs.getString("ctime");
		u.massFlag = rs.getBoolean("mass_flag");
		u.pwchgCnt = rs.getInt("pwchg_cnt");
		u.policyName = StringUtils.toStr(policyNames.get(u.policyId));
		u.ftPolicyName = StringUtils.toStr(policyNames.get(u.ftPolicyId));
		u.groupList = loadGroups(u.id);
		u.ipList = loadIps(u.id);
		u.macList = loadMacs(u.id);
		return u;
	}

	/**
	 * The offset comes from StringUtils.getOffset(limit, page). The "limit %s, %s" form puts the
	 * offset first and the row count second, and rows are ordered by lower-cased name.
	 */
	public List<UserData> selectList()
	{
		String clause = buildWhereClause();
		int start = StringUtils.getOffset(limit, page);
		List<UserData> l = new ArrayList<UserData>();
		String sql = "select * from user" + clause;
		sql += String.format(" order by lower(name) limit %s, %s",
			start, limit);
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.openRowSet(sql);
		while (rs.next())
		{
			l.add(mapUser(rs));
		}
		rs.close();
		db.close();
		return l;
	}

	/**
	 * Looks the user up first, so an unknown id returns false and the name can be logged. Child
	 * rows in user_ip, user_mac and user_grp are deleted before the user row. The first
	 * updateOrFail that throws stops the remaining deletes and returns false. DaoUtil.deleteOrphan
	 * and the reload run only after the connection is closed, and the reload only runs when both
	 * steps succeed.
	 */
	public boolean delete(int id)
	{
		Database db = DaoUtil.getDbConfig();
		// selectOne opens a connection of its own, so two connections are open for a moment here.
		UserData u = this.selectOne(id);
		if (u == null)
		{
			db.close();
			return false;
		}
		logger.info("UDd, Deleting user, {}", u.name);
		try
		{
			String sql = "delete from user_ip where user_id = ?";
			db.updateOrFail(sql, new Object[] { id });
			sql = "delete from user_mac where user_id = ?";
			db.updateOrFail(sql, new Object[] { id });
			sql = "delete from user_grp where user_id = ?";
			db.updateOrFail(sql, new Object[] { id });
			sql = "delete from user where id = ?";
			db.updateOrFail(sql, new Object[] { id });
		}
		catch (Exception e)
		{
			logger.error("DB error!");
			return false;
		}
		finally
		{
			db.close();
		}
		if (!DaoUtil.deleteOrphan())
		{
			logger.error("DB error!");
			return false;
		}
		SystemCommand.reload("user");
		return true;
	}

	/**
	 * Password rules apply only to a non-empty value that is not already hashed, so a stored hash
	 * passed back unchanged passes. The token is optional, but one that is given must pass
	 * isValidToken and must not be reported as a duplicate by isDupToken, which also receives
	 * user.id.
	 */
	private boolean validatePasswd(UserData user)
	{
		// check password
		String passwd = user.passwd;
		if (!StringUtils.isEmpty(passwd) && !StringUtils.isHashed(passwd))
		{
			if (!ParamTest.isValidPasswdLen(passwd))
			{
				logger.error("UDcP, {}", ParamTest.ERR_PASSWD_LEN);
				return false;
			}
			if (!ParamTest.isValidPasswdChar(passwd))
			{
				logger.error("UDcP, {}",
					"Only ASCII character allowed in password.");
				return false;
			}
		}
		// check token
		String token = user.token;
		if (!StringUtils.isEmpty(token))
		{
			if (!ParamTest.isValidToken(token))
			{
				logger.error("UDcP, {}",
					"Not a valid token, only alphabet and number, length must be 8.");
				return false;
			}
			if (ParamTest.isDupToken(user.id, token))
			{
				logger.error("UDcP, Token already exist!");
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the password and token checks, then the name checks in order, logging only the first
	 * failure. isDupUser rejects any name already present, which is why updates use validateUpdate
	 * instead.
	 */
	private boolean validateUser(UserData u)
	{
		// check passwd
		if (!this.validatePasswd(u)) return false;
		// check name
		String name = u.name;
		if (!ParamTest.isValidNameLen(name))
		{
			logger.error("UDcPI, {}", ParamTest.ERR_NAME_LEN);
			return false;
		}
		else if (!ParamTest.isValidUsernameChar(name))
		{
			logger.error("UDcPI, {}",
				"Only alphabet, number, [-_] allowed in name.");
			return false;
		}
		else if (ParamTest.isDupUser(name))
		{
			logger.error("UDcPI, User already exists!");
			return false;
		}
		return true;
	}

	/**
	 * Leaves out the name checks because update does not write the name column.
	 */
	private boolean validateUpdate(UserData u)
	{
		// check passwd
		return this.validatePasswd(u);
	}

	/**
	 * Sanitizes and validates the plain values first, so the length and character checks see the
	 * typed password and not its hash. Hashing happens afterwards. An empty token is replaced by a
	 * generated one of length 8. Mass-flagged inserts skip the reload, which reloadUserDic can run
	 * separately.
	 */
	public boolean insert(UserData user)
	{
		user.sanitize();
		if (!validateUser(user)) return false;
		if (!StringUtils.isEmpty(user.passwd) && !StringUtils.isHashed(user.passwd))
		{
			user.passwd = PasswordHash.hash(user.passwd);
		}
		Database db = DaoUtil.getDbConfig();
		if (StringUtils.isEmpty(user.token))
		{
			user.token = TokenGenerator.generate(db, 8);
		}
		// insert user
		String sql = "insert into user(name, passwd, description" +
			", policy_id, ft_policy_id, exp_date, token, mass_flag)" +
			" values(?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[] { user.name, user.passwd,
			user.description, user.policyId, user.ftPolicyId,
			user.expDate, user.token, user.massFlag };
		if (!db.updateThenClose(sql, args))
		{
			logger.error("DB error!");
			return false;
		}
		if (user.grpId > 0)
		{
			// The row id is only known after the insert, so the user is read back by name. Names
			// are kept unique by the isDupUser check.
			UserData u = selectOneByName(user.name);
			// joinGroup takes group ids as strings, so the int is converted.
			this.joinGroup(u.id, new String[] { user.grpId + "" });
		}
		if (user.massFlag) return true;
		SystemCommand.reload("user");
		return true;
	}

	public void reloadUserDic()
	{
		DaoUtil.deleteOrphan();
		SystemCommand.reload("user");
	}

	/**
	 * Returns null when queryRowSet returns null. Otherwise it maps the row it returns, including
	 * the group, IP and MAC lists.
	 */
	private UserData queryUser(String sql, Object[] args)
	{
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.queryRowSet(sql, args);
		if (rs == null)
		{
			db.close();
			return null;
		}
		UserData u = mapUser(rs);
		rs.close();
		db.close();
		return u;
	}

	public UserData selectOne(int id)
	{
		String sql = "select * from user where id = ?";
		Object[] args = new Object[] { id };
		return queryUser(sql, args);
	}

	public UserData selectOneByName(String name)
	{
		String sql = "select * from user where name = ?";
		Object[] args = new Object[] { name };
		return queryUser(sql, args);
	}

	/**
	 * Returns null both for an unknown name and for a wrong password, so a caller cannot tell the
	 * two apart.
	 */
	public UserData selectOneByNameAndPassword(String name, String password)
	{
		// the password is always verified as typed, never taken as the stored hash
		UserData u = selectOneByName(name);
		return u != null && PasswordHash.matches(password, u.passwd) ? u : null;
	}

	/**
	 * Finds the user by name rather than id and adds one to pwchg_cnt on each call. It uses the
	 * same hash-unless-already-hashed rule as insert but none of the length or character checks,
	 * and an empty value is stored as given. Exceptions are logged and turn into false.
	 */
	public boolean updatePw(String un, String newpw)
	{
		if (!StringUtils.isEmpty(newpw) && !StringUtils.isHashed(newpw))
		{
			newpw = PasswordHash.hash(newpw);
		}
		try
		{
			String sql = "update user set passwd = ?, pwchg_cnt = pwchg_cnt + 1"
				+ " where name = ?";
			try (
				Database db = DaoUtil.getDbConfig();)
			{
				return db.update(sql, new Object[] { newpw, un });
			}
		}
		catch (Exception e)
		{
			logger.error("DB error! - " + e.toString());
		}
		return false;
	}

	private boolean validateIp(UserIpData ip)
	{
		if (!InputValidator.isValidIp(ip.startIp))
		{
			logger.error("UDcPIp, Invalid start IP!");
			return false;
		}
		if (StringUtils.isNotEmpty(ip.endIp)
			&& !InputValidator.isValidIp(ip.endIp))
		{
			logger.error("UDcPIp, Invalid end IP!");
			return false;
		}
		if (InputValidator.isValidIp(ip.endIp))
		{
			long startIp = InputValidator.ipToLong(ip.startIp);
			long endIp = InputValidator.ipToLong(ip.endIp);
			if (startIp > endIp)
			{
				logger.error("UDcPIp, Start IP = {} bigger than End IP"
					+ " = {}.", ip.startIp, ip.endIp);
				return false;
			}
		}
		return true;
	}

	/**
	 * Only values containing a colon are format-checked, so any non-empty value without a colon is
	 * accepted.
	 */
	private boolean validateMac(UserMacData mac)
	{
		if (StringUtils.isEmpty(mac.mac))
		{
			logger.error("UserDao.checkParamMac, Empty MAC!");
			return false;
		}
		if (mac.mac.contains(":"))
		{
			if (!InputValidator.isValidMac(mac.mac))
			{
				logger.error("UserDao.checkParamMac, Invalid MAC!");
				return false;
			}
		}
		return true;
	}

	/**
	 * Rejects a null array, an unknown user and any user with an ldapId. An id that is already a
	 * membership, including one repeated earlier in the same array, is skipped, so no duplicate
	 * rows appear. It returns true after the loop whatever db.update returned.
	 */
	public boolean joinGroup(int userId, String[] grpId)
	{
		if (grpId == null) return false;
		UserData u = selectOne(userId);
		if (u == null) return false;
		if (u.ldapId > 0)
		{
			logger.error("GroupDao.addGroup, LDAP imported group!");
			return false;
		}
		try (
			Database db = DaoUtil.getDbConfig();)
		{
			String sql = "";
			for (String id : grpId)
			{
				sql = "select count(*) from user_grp where user_id = ?"
					+ " and grp_id = ?";
				Object[] args = new Object[] { userId, id };
				int n = db.queryInt(sql, args);
				if (n > 0) continue;
				sql = "insert into user_grp(user_id, grp_id) values(?, ?)";
				db.update(sql, new Object[] { userId, id });
			}
		}
		SystemCommand.reload("user");
		return true;
	}

	/**
	 * Refuses LDAP users as joinGroup does. It returns true even when no membership row matched.
	 */
	public boolean withdrawGroup(int userId, int grpId)
	{
		UserData u = selectOne(userId);
		if (u == null) return false;
		if (u.ldapId > 0)
		{
			logger.error("UserDao.delGroup, LDAP imported group!");
			return false;
		}
		try (
			Database db = DaoUtil.getDbConfig();)
		{
			String sql = "delete from user_grp where user_id = ? and grp_id = ?";
			Object[] args = new Object[] { userId, grpId };
			db.update(sql, args);
		}
		SystemCommand.reload("user");
		return true;
	}

	/**
	 * Writes the password, description, both policies, expiry date and token by id, but not the
	 * name or mass_flag. The password is hashed only if it is non-empty and not already hashed, so
	 * a stored hash passed back unchanged is written as is.
	 */
	public boolean update(UserData user)
	{
		user.sanitize();
		if (!validateUpdate(user)) return false;
		// hash passwd
		if (!StringUtils.isEmpty(user.passwd) && !StringUtils.isHashed(user.passwd))
		{
			user.passwd = PasswordHash.hash(user.passwd);
		}
		Database db = DaoUtil.getDbConfig();
		// update user
		String sql = "update user set passwd = ?, description = ?"
			+ ", policy_id = ?, ft_policy_id = ?"
			+ ", exp_date = ?, token = ?"
			+ " where id = ?";
		Object[] args = new Object[] { user.passwd, user.description,
			user.policyId, user.ftPolicyId, user.expDate, user.token,
			user.id };
		try
		{
			db.updateOrFail(sql, args);
		}
		catch (Exception e)
		{
			logger.error("DB error! - " + e.toString());
			return false;
		}
		finally
		{
			db.close();
		}
		SystemCommand.reload("user");
		return true;
	}

	/**
	 * Generates a fresh token of length 8 and saves it through update, so the duplicate-token
	 * check, the write and the reload all apply.
	 */
	public boolean newToken(int id)
	{
		UserData user = selectOne(id);
		if (user == null) return false;
		Database db = DaoUtil.getDbConfig();
		user.token = TokenGenerator.generate(db, 8);
		db.close();
		return update(user);
	}

	/**
	 * Validates the range, inserts it for ip.userId, and reloads only if the insert succeeds.
	 */
	public boolean addIp(UserIpData ip)
	{
		ip.sanitize();
		if (!validateIp(ip)) return false;
		Database db = DaoUtil.getDbConfig();
		// insert user ip
		String sql = "insert into user_ip(user_id, start_ip, end_ip)"
			+ " values(?, ?, ?)";
		Object[] args = new Object[] { ip.userId,
			ip.startIp, ip.endIp };
		if (!db.updateThenClose(sql, args))
		{
			logger.error("DB error!");
			return false;
		}
		SystemCommand.reload("user");
		return true;
	}

	public boolean deleteIp(int ipId)
	{
		Database db = DaoUtil.getDbConfig();
		// delete user ip
		String sql = "delete from user_ip where id = ?";
		Object[] args = new Object[] { ipId };
		if (!db.updateThenClose(sql, args))
		{
			logger.error("DB error!");
			return false;
		}
		SystemCommand.reload("user");
		return true;
	}

	/**
	 * Deletes every row holding this MAC, for any user, before inserting it, so a MAC ends up
	 * assigned to just this user. It returns true whatever the two updates return.
	 */
	public boolean addMac(UserMacData mac)
	{
		mac.sanitize();
		if (!validateMac(mac)) return false;
		try (
			Database db = DaoUtil.getDbConfig();)
		{
			String sql = "delete from user_mac where mac = ?";
			Object[] args = new Object[] { mac.mac };
			db.update(sql, args);
			// insert user mac
			sql = "insert into user_mac(user_id, mac)"
				+ " values(?, ?)";
			args = new Object[] { mac.userId, mac.mac };
			db.update(sql, args);
		}
		SystemCommand.reload("user");
		return true;
	}

	public boolean deleteMac(int macId)
	{
		Database db = DaoUtil.getDbConfig();
		// delete user mac
		String sql = "delete from user_mac where id = ?";
		Object[] args = new Object[] { macId };
		if (!db.updateThenClose(sql, args))
		{
			logger.error("DB error!");
			return false;
		}
		SystemCommand.reload("user");
		return true;
	}

	/**
	 * Removes the child rows of mass-flagged users before the users themselves. The first failing
	 * statement stops the rest and returns false without a reload.
	 */
	public boolean deleteMassImportedUsers()
	{
		try (
			Database db = DaoUtil.getDbConfig();)
		{
			String sql = "delete from user_ip where user_id in" +
				" (select id from user where mass_flag = true)";
			db.updateOrFail(sql);
			sql = "delete from user_mac where user_id in" +
				" (select id from user where mass_flag = true)";
			db.updateOrFail(sql);
			sql = "delete from user_grp where user_id in" +
				" (select id from user where mass_flag = true)";
			db.updateOrFail(sql);
			sql = "delete from user where mass_flag = true";
			db.updateOrFail(sql);
		}
		catch (Exception e)
		{
			logger.error("DB error! - " + e.toString());
			return false;
		}
		SystemCommand.reload("user");
		return true;
	}

	/**
	 * Caps the result at 3000 names ordered by name. If a read fails, the names collected so far
	 * are still returned.
	 */
	public List<String> selectListUname()
	{
		List<String> unames = new ArrayList<String>();
		try (
			Database db = DaoUtil.getDbConfig();)
		{
			String sql = "select name from user order by name limit 3000";
			RowSet rs = db.openRowSet(sql);
			while (rs.next())
			{
				unames.add(rs.getString(1));
			}
		}
		catch (Exception e)
		{
			logger.error("DB error! - " + e.toString());
		}
		return unames;
	}

	/**
	 * Fills the mobile config template with the user's name and token, and replaces each
	 * placeholder from #{uuid1} to #{uuid4} with a new upper-case random UUID, so every call
	 * yields different ids. The file is named after the user under AppPaths.baseDir, and its path
	 * is returned.
	 */
	public String writeMobileConfigFile(int userId)
	{
		String filename = "";
		UserData u = selectOne(userId);
		MobileConfigDao mDao = new MobileConfigDao();
		String content = mDao.selectOne().template;
		content = content.replace("#{uname}", u.name);
		content = content.replace("#{token}", u.token);
		for (int i = 1; i <= 4; ++i)
		{
			UUID uuid = UUID.randomUUID();
			String uuidStr = uuid.toString().toUpperCase();
			content = content.replace("#{uuid" + i + "}", uuidStr);
		}
		filename = AppPaths.baseDir
			+ "/" + u.name + ".mobileconfig";
		FileUtil.writeFile(filename, content, "UTF-8");
		return filename;
	}

	/**
	 * Static, so it needs no search state. It lists non-LDAP groups (ldap_id = 0) the user has not
	 * joined yet, sorted by name ignoring case.
	 */
	public static List<GroupData> getAvailGroups(int userId)
	{
		List<GroupData> l = new ArrayList<GroupData>();
		String sql = "select id, name from grp where ldap_id = 0" +
			" and id not in(";
		sql += "  select grp_id from user_grp where user_id = ?";
		sql += ") order by lower(name)";
		try (
			Database db = DaoUtil.getDbConfig();
			RowSet rs = db.openRowSet(sql, new Object[] { userId });)
		{
			while (rs.next())
			{
				GroupData g = new GroupData();
				g.id = rs.getInt("id");
				g.name = rs.getString("name");
				l.add(g);
			}
		}
		return l;
	}

	/**
	 * Builds rows through selectList, so the export follows the current keyword, page and limit
	 * rather than every user. Each row has nine columns in the same order as the header. The file
	 * goes under AppPaths.baseDir, and the result of CsvFile.write is returned.
	 */
	public boolean writeCsvFile(String filename)
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		// write header
		String[] titles = new String[] { "Name", "Description",
			"Work-time Policy", "Free-time Policy", "Expiration Date",
			"Login Token", "Creation Time", "IP", "Group" };
		rows.add(titles);
		// get user data
		List<UserData> userList = selectList();
		for (UserData u : userList)
		{
			Object[] row = new Object[9];
			row[0] = u.name;
			row[1] = u.description;
			row[2] = u.policyName;
			row[3] = u.ftPolicyName;
			row[4] = u.getExpDate();
			row[5] = u.token;
			row[6] = u.getCtime();
			row[7] = u.getIpLine();
			row[8] = u.getGroupLine();
			rows.add(row);
		}
		String fn = AppPaths.baseDir + "/" + filename;
		return CsvFile.write(fn, rows);
	}
}
