/*
 * Stores temporary whitelist domain entries in whitelist_temp, with search, paging, insert and
 * delete. Each successful write notifies reclassifyService with "whitelist_temp"; delete also runs
 * DaoUtil.deleteOrphan first. addKw sets the filter that whereSql turns into a clause shared by
 * selectCount and selectList. insert is refused whenever CategorySystemDao reports globlist mode,
 * and it stamps the creation time itself.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.WhitelistTempData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class WhitelistTempDao extends FirstDao
{
	public void addKw( String kw )
	{
		// Only the first call has an effect; one term is matched against domain, description and
		// uname.
		if( searchOption.size() > 0 ) return;
		searchOption.addKw( "domain", kw, SearchOption.LIKE );
		searchOption.addKw( "description", kw, SearchOption.LIKE );
		searchOption.addKw( "uname", kw, SearchOption.LIKE );
	}

	private String whereSql()
	{
		String where = searchOption.toSql( SearchOption.OR );
		if( StringUtils.isEmpty( where ) ) return "";
		// The parentheses keep the OR group together as a single condition.
		return " where (" + where + ")";
	}
	public int selectCount()
	{
		String where = whereSql();
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt( "select count(*) from whitelist_temp" + where );
		db.close();
		return count;
	}
	public boolean delete( int id )
	{
		if( !DaoUtil.getDbConfig().updateThenClose( "delete from whitelist_temp where id = ?", id ) ) {
			logger.error( "DB error!" );
			return false;
		}		
		if( !DaoUtil.deleteOrphan() ) {
			logger.error( "DB error!" );
			return false;			
		}
		this.reclassifyService.notifyChange( "whitelist_temp" );
		return true;
	}
	public WhitelistTempData fillData( RowSet rs )
	{
		WhitelistTempData wd = new WhitelistTempData();
		wd.id = rs.getInt( "id" );
		wd.domain = rs.getString( "domain" );
		wd.description = rs.getString( "description" );
		wd.uname = rs.getString( "uname" );
		wd.type = rs.getInt( "type" );
		wd.ctime = rs.getInt( "ctime" );
		wd.ttl = rs.getInt( "ttl" );
		return wd;
	}
	public List<WhitelistTempData> selectList()
	{
		String where = whereSql();		
		int offset = StringUtils.getOffset( this.limit, this.page );
		
		List<WhitelistTempData> data = new ArrayList<>();		
		String sql = "select * from whitelist_temp" + where;
		// Ordered case-insensitively by domain, with id breaking ties so pages stay stable.
		sql += String.format( " order by lower(domain), id limit %s, %s", offset, this.limit );
		
		try( Database db = DaoUtil.getDbConfig();
			RowSet rs = db.openRowSet( sql ); ) {
			while( rs.next() ) data.add( fillData( rs ) );
		}
		return data;
	}
	private boolean validateTempEntry( WhitelistTempData wd )
	{
		// Only the domain is checked; description, uname, type and ttl are stored as given.
		if( !InputValidator.isDomain( wd.domain ) ) {
			logger.error( "WhitelistUserDao.checkParam, Invalid domain!" );
			return false;
		}
		return true;		
	}
	public boolean insert( WhitelistTempData wd )
	{
		wd.sanitize();
		// The globlist check runs before validation, so in that mode even a valid domain is
		// refused.
		if( new CategorySystemDao().isGloblist() ) {
			logger.error( "WhitelistUserDao.insert, Globlist doesn't support temporary whitelist!" );
			return false;
		}
		if( !validateTempEntry( wd ) ) return false;
		// ctime comes from DateUtil.now() at insert time and any value already in wd.ctime is
		// ignored; ttl is stored as supplied.
		boolean result = DaoUtil.getDbConfig().updateThenClose( "insert into whitelist_temp(domain, description, uname, type, ctime, ttl) values(?, ?, ?, ?, ?, ?)", wd.domain, wd.description, wd.uname, wd.type, DateUtil.now(), wd.ttl );
		if( !result ) {
			logger.error( "DB error!" );
			return false;
		}
		this.reclassifyService.notifyChange( "whitelist_temp" );
		return true;
	}
}
