/*
 * Manages DNS zone files in the zone_file table: count, list, lookup, creation from a template,
 * checked update and delete. insert builds the first zone text from a reverse or a primary
 * template, and update runs testZone through ZoneChecker before anything is written. Each
 * successful write calls notifyChange("zone_file"). Unlike the whitelist DAOs, there is no search
 * or paging here.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import admin.AppPaths;
import nxd.data.ZoneFileData;
import nxd.dns.ZoneChecker;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class ZoneFileDao extends FirstDao
{
	public int selectCount()
	{
		// try-with-resources closes the connection after the count is read.
		try( Database db = DaoUtil.getDbConfig(); ) {
			return db.queryInt( "select count(*) from zone_file" );
		}
	}
	public ZoneFileData fillData( RowSet rs )
	{
		ZoneFileData zf = new ZoneFileData();
		zf.id = rs.getInt( "id" );
		zf.domain = rs.getString( "domain" );
		zf.zone = rs.getString( "zone" );
		zf.bypassAuth = StringUtils.toBoolean( rs.getString( "bypass_auth" ) );
		zf.bypassFilter = StringUtils.toBoolean( rs.getString( "bypass_filter" ) );
		zf.bypassLog = StringUtils.toBoolean( rs.getString( "bypass_log" ) );
		zf.description = rs.getString( "description" );
		return zf;
	}

	public List<ZoneFileData> selectList()
	{
		List<ZoneFileData> data = new ArrayList<>();		
		String sql = "select * from zone_file order by domain";
		try( Database db = DaoUtil.getDbConfig();
			RowSet rs = db.openRowSet( sql ); ) {
			while( rs.next() ) data.add( fillData( rs ) );
		}
		return data;
	}

	public ZoneFileData selectOne( int id )
	{
		ZoneFileData zf = null;
		String sql = "select * from zone_file where id = ?";
		try( Database db = DaoUtil.getDbConfig();
			RowSet rs = db.queryRowSet( sql, id ); ) {
			// A null row set means the id is unknown, and null is returned.
			if( rs != null ) zf = fillData( rs );
		}
		return zf;
	}
	
	public boolean delete( int id )
	{
		if( !DaoUtil.getDbConfig().updateThenClose( "delete from zone_file where id = ?", id ) ) {
			logger.error( "DB error!" );
			return false;
		}
		this.reclassifyService.notifyChange( "zone_file" );
		return true;
	}

	private boolean validateZoneFile( ZoneFileData zf )
	{
		// A domain is required, and a domain that already has a zone file is rejected.
		if( StringUtils.isEmpty( zf.domain ) ) {
			logger.error( "ZFDcP, Domain missing!" );
			return false;
		}
		if( ParamTest.isDupZoneFile( zf.domain ) ) {
			logger.error( "ZFDcP, ZoneFile already exists!" );
			return false;
		}
		return true;
	}
	public boolean insert( ZoneFileData zf )
	{
		zf.sanitize();
		if( !validateZoneFile( zf ) ) return false;

		String sql;
		String zone = "";
		
		// Domains ending in ".arpa" get the reverse template unchanged; any other domain gets the
		// primary template with "example.com" replaced, where replaceAll treats the pattern as a
		// regex and its dot matches any character.
		if( zf.domain.endsWith( ".arpa" ) ) {
			zone = FileUtil.readText( AppPaths.templateDir + "/reverse-zone.txt" );
		} else {
			zone = FileUtil.readText( AppPaths.templateDir + "/primary-zone.txt" ).replaceAll( "example.com", zf.domain );
		}
		// The "#{serial}" placeholder becomes the current date as yyyyMMdd followed by "01", ten
		// digits in all; bypass flags are not written on insert, and only update sets them.
		zone = zone.replaceAll( "#\\{serial\\}", DateUtil.formatNow( "yyyyMMdd01" ) );
		
		sql = "insert into zone_file(domain, zone, description) values(?, ?, ?)";
		if( !DaoUtil.getDbConfig().updateThenClose( sql, zf.domain, zone, zf.description ) ) {
			logger.error( "DB error!" );
			return false;
		}
		this.reclassifyService.notifyChange( "zone_file" );
		return true;
	}

	public void testZone( ZoneFileData zf ) throws Exception
	{
		// An empty message from ZoneChecker means the zone passed; any other message is thrown as
		// the exception text.
		String errMsg = ZoneChecker.check( zf.domain, zf.zone );
		if( StringUtils.isEmpty( errMsg ) ) return;
		throw new Exception( errMsg );
	}

	public boolean update( ZoneFileData zf )
	{
		zf.sanitize();
		try {
			// A zone that fails the check aborts the update before the database is touched.
			testZone( zf );
		} catch( Exception e ) {
			logger.error( "AdminDao.update, " + e.toString() );
			return false;
		}
		
		// The domain column is never updated, so a zone keeps the domain it was created with.
		boolean result = DaoUtil.getDbConfig().updateThenClose( "update zone_file set zone = ?, bypass_auth = ?, bypass_filter = ?, bypass_log = ?, description = ? where id = ?",
				zf.zone,
				StringUtils.boolToString( zf.bypassAuth ),
				StringUtils.boolToString( zf.bypassFilter ),
				StringUtils.boolToString( zf.bypassLog ),
				zf.description,
				zf.id );
		
		if( !result ) {
			logger.error( "DB error!" );
			return false;
		}
		this.reclassifyService.notifyChange( "zone_file" );
		return true;
	}

}
