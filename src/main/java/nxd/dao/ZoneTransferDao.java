/*
 * Stores zone transfer sources, each a domain plus an IP, in zone_transfer, with count, list,
 * insert, delete and a live test. Successful writes notify reclassifyService with "zone_transfer".
 * test loads one entry, closes the connection, then runs ZoneTransferRunner and wraps any failure
 * in an exception whose message names the kind of error.
 */
package nxd.dao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import nxd.data.ZoneTransferData;
import nxd.zone.ZoneTransferRunner;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.xbill.DNS.ZoneTransferException;

public class ZoneTransferDao extends FirstDao
{
	private boolean validateZoneTransfer( ZoneTransferData zt )
	{
		// Requires a domain and an IP that passes InputValidator.isIp; the domain's format is not
		// otherwise checked.
		if( StringUtils.isEmpty( zt.domain ) ) {
			logger.error( "ZTDcP, Domain missing!" );
			return false;
		}
		if( !InputValidator.isIp( zt.ip ) ) {
			logger.error( "ZTDcP, Not a valid IP!" );
			return false;
		}
		return true;
	}
	public int selectCount()
	{
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt( "select count(*) from zone_transfer" );
		db.close();
		return count;
	}
	public List<ZoneTransferData> selectList()
	{
		Database db = DaoUtil.getDbConfig();
		List<ZoneTransferData> data = new ArrayList<>();
		// Rows are mapped inline, and only id, domain and ip are read, in domain order.
		RowSet rs = db.openRowSet( "select * from zone_transfer order by domain" );
		while( rs.next() ) {
			ZoneTransferData zt = new ZoneTransferData();
			zt.id = rs.getInt( "id" );
			zt.domain = rs.getString( "domain" );
			zt.ip = rs.getString( "ip" );
			data.add( zt );
		}
		// The row set and the connection are closed by hand after the loop.
		rs.close();
		db.close();
		return data;
	}
	public boolean delete( int id )
	{
		if( !DaoUtil.getDbConfig().updateThenClose( "delete from zone_transfer where id = ?", id ) ) {
			logger.error( "DB error!" );
			return false;
		}
		this.reclassifyService.notifyChange( "zone_transfer" );
		return true;
	}
	public boolean insert( ZoneTransferData zt )
	{
		zt.sanitize();
		if( !validateZoneTransfer( zt ) ) return false;
		String sql;
		
		sql = "insert into zone_transfer(domain, ip) values(?, ?)";
		if( !DaoUtil.getDbConfig().updateThenClose( sql, zt.domain, zt.ip ) ) {
			logger.error( "DB error!" );
			return false;
		}
		this.reclassifyService.notifyChange( "zone_transfer" );
		return true;
	}

	
	@SneakyThrows
	public void test( int id )
	{
		Database db = DaoUtil.getDbConfig();
		// An unknown id fails before the transfer is tried.
		RowSet rs = db.queryRowSet( "select * from zone_transfer where id = ?", id );
		if( rs == null ) {
			db.close();
			throw new Exception( "ZoneTransferDao.test, No such entry! - " + id );
		}
		String domain = rs.getString( "domain" );
		String ip = rs.getString( "ip" );
		rs.close();
		// The connection is closed before the transfer starts, so it is not held during network
		// I/O.
		db.close();
		try {
			ZoneTransferRunner.testTransfer( domain, ip );
		} catch( IOException e ) {
			throw new Exception( "ZoneTransferDao.test, Conneciton error! - " + e.toString() );
		} catch( ZoneTransferException e ) {
			throw new Exception( "ZoneTransferDao.test, Error while transfer! - " + e.toString() );
		} catch( Exception e ) {
			throw new Exception( "ZoneTransferDao.test, Zone transfer error! - " + e.toString() );
		}
	}
}
