package dbutil.lib;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLTimeoutException;
import java.sql.Statement;

/*****************************************************************************
 * RowSet
 *
 */

public class RowSet implements AutoCloseable {
// parameters
private Database database=null; // calling Database object
/**
 * Holds either a plain Statement or a PreparedStatement, depending on whether open() was given
 * parameters.
 */
private Statement statement=null; // JDBC Statement object
/**
 * Public so callers can reach the JDBC result directly. It is null before open(), after a failed
 * open() and after close().
 */
public ResultSet rs=null; // JDBC ResultSet object, record/column data

/*****************************************************************************
 * RowSet.RowSet
 *
 * @param db
 */

public RowSet(Database db)
{
	// The Database supplies the connection, the query timeout and error printing. A RowSet never
	// closes it except after a query timeout.
	database=db;
}

/*****************************************************************************
 * RowSet.open
 *
 * @param sqlStmt
 * @param params
 * @return
 */

public boolean open(String sqlStmt,Object... params)
{
	// Returns false instead of throwing. If createStatement fails it returns null, and the
	// resulting NullPointerException lands in the generic catch below. A statement and result set
	// left open by an earlier open() are closed first.
	close();
	try{
		statement=database.createStatement(sqlStmt,params);
		// Any non-null array, even an empty one, takes the prepared path. createStatement then
		// returns a PreparedStatement, so the cast holds.
		if(params!=null)
			rs=((PreparedStatement)statement).executeQuery();
		else rs=statement.executeQuery(sqlStmt);
		return true;
	}
	catch(SQLTimeoutException e){
		// A timeout closes this statement and also the whole Database connection. Every other
		// RowSet and statement on that Database becomes unusable too.
		close();
		database.close();
	}
	catch(Exception e) {
		// On any other failure only this statement is released. rs stays null, so a later next()
		// returns false.
		close();
	}
	return false;
}

/*****************************************************************************
 * RowSet.open
 *
 * @param sqlStmt
 * @return
 */

public boolean open(String sqlStmt)
{
	// A null params array selects a plain Statement, so the SQL runs as given with no binding.
	return open(sqlStmt,null);
}

/*****************************************************************************
 * RowSet.close
 */

@Override
public void close()
{
	// Each close failure is ignored so the statement is still closed after the result set fails.
	// Calling close() twice is harmless because the fields are nulled.
	if(rs!=null){
		try{
			rs.close();
		} catch(Exception e){}
		rs=null;
	}
	if(statement!=null){
		try{
			statement.close();
		} catch(Exception e){}
		statement=null;
	}
}

/*****************************************************************************
 * RowSet.next
 *
 * @return
 */

public boolean next()
{
	// After a failed open() rs is null. The NullPointerException is caught here and reported as
	// "no more rows".
	try{
		return rs.next();
	} catch(Exception e){
		// A driver error ends the iteration and releases the statement. Later getters then fall
		// back to their defaults.
		close();
		return false;
	}
}

/*****************************************************************************
 * RowSet.getString
 *
 * @param columnLabel - column name
 * @return string value
 */

public String getString(String columnLabel)
{
	// SQL NULL and read errors both come back as "", so callers cannot tell them apart from an
	// empty column.
	String value="";
	try{
		value=rs.getString(columnLabel);
		if(value==null)
			value="";
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getString
 *
 * @param columnIndex - starting at 1
 * @return
 */

public String getString(int columnIndex)
{
	String value="";
	try{
		value=rs.getString(columnIndex);
		if(value==null)
			value="";
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getInt
 *
 * @param columnLabel
 * @return
 */

public int getInt(String columnLabel)
{
	// Errors return 0, the same value JDBC gives for SQL NULL. This holds for every numeric getter
	// below.
	int value=0;
	try{
		value=rs.getInt(columnLabel);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getInt
 *
 * @param columnIndex
 * @return
 */

public int getInt(int columnIndex)
{
	int value=0;
	try{
		value=rs.getInt(columnIndex);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getLong
 *
 * @param columnLabel
 * @return
 */

public long getLong(String columnLabel)
{
	long value=0;
	try{
		value=rs.getLong(columnLabel);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getLong
 *
 * @param columnIndex
 * @return
 */

public long getLong(int columnIndex)
{
	long value=0;
	try{
		value=rs.getLong(columnIndex);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getFloat
 *
 * @param columnLabel
 * @return
 */

public float getFloat(String columnLabel)
{
	float value=0;
	try{
		value=rs.getFloat(columnLabel);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getFloat
 *
 * @param columnIndex
 * @return
 */

public float getFloat(int columnIndex)
{
	float value=0;
	try{
		value=rs.getFloat(columnIndex);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getDouble
 *
 * @param columnLabel
 * @return
 */

public double getDouble(String columnLabel)
{
	double value=0;
	try{
		value=rs.getDouble(columnLabel);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getDouble
 *
 * @param columnIndex
 * @return
 */

public double getDouble(int columnIndex)
{
	double value=0;
	try{
		value=rs.getDouble(columnIndex);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getBoolean
 *
 * @param columnLabel
 * @return
 */

public boolean getBoolean(String columnLabel)
{
	// Errors and SQL NULL both give false.
	boolean value=false;
	try{
		value=rs.getBoolean(columnLabel);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getBoolean
 *
 * @param columnIndex
 * @return
 */

public boolean getBoolean(int columnIndex)
{
	boolean value=false;
	try{
		value=rs.getBoolean(columnIndex);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getObject
 *
 * @param columnLabel
 * @return
 */

public Object getObject(String columnLabel)
{
	// Unlike the other getters, this one returns null both for SQL NULL and on error.
	Object value=null;
	try{
		value=rs.getObject(columnLabel);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.getObject
 *
 * @param columnIndex
 * @return
 */

public Object getObject(int columnIndex)
{
	Object value=null;
	try{
		value=rs.getObject(columnIndex);
	} catch(Exception e){
		database.printError(e);
	}
	return value;
}

/*****************************************************************************
 * RowSet.str2bool
 *
 * @param columnLabel
 * @return
 */

public boolean str2bool(String columnLabel)
{
	// A NULL column reaches toBoolean as "", never as null.
	return StringUtils.toBoolean(getString(columnLabel));
}

/*****************************************************************************
 * RowSet.int2bool
 *
 * @param columnLabel
 * @return
 */

public boolean int2bool(String columnLabel)
{
	// A NULL or unreadable column reaches toBoolean as 0.
	return StringUtils.toBoolean(getInt(columnLabel));
}

} // class RowSet
