/*
 * Stores whitelist keywords in the whitelist_kw table and their policy links in whkw_policy, with
 * search, paging, insert, update, delete and CSV export and import. addKw sets the search options,
 * which whereSql turns into a clause shared by selectCount and selectList, so a count and a page
 * use the same filter. Every successful write ends with
 * reclassifyService.notifyChange("whitelist_kw"); insert and delete first run
 * DaoUtil.deleteOrphan. importFile reads rows in the column order writeCsvFile produces and passes
 * each one through insert, so imported rows get the same validation and duplicate check.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import admin.AppPaths;
import nxd.data.WhitelistData;
import nxd.util.CsvFile;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class WhitelistKeywordDao extends FirstDao
{
	public void addKw( String kw )
	{
		// Only the first call has any effect; while any search option is set, later terms are
		// ignored, so one term is matched against both columns.
		if( searchOption.size() > 0 ) return;
		searchOption.addKw( "keyword", kw, SearchOption.LIKE );
		searchOption.addKw( "description", kw, SearchOption.LIKE );
	}

	private String whereSql()
	{
		// Joining with OR makes a row match when either its keyword or its description is LIKE the
		// term.
		String where = searchOption.toSql( SearchOption.OR );
		// With no search term the query gets no where clause and covers every row.
		if( StringUtils.isEmpty( where ) ) return "";
		return " where " + where;
	}
	public int selectCount()
	{
		String where = whereSql();
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt( "select count(*) from whitelist_kw" + where );
		db.close();
		return count;		
	}
	public boolean delete( int id )
	{
		// A failed delete returns false at once, before orphan cleanup and before the change
		// notice.
		if( !DaoUtil.getDbConfig().updateThenClose( "delete from whitelist_kw where id = ?", id ) ) {
			logger.error( "DB error!" );
			return false;
		}		
		// A failure of the shared orphan cleanup also returns false and skips the change notice,
		// even though the row is already gone.
		if( !DaoUtil.deleteOrphan() ) {
			logger.error( "DB error!" );
			return false;			
		}
		this.reclassifyService.notifyChange( "whitelist_kw" );
		return true;
	}
	
	public WhitelistData fillData( RowSet rs )
	{
		WhitelistData wd = new WhitelistData();
		wd.id = rs.getInt( "id" );
		wd.keyword = rs.getString( "keyword" );
		wd.description = rs.getString( "description" );
		// Flags are stored as strings and read through StringUtils.toBoolean; insert and update
		// write them back with boolToString.
		wd.bypassAuth = StringUtils.toBoolean( rs.getString( "bypass_auth" ) );
		wd.bypassFilter = StringUtils.toBoolean( rs.getString( "bypass_filter" ) );
		wd.bypassLog = StringUtils.toBoolean( rs.getString( "bypass_log" ) );
		wd.adminBlock = StringUtils.toBoolean( rs.getString( "admin_block" ) );
		wd.dropPacket = StringUtils.toBoolean( rs.getString( "drop_packet" ) );
		// Each mapped row makes its own DaoUtil lookup of applied policies, so a page of N rows
		// costs N extra lookups.
		wd.appliedPolicyMap = DaoUtil.getAppliedPolicyMap( wd.id, true );
		return wd;
	}
	public List<WhitelistData> selectList()
	{
		String where = whereSql();		
		// getOffset turns the page number and page size into the row offset for the limit clause.
		int offset = StringUtils.getOffset( this.limit, this.page );
		
		List<WhitelistData> data = new ArrayList<>();		
		String sql = "select * from whitelist_kw" + where;
		// Ordering by lowercased keyword, then id, gives a case-insensitive order that stays
		// stable between pages; "limit offset, count" skips offset rows and returns at most limit.
		sql += String.format( " order by lower(keyword), id limit %s, %s", offset, this.limit );
		
		try( Database db = DaoUtil.getDbConfig();
			RowSet rs = db.openRowSet( sql ); ) {
			while( rs.next() ) data.add( fillData( rs ) );
		}
		return data;
	}

	private boolean validateKeyword( WhitelistData wd )
	{
		// Rejects an empty keyword and any keyword with whitespace anywhere, such as "foo bar".
		if( StringUtils.isEmpty( wd.keyword ) || wd.keyword.matches( ".*\\s+.*" ) ) {
			logger.error( "WKDcP, Invalid keyword!" );
			return false;
		}
		if( ParamTest.isDupWhitelistKeyword( wd.keyword ) ) {
			logger.error( "WhitelistKeywordDao, Duplicated keyword!" );
			return false;
		}
		return true;
	}
	public boolean insert( WhitelistData wd )
	{
		// Sanitizing comes before validation, so the checks see the value that will be stored.
		wd.sanitize();
		if( !validateKeyword( wd ) ) return false;
		try( Database db = DaoUtil.getDbConfig() ) {
			db.updateOrFail( "insert into whitelist_kw(keyword, description, bypass_auth, bypass_filter, bypass_log, admin_block, drop_packet) values(?, ?, ?, ?, ?, ?, ?)",
				wd.keyword, wd.description,
				StringUtils.boolToString( wd.bypassAuth ),
				StringUtils.boolToString( wd.bypassFilter ),
				StringUtils.boolToString( wd.bypassLog ),
				StringUtils.boolToString( wd.adminBlock ),
				StringUtils.boolToString( wd.dropPacket ) );

			// The new row's id is read back by its keyword, which validateKeyword has just checked
			// for duplicates; the lookup opens its own connection.
			WhitelistData inserted = selectOneByKeyword( wd.keyword );
			// If the lookup finds no row, the keyword is kept without policy links.
			if( wd.appliedPolicyArr != null && inserted != null ) {
				for( String policyId : wd.appliedPolicyArr )
					db.updateOrFail( "insert into whkw_policy(whkw_id, policy_id) values(?, ?)", inserted.id, policyId );
			}
		} catch( Exception e ) {
			// A failure of the row insert or of any link insert returns false here, before orphan
			// cleanup and the change notice.
			logger.error( "WhitelistKeywordDao.insert, " + e.toString() );
			return false;
		}
		if( !DaoUtil.deleteOrphan() ) {
			logger.error( "WhitelistKeywordDao.insert, DB error!" );
			return false;
		}
		this.reclassifyService.notifyChange( "whitelist_kw" );
		return true;
	}
	
	/**
	 * A null row set means no match; otherwise fillData reads the result directly, without calling
	 * next().
	 */
	private WhitelistData queryOne( String sql, Object[] params )
	{
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.queryRowSet( sql, params );
		if( rs == null ) {
			db.close();
			return null;
		}
		WhitelistData wd = fillData( rs );
		rs.close();
		db.close();
		return wd;
	}
	
	public WhitelistData selectOne( int id )
	{
		return queryOne( "select * from whitelist_kw where id = ?", new Object[] { id } );
	}
	public WhitelistData selectOneByKeyword( String kw )
	{
		return queryOne( "select * from whitelist_kw where keyword = ?", new Object[] { kw } );
	}
	
	public boolean hasKeywordAlready( String kw )
	{
		// Uses an exact equality match on keyword, not the LIKE search.
		return ( null != selectOneByKeyword( kw ) );
	}
	
	public boolean update( WhitelistData wd )
	{
		// The keyword itself is never changed by update and is not checked again here.
		wd.sanitize();
		Database db = DaoUtil.getDbConfig();
		try {
			String sql = "update whitelist_kw set description = ?, bypass_auth = ?, bypass_filter = ?, bypass_log = ?, admin_block = ?, drop_packet = ? where id = ?";
			db.updateOrFail( sql,
				wd.description,
				StringUtils.boolToString( wd.bypassAuth ),
				StringUtils.boolToString( wd.bypassFilter ),
				StringUtils.boolToString( wd.bypassLog ),
				StringUtils.boolToString( wd.adminBlock ),
				StringUtils.boolToString( wd.dropPacket ),
				wd.id );

			// Links are replaced as a whole: all old links for the id are deleted, then
			// appliedPolicyArr is inserted again, so a null array leaves the keyword with no
			// policies.
			db.updateOrFail( "delete from whkw_policy where whkw_id = ?", wd.id );
			if( wd.appliedPolicyArr != null ) {
				for( String policyId : wd.appliedPolicyArr )
					db.updateOrFail( "insert into whkw_policy(whkw_id, policy_id) values(?, ?)", wd.id, policyId );
			}
		} catch( Exception e ) {
			logger.error( "DB error!" );
			return false;
		} finally {
			// The connection is closed on both success and failure; the change notice is sent only
			// after success.
			db.close();
		}
		this.reclassifyService.notifyChange( "whitelist_kw" );
		return true;
	}

	public boolean writeCsvFile( String pathname )
	{
		List<Object[]> dataArr = new ArrayList<>();
		// Header row; importFile skips the first row for this reason.
		dataArr.add( new Object[] {
			"Keyword",
			"Description",
			"Bypass-Auth",
			"Bypass-Filter",
			"Bypass-Log",
			"Adming Block",
			"Drop Packet",
			"Applied Policies" } );
		// selectList applies the current search filter and paging, so the file holds only the rows
		// of the current page.
		for( WhitelistData wd : selectList() ) {
			// Policy ids are the keys of appliedPolicyMap joined by commas, for example keys 3 and
			// 7 become "3,7", which importFile splits back into an array.
			dataArr.add( new Object[] {
				wd.keyword,
				wd.description,
				StringUtils.boolToString( wd.bypassAuth ),
				StringUtils.boolToString( wd.bypassFilter ),
				StringUtils.boolToString( wd.bypassLog ),
				StringUtils.boolToString( wd.adminBlock ),
				StringUtils.boolToString( wd.dropPacket ),
				wd.appliedPolicyMap.keySet().stream().map( String::valueOf ).collect( Collectors.joining( "," ) ),
				// rows carry one extra, empty column
				null } );
		}
		// The file is written under AppPaths.exportDir, while importFile opens the path exactly as
		// given.
		return CsvFile.write( AppPaths.exportDir + "/" + pathname, dataArr );
	}
	public int importFile( String pathname )
	{
		int added = 0;
		List<Object[]> dataArr = null;
		try {
			dataArr = CsvFile.read( pathname );
		} catch( Exception e ) {
			logger.info( "WhitelistKeywordDao.importFile, {}", e.toString() );
		}
		// A read failure is logged at info level and the method returns 0.
		if( dataArr == null ) return added;
		
		// The first row is the exported header row, so it is skipped.
		for( Object[] data : dataArr.stream().skip( 1 ).toList() ) {
			WhitelistData wd = new WhitelistData();
			// Columns are read by position in export order: keyword, description, five flags, then
			// the policy list.
			wd.keyword = data[0].toString();
			wd.description = data[1].toString();
			wd.bypassAuth = StringUtils.toBoolean( data[2] );
			wd.bypassFilter = StringUtils.toBoolean( data[3] );
			wd.bypassLog = StringUtils.toBoolean( data[4] );
			wd.adminBlock = StringUtils.toBoolean( data[5] );
			wd.dropPacket = StringUtils.toBoolean( data[6] );
			// Splitting "3,7" on commas gives the two ids "3" and "7".
			wd.appliedPolicyArr = data[7].toString().split( "," );
			// Rows that insert rejects, such as duplicate or invalid keywords, are skipped and not
			// counted.
			if( insert( wd ) ) ++added;
		}
		if( added > 0 ) logger.info( "WhitelistKeywordDao.importFile, Added data = {}", added );
		return added;
	}

}
