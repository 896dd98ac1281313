/*
 * Wraps one JDBC Connection with auto-commit turned off and replays Record contents as INSERT,
 * UPDATE and DELETE text, plus TRUNCATE of table lists. Every write goes through executeQuiet,
 * which commits on success and rolls back on SQLException, and getConnection reopens the link from
 * the Configuration whenever the current one is not valid. An optional ConnectionListener is told
 * of connects and failures, and when one is set, connection errors are reported to it instead of
 * thrown. Names are double-quoted and every value is single-quoted as text, with embedded quotes
 * doubled.
 */
package com.quatano.jdbc;

import com.quatano.jdbc.exception.ConnectionException;
import com.quatano.jdbc.exception.QueryException;
import com.quatano.jdbc.exception.WrapperException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBWrapper {
	private static final Logger logger = Logger.getLogger(DBWrapper.class.getName());
	
    private Configuration mConfig;
    private Connection mConnection;
    /**
     * Null until setConnectionListener runs, so the constructors never notify a listener.
     */
    private ConnectionListener mConnectionListener;

    public interface ConnectionListener {
        void onConnected();
        void onDisconnected();
    }
    
    public void setConnectionListener(ConnectionListener cl) {
        mConnectionListener = cl;
    }
    
    /**
     * With no listener yet, a connection that rejects setAutoCommit makes this constructor throw
     * ConnectionException.
     */
    protected DBWrapper(Configuration configuration, Connection connection) throws ConnectionException {
        logger.log(Level.FINE, "Construction");
        setConfig(configuration);
        setConnection(connection);
    }
    protected DBWrapper(Configuration configuration) {
        logger.log(Level.FINE, "Construction");
        setConfig(configuration);
        // Failures are swallowed here since no listener exists yet, which can leave mConnection
        // null.
        setConnection();
    }
    protected void cleanup() {
        logger.log(Level.FINE, "Destruction");
        disconnect();
    }
    protected Connection getConnection() {
    	try {
    		// Reconnects lazily; if that fails, the old or null connection is still returned.
    		if(!isConnected()) {
    			setConnection();
    		}
    	} catch(Exception e) {
    		if(mConnectionListener != null) {
    			mConnectionListener.onDisconnected();
    		}
    	}
    	return mConnection;
    }
    protected void setConnection(Connection connection) throws ConnectionException {
        mConnection = connection;
        try {
            if (mConnection != null) {
                // Auto-commit off lets executeQuiet and execute decide when to commit or roll
                // back.
                mConnection.setAutoCommit(false);
                if(mConnectionListener != null) {
                    mConnectionListener.onConnected();
                }
            }
        } catch (SQLException e) {
        	String error = "Bad connection received: " + e.getMessage();
        	if(mConnectionListener == null) {
                throw new ConnectionException(error);
        	} else {
        		mConnectionListener.onDisconnected();
        		logger.log(Level.WARNING, error);
        	}
        }
    }
    private void setConnection() {
        try {
            // External connections are reused as they are; a null one fails at setAutoCommit and
            // lands in the catch.
            if (mConfig.getExternalConnection()) {
                mConnection = mConfig.getConnection();
            } else {
                mConnection = DriverManager.getConnection(mConfig.getUrl(), mConfig.getProperties());
            }
            mConnection.setAutoCommit(false);
            if (mConnectionListener != null) {
                mConnectionListener.onConnected();
            }
        } catch(Exception e) {
            if (mConnectionListener != null) {
                mConnectionListener.onDisconnected();
            }
        }
    }
    protected void setConfig(Configuration configuration) {
        mConfig = configuration;
    }
    private void disconnect() {
        try {
            // Only a connection that still reports valid is closed; close errors are just logged.
            if (mConnection != null && isConnected()) {
                mConnection.close();
            }
        } catch (Exception e) {
        	logger.log(Level.WARNING, e.getMessage());
        }
    }
    protected boolean isConnected() {
        if (mConnection != null)
            try {
	            // A timeout of 0 means isValid applies no time limit; any exception counts as not
	            // connected.
	            return mConnection.isValid(0) && !mConnection.isClosed();
            } catch (Exception e) {
                logger.log(Level.WARNING, e.getMessage());
            }
        return false;
    }
    // Escape a value for use inside a single-quoted SQL literal
    private static String literal(Object value) {
        // String.valueOf turns null into the text null, and O'Brien becomes O''Brien.
        return String.valueOf(value).replace("'", "''");
    }
    // Escape a name for use inside a double-quoted SQL identifier
    private static String identifier(Object name) {
        return String.valueOf(name).replace("\"", "\"\"");
    }
    /**
     * For table users and new values {id=1, name=Ann} this builds INSERT INTO "users" ("id",
     * "name"), a newline, then VALUES ('1', 'Ann'); columns and values come from the same loop, so
     * they stay paired whatever order the HashMap yields.
     */
    protected void insert(Record record) throws WrapperException {
        String into = "INSERT INTO \"" + identifier(record.mTableName) + "\" (";
        String vals = "VALUES (";
        for (String key : record.mNewValues.keySet()) {
            into += "\"" + identifier(key) + "\", ";
            vals += "'" + literal(record.mNewValues.get(key)) + "', ";
        }
        // Truncate excessive ", "s
        into = into.substring(0, into.length() - 2) + ")" + "\n";
        // Both trims assume at least one new value, so that a trailing ", " exists to cut.
        vals = vals.substring(0, vals.length() - 2) + ")";
        String sql = into + vals;
        // Extras are appended verbatim, unescaped, after the VALUES list.
        if (!record.mExtras.isEmpty())
            sql += " " + record.mExtras;
        try {
			executeQuiet(sql);
		} catch (QueryException e) {
			throw new WrapperException(e.getMessage());
		}
    }
    protected void update(Record record) throws WrapperException {
        String tableString = "UPDATE \"" + identifier(record.mTableName) + "\"";
        String setString = " SET ";
        String whereString = " WHERE ";
        // SET
        for (String key : record.mNewValues.keySet()) {
            // Every value is written as a string literal, so {age=30} gives "age"='30' and the
            // database must accept the text form.
            setString += "\"" + identifier(key) + "\"='" + literal(record.mNewValues.get(key)) + "', ";
        }
        setString = setString.substring(0, setString.length() - 2) + "\n";
        // WHERE
        for (String key : record.mMatchValues.keySet()) {
            // With the single match key that Record parsing produces, this yields WHERE "id"='7'.
            whereString += "\"" + identifier(key) + "\"='" + literal(record.mMatchValues.get(key)) + "', ";
        }
        whereString = whereString.substring(0, whereString.length() - 2);
        // UPDATE str SET str WHERE str
        String sql = tableString + setString + whereString;
        if (!record.mExtras.isEmpty())
            sql += " " + record.mExtras;
        try {
			executeQuiet(sql);
		} catch (QueryException e) {
			throw new WrapperException(e.getMessage());
		}
    }
    protected void delete(Record record) throws WrapperException {
        // Unlike insert and update, the DELETE text ends with a semicolon and takes no extras.
        String sql = "DELETE FROM \"" + identifier(record.mTableName) + "\" WHERE ";
        for (String key : record.mMatchValues.keySet()) {
            sql += "\"" + identifier(key) + "\"='" + literal(record.mMatchValues.get(key)) + "', ";
        }
        // Truncate excessive ", "s
        sql = sql.substring(0, sql.length() - 2) + ";";
        try {
			executeQuiet(sql);
		} catch (QueryException e) {
			throw new WrapperException(e.getMessage());
		}
    }
    /**
     * Empties all listed tables in one TRUNCATE statement with CASCADE, e.g. ["a", "b"] gives
     * TRUNCATE "a", "b" CASCADE; an empty list sends nothing.
     */
    protected void flush(ArrayList<String> tableList) throws WrapperException {
        String sql = "TRUNCATE ";
        for(String tName : tableList) {
            sql += "\"" + identifier(tName) + "\", ";
        }
        try {
        	if(!tableList.isEmpty()) {
	        	executeQuiet(sql.substring(0, sql.length() - 2) + " CASCADE");
        	}
        } catch (QueryException e) {
			throw new WrapperException("Failed to flush table(s): " + e.getMessage());	
		}
    }
    
    protected void executeQuiet(String sql) throws QueryException {
    	// Try-with-resources closes the statement; the explicit commit is needed because
    	// auto-commit was turned off.
    	try (Statement statement = getConnection().createStatement()) {
    		statement.executeUpdate(sql);
    		getConnection().commit();
    	} catch(SQLException e) {
    		try {
    			getConnection().rollback();
    		} catch(Exception f) {
    			// If the rollback itself fails, its message replaces the original query error.
    			throw new QueryException(f.getMessage()); 
    		}
    		throw new QueryException(e.getMessage());
    	}
    }
    /**
     * Commits right after the query and hands back the open ResultSet for the caller to read and
     * close. Rolls back on SQLException, so a failed query leaves the connection usable.
     */
    protected ResultSet execute(String sql) throws SQLException {
    	try {
    		ResultSet rs = getConnection().createStatement().executeQuery(sql);
    		getConnection().commit();
    		return rs;
    	} catch(SQLException e) {
    		getConnection().rollback();
    		throw e;
    	}
    }
}
