package dbutil.lib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLTimeoutException;
import java.sql.Statement;

/*****************************************************************************
 * Database
 *
 *
 */

public class Database implements AutoCloseable {
// parameters
public Connection connection=null; // JDBC Connection object
/**
 * The query timeout in seconds, applied to every statement. 0 means no limit in JDBC.
 */
public int timeout=0; // JDBC timeout setting
public boolean debug=false; // debug mode
/**
 * Only tracks whether a connection was set. isBroken() still probes the server because a set
 * connection can drop.
 */
private boolean connected=false; // true once a connection is set

/*****************************************************************************
 * Database.Database
 */

public Database() {}

/*****************************************************************************
 * Database.Database
 *
 * @param d - debug mode
 */

public Database(boolean d)
{
	debug=d;
}

/*****************************************************************************
 * Database.connect
 *
 * @param driverName
 * @param dbURL
 * @param username
 * @param passwd
 * @return
 */

public boolean connect(String driverName,String dbURL,String username,String passwd)
{
	try{
		// Loads and registers the driver class by name so DriverManager can find it for the URL.
		Class.forName(driverName);
		connection=DriverManager.getConnection(dbURL,username,passwd);
		// Set only after getConnection succeeds, so a failed connect leaves the flag false.
		connected=true;
		return true;
	} catch(Exception e) {
		printError(e);
	}
	return false;
}

/*****************************************************************************
 * Database.connectWithTimeout
 *
 * @param driverName
 * @param dbURL
 * @param username
 * @param passwd
 * @param seconds
 * @return
 */

public boolean connectWithTimeout(String driverName,String dbURL,String username,String passwd,int seconds)
{
	// The timeout is kept even if connect fails. close() resets it to 0.
	timeout=seconds;
	return connect(driverName,dbURL,username,passwd);
}

/*****************************************************************************
 * Database.setConnection
 *
 * @param dbConnection
 */

public void setConnection(Connection dbConnection)
{
	connection=dbConnection;
	// Marks the object connected without checking the supplied connection. A null here makes later
	// calls fail inside their catch blocks.
	connected=true;
}

/*****************************************************************************
 * Database.connectH2
 *
 * @param dbURL
 * @param username
 * @param passwd
 * @return
 */

public boolean connectH2(String dbURL,String username,String passwd)
{
	return connect("org.h2.Driver",dbURL,username,passwd);
}

/*****************************************************************************
 * Database.connectMariaDb
 *
 * @param dbURL
 * @param username
 * @param passwd
 * @return
 */

public boolean connectMariaDb(String dbURL,String username,String passwd)
{
	return connect("org.mariadb.jdbc.Driver",dbURL,username,passwd);
}

/*****************************************************************************
 * Database.close
 */

@Override
public void close()
{
	if(connection!=null){
		try{
			connection.close();
		} catch(Exception e){}
		connection=null;
	}
	// Resetting the timeout means a reused Database runs without a limit unless connectWithTimeout
	// is called again.
	connected=false;
	timeout=0;
}

/*****************************************************************************
 * Database.printError
 *
 * @param e
 */

public void printError(Exception e)
{
	// Errors are silent unless debug is on, so most failures show up only as false, 0 or ""
	// results.
	if(debug)
		System.out.println("Database.printError, "+e.toString());
}

/*****************************************************************************
 * Database.isBroken
 *
 * @return
 */

public boolean isBroken()
{
	if(!connected) // not connected
		return true;
	// queryInt returns 0 for any failure, including no rows or a dropped connection, so anything
	// other than 1 counts as broken.
	if(queryInt("select 1")!=1) // errors
		return true;
	return false;
}

/*****************************************************************************
 * Database.setAutoCommit
 *
 * @param b
 */

public void setAutoCommit(boolean b)
{
	// Failures here are dropped without even a debug message.
	try{
		connection.setAutoCommit(b);
	} catch(Exception e){}
}

/*****************************************************************************
 * Database.commit
 */

public void commit()
{
	try{
		connection.commit();
	} catch(Exception e){
		printError(e);
	}
}

/*****************************************************************************
 * Database.rollback
 */

public void rollback()
{
	try{
		connection.rollback();
	} catch(Exception e){
		printError(e);
	}
}

/*****************************************************************************
 * Database.prepare
 *
 * @param sqlStmt
 * @return
 */

public PreparedStatement prepare(String sqlStmt)
{
	PreparedStatement stmt=null;
	try{
		// If setQueryTimeout throws, the already created statement is still returned. It is null
		// only when preparing fails.
		stmt=connection.prepareStatement(sqlStmt);
		stmt.setQueryTimeout(timeout);
	} catch(Exception e){
		printError(e);
	}
	return stmt;
}

/*****************************************************************************
 * Database.createStatement
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public Statement createStatement(String sqlStmt,Object... params)
{
	Statement statement=null;
	PreparedStatement preparedStatement=null;
	try{
		// JDBC parameter positions start at 1. For params {"x", 5}, "x" binds to ?1 and 5 to ?2.
		if(params!=null){
			preparedStatement=connection.prepareStatement(sqlStmt);
			preparedStatement.setQueryTimeout(timeout);
			for(int i=0;i<params.length;i++)
				preparedStatement.setObject(i+1,params[i]);
			return preparedStatement;
		}
		else statement=connection.createStatement();
		// Reached only for a plain Statement. The prepared branch returned above.
		statement.setQueryTimeout(timeout);
		return statement;
	} catch(Exception e){
		printError(e);
		try{
			if(preparedStatement!=null) preparedStatement.close();
			if(statement!=null) statement.close();
		} catch(Exception e2){}
	}
	// Callers must handle null. RowSet.open and update rely on the NullPointerException being
	// caught.
	return null;
}

/*****************************************************************************
 * Database.update
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public boolean update(String sqlStmt,Object... params)
{
	// The statement created here is closed when the update ends, failed or not.
	try(Statement statement=createStatement(sqlStmt,params)){
		// Same rule as RowSet.open: any non-null array, even an empty one, means a prepared
		// statement.
		if(params!=null){ // prepared statement, parameters
			((PreparedStatement)statement).executeUpdate();
			return true;
		}
		statement.executeUpdate(sqlStmt);
		return true;
	}
	catch(SQLTimeoutException e){
		// A timeout closes the whole connection, so isBroken() reports true afterwards.
		printError(e);
		close();
	}
	catch(Exception e){
		printError(e);
	}
	return false;
}

/*****************************************************************************
 * Database.update
 *
 * @param sqlStmt
 * @return
 */

public boolean update(String sqlStmt)
{
	return update(sqlStmt,null);
}

/*****************************************************************************
 * Database.updateOrFail
 *
 * @param sqlStmt
 * @param params
 * @throws Exception
 */

public void updateOrFail(String sqlStmt,Object... params) throws Exception
{
	// Closes the connection before throwing, so callers must reconnect before issuing further
	// statements.
	if(!update(sqlStmt,params)){
		close();
		throw new Exception("DB error!");
	}
}

/*****************************************************************************
 * Database.updateOrFail
 *
 * @param sqlStmt
 * @throws Exception
 */

public void updateOrFail(String sqlStmt) throws Exception
{
	if(!update(sqlStmt,null)){
		close();
		throw new Exception("DB error!");
	}
}

/*****************************************************************************
 * Database.updateThenClose
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public boolean updateThenClose(String sqlStmt,Object... params)
{
	// The connection is closed whether or not the update succeeded.
	boolean rc=update(sqlStmt,params);
	close();
	return rc;
}

/*****************************************************************************
 * Database.updateThenClose
 *
 * @param sqlStmt
 * @return
 */

public boolean updateThenClose(String sqlStmt)
{
	boolean rc=update(sqlStmt,null);
	close();
	return rc;
}

/*****************************************************************************
 * Database.queryString
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public String queryString(String sqlStmt,Object... params)
{
	String value="";
	// queryRowSet returns null when there are no rows. try-with-resources skips closing a null
	// resource, and the NullPointerException from getString is swallowed, leaving "".
	try(RowSet rs=queryRowSet(sqlStmt,params)){
		value=rs.getString(1);
	} catch(Exception e){}
	return value;
}

/*****************************************************************************
 * Database.queryString
 *
 * @param sqlStmt
 * @return
 */

public String queryString(String sqlStmt)
{
	return queryString(sqlStmt,null);
}

/*****************************************************************************
 * Database.queryInt
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public int queryInt(String sqlStmt,Object... params)
{
	int value=0;
	// No rows, SQL NULL and errors all yield 0. This also applies to the numeric and boolean
	// queries below.
	try(RowSet rs=queryRowSet(sqlStmt,params)){
		value=rs.getInt(1);
	} catch(Exception e){}
	return value;
}

/*****************************************************************************
 * Database.queryInt
 *
 * @param sqlStmt
 * @return
 */

public int queryInt(String sqlStmt)
{
	return queryInt(sqlStmt,null);
}

/*****************************************************************************
 * Database.queryLong
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public long queryLong(String sqlStmt,Object... params)
{
	long value=0;
	try(RowSet rs=queryRowSet(sqlStmt,params)){
		value=rs.getLong(1);
	} catch(Exception e){}
	return value;
}

/*****************************************************************************
 * Database.queryLong
 *
 * @param sqlStmt
 * @return
 */

public long queryLong(String sqlStmt)
{
	return queryLong(sqlStmt,null);
}

/*****************************************************************************
 * Database.queryFloat
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public float queryFloat(String sqlStmt,Object... params)
{
	float value=0;
	try(RowSet rs=queryRowSet(sqlStmt,params)){
		value=rs.getFloat(1);
	} catch(Exception e){}
	return value;
}

/*****************************************************************************
 * Database.queryFloat
 *
 * @param sqlStmt
 * @return
 */

public float queryFloat(String sqlStmt)
{
	return queryFloat(sqlStmt,null);
}

/*****************************************************************************
 * Database.queryDouble
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public double queryDouble(String sqlStmt,Object... params)
{
	double value=0;
	try(RowSet rs=queryRowSet(sqlStmt,params)){
		value=rs.getDouble(1);
	} catch(Exception e){}
	return value;
}

/*****************************************************************************
 * Database.queryDouble
 *
 * @param sqlStmt
 * @return
 */

public double queryDouble(String sqlStmt)
{
	return queryDouble(sqlStmt,null);
}

/*****************************************************************************
 * Database.queryBoolean
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public boolean queryBoolean(String sqlStmt,Object... params)
{
	boolean value=false;
	try(RowSet rs=queryRowSet(sqlStmt,params)){
		value=rs.getBoolean(1);
	} catch(Exception e){}
	return value;
}

/*****************************************************************************
 * Database.queryBoolean
 *
 * @param sqlStmt
 * @return
 */

public boolean queryBoolean(String sqlStmt)
{
	return queryBoolean(sqlStmt,null);
}

/*****************************************************************************
 * Database.queryObject
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public Object queryObject(String sqlStmt,Object... params)
{
	// No rows or an error give null, the same as an SQL NULL in the first column.
	Object value=null;
	try(RowSet rs=queryRowSet(sqlStmt,params)){
		value=rs.getObject(1);
	} catch(Exception e){}
	return value;
}

/*****************************************************************************
 * Database.queryObject
 *
 * @param sqlStmt
 * @return
 */

public Object queryObject(String sqlStmt)
{
	return queryObject(sqlStmt,null);
}

/*****************************************************************************
 * Database.openRowSet
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public RowSet openRowSet(String sqlStmt,Object... params)
{
	RowSet rs=new RowSet(this);
	// The open() result is ignored. A failed open yields a RowSet whose next() returns false.
	rs.open(sqlStmt,params);
	return rs;
}

/*****************************************************************************
 * Database.openRowSet
 *
 * @param sqlStmt
 * @return
 */

public RowSet openRowSet(String sqlStmt)
{
	RowSet rs=new RowSet(this);
	rs.open(sqlStmt);
	return rs;
}

/*****************************************************************************
 * Database.queryRowSet
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public RowSet queryRowSet(String sqlStmt,Object... params)
{
	RowSet rs=openRowSet(sqlStmt,params);
	// On success the cursor already stands on the first row. Callers must call getters before
	// next() and must close the returned RowSet.
	if(!rs.next()){ // no records
		rs.close();
		return null;
	}
	return rs;
}

/*****************************************************************************
 * Database.queryRowSet
 *
 * @param sqlStmt
 * @return
 */

public RowSet queryRowSet(String sqlStmt)
{
	RowSet rs=openRowSet(sqlStmt);
	if(!rs.next()){ // no records
		rs.close();
		return null;
	}
	return rs;
}

/*****************************************************************************
 * Database.queryStrBool
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public boolean queryStrBool(String sqlStmt,Object... params)
{
	// No rows, NULL and errors all reach toBoolean as "".
	return StringUtils.toBoolean(queryString(sqlStmt,params));
}


/*****************************************************************************
 * Database.queryStrBool
 *
 * @param sqlStmt
 * @return
 */

public boolean queryStrBool(String sqlStmt)
{
	return StringUtils.toBoolean(queryString(sqlStmt,null));
}

/*****************************************************************************
 * Database.queryIntBool
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public boolean queryIntBool(String sqlStmt,Object... params)
{
	// No rows, NULL and errors all reach toBoolean as 0.
	return StringUtils.toBoolean(queryInt(sqlStmt,params));
}


/*****************************************************************************
 * Database.queryIntBool
 *
 * @param sqlStmt
 * @return
 */

public boolean queryIntBool(String sqlStmt)
{
	return StringUtils.toBoolean(queryInt(sqlStmt,null));
}

/*****************************************************************************
 * Database.connectFailed
 *
 * @return
 */

public boolean connectFailed()
{
	return isBroken();
}

/*****************************************************************************
 * Database.isConnected
 *
 * @return
 */

public boolean isConnected()
{
	return !isBroken();
}

/*****************************************************************************
 * Database.execute
 *
 * @param sqlStmt
 * @return
 */

public boolean execute(String sqlStmt)
{
	return update(sqlStmt);
}

/*****************************************************************************
 * Database.query
 *
 * @param sqlStmt
 * @return
 */

public RowSet query(String sqlStmt)
{
	return openRowSet(sqlStmt);
}

/*****************************************************************************
 * Database.queryFirst
 *
 * @param sqlStmt
 * @return
 */

public RowSet queryFirst(String sqlStmt)
{
	return queryRowSet(sqlStmt);
}

} // class Database
