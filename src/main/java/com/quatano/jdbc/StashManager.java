package com.quatano.jdbc;

import com.quatano.jdbc.exception.ConnectionException;
import com.quatano.jdbc.exception.QueryException;
import com.quatano.jdbc.exception.WrapperException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StashManager {

	private final static Logger logger = Logger.getLogger(DBWrapper.class.getName());
	
	private Configuration mConfig;
	private DBWrapper mDbWrapper;
	private ArrayList<Table> tables = new ArrayList<Table>();
	
// Construction
	
	protected StashManager(final Configuration configuration, final Connection connection) throws ConnectionException {
		logger.log(Level.FINE, "Construction");
		mConfig    = configuration;
		mDbWrapper = new DBWrapper(configuration, connection);
		collectDBTables();
	}
	
	protected StashManager(final Configuration configuration) {
		logger.log(Level.FINE, "Construction");
		mConfig    = configuration;
		mDbWrapper = new DBWrapper(configuration);
		collectDBTables();
	}
	
	// Destruction
	
	protected void cleanup() 
	{
		logger.log(Level.FINE, "Destruction");

		for(Table table : tables)
		{
			table.cleanup();
		}
		tables.clear();
		getDbWrapper().cleanup();
	}
	
// Connection-Handling Methods
	
	private DBWrapper getDbWrapper() 
	{
		if (mDbWrapper == null)
		{
			mDbWrapper = new DBWrapper(mConfig);
		}
		return mDbWrapper;
	}
	
	protected boolean getStashFlag() 
	{
		return mConfig.getStashingEnabled();
	}
	public void setConnectionListener(DBWrapper.ConnectionListener cl)
	{
		getDbWrapper().setConnectionListener(cl);
	}
	
	protected void setConnection(Connection connection) throws ConnectionException 
	{
		// Avoid reloading when same connection is set twice
		if (getDbWrapper().getConnection() == null || !getDbWrapper().getConnection().equals(connection)) 
		{
			getDbWrapper().setConnection(connection);
			collectDBTables();
		}
	}
	
	protected void setConfig(Configuration configuration) 
	{
		this.mConfig = configuration;
		this.getDbWrapper().setConfig(configuration);
		collectDBTables();
	}
	
	protected boolean isConnected() 
	{
		if (getDbWrapper() != null) 
		{
			return getDbWrapper().isConnected();
		} else 
		{
			return false;
		}
	}
	
	/**
	 * Rebuilds tables from the connection's metadata in foreign-key order, so every table comes
	 * after the tables it references. A metadata failure is only logged and leaves tables empty.
	 * Pending records move to the reloaded table of the same name.
	 */
	private void collectDBTables()
	{
		// A new list is assigned rather than the old one cleared, so the previous tables and their
		// pending records can still be read below.
		ArrayList<Table> previousTables = tables;
		tables = new ArrayList<Table>();
		// Cleared so getSortedTableList rebuilds its names from the new table order.
		sortedTableNameList.clear();
		ArrayList<Table> unSorted = new ArrayList<Table>();
		DatabaseMetaData dbmd;
		try {
			dbmd = getDbWrapper().getConnection().getMetaData();
			String[] types = { "TABLE" };
			ResultSet rs = dbmd.getTables(null, null, "%", types);
			while(rs.next())
			{
				Table tmpTable = new Table(rs.getString("TABLE_NAME"));
				tmpTable.collectTableData(dbmd);
				unSorted.add(tmpTable);
			}
			rs.close();
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage());
		}
		
		// Sort tables based on FK relationships
		while(!unSorted.isEmpty())
		{
			// A table is moved only once every table it references is already in tables. Tables
			// with foreign keys wait until at least one table has been placed.
			int placed = tables.size();
			for (int i=0; i<unSorted.size(); i++)
			{
				// If current table has no FK constraints, it can be added to database immediately.
				if (unSorted.get(i).mForeignKeyConstraints.isEmpty())
				{
					tables.add(unSorted.get(i));
					unSorted.remove(i);
				} else if (!unSorted.get(i).mForeignKeyConstraints.isEmpty() && !tables.isEmpty()) {
					// Avoid checking if sorted table array is empty
				
					boolean valid = true;
					for (String fk_Constraint_table : unSorted.get(i).mForeignKeyConstraints.keySet())
					{
						boolean found = false;
						for (Table table:tables)
						{
							if (fk_Constraint_table.equals(table.mName))
							{
								found = true;
							}
						}
						valid &= found;
					}
					if (valid)
					{
						// All foreign key constraints satisfied, so table can be added to database
						tables.add(unSorted.get(i));
						unSorted.remove(i);
					}
				}
			}
			// Tables that reference themselves or each other can never be placed above, so once a
			// pass places nothing they follow in the order they were read.
			if (placed == tables.size())
			{
				tables.addAll(unSorted);
				unSorted.clear();
			}
		}
		
		for (Table previous : previousTables)
		{
			Table reloaded = getTable(previous.mName);
			if (reloaded != null)
			{
				reloaded.mPendingRecords = previous.mPendingRecords;
			}
		}
	}
	
	/**
	 * Returns false as soon as a table references a table placed after it.
	 */
	protected boolean validateTableOrder()
	{
		for (int i=0; i < tables.size(); i++)
		{
			for (String fkConstraint : tables.get(i).mForeignKeyConstraints.keySet())
			{
				for (int j=tables.size()-1; j > i; j--)
				{
					if (tables.get(j).mName.equals(fkConstraint))
					{
						System.out.println("INVALID ORDERING DETECTED @ " + tables.get(i).mName + ":" + fkConstraint);
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private ArrayList<String> sortedTableNameList = new ArrayList<String>();
	/**
	 * Built lazily from tables and cached until collectDBTables reloads the tables.
	 */
	protected ArrayList<String> getSortedTableList()
	{
		if(sortedTableNameList.isEmpty())
		{
			for (int i=0; i<tables.size(); i++)
			{
				sortedTableNameList.add(tables.get(i).mName);
			}
		}
	return sortedTableNameList;
	}
	
	protected Table getTable(String tablename)
	{
		for (Table table : tables)
		{
			if (table.mName.equals(tablename))
			{
				return table;
			}
		}
		return null;
	}
	
	protected boolean hasTable(String tablename)
	{
		return getTable(tablename) != null;
	}
	
	
	/**
	 * Drains every pending record in foreign-key table order, so referenced rows come before the
	 * rows that depend on them.
	 */
	protected ArrayList<Record> getStash()
	{
		ArrayList<Record> recordList = new ArrayList<Record>();
		for (int i=0;i<tables.size();i++)
		{
			// get() removes the record, so always take the first one
			while (!tables.get(i).mPendingRecords.isEmpty())
			{
				recordList.add(tables.get(i).get(0));
			}
		}
		return recordList;
	}
	
	/**
	 * Returns the primary-key values of the records actually written. When the stash is non-empty,
	 * it is drained and the new record is written before the stashed ones. Any record that fails
	 * again is stashed again by write.
	 */
	protected List<String> put(Record record) {
		List<String> list = new ArrayList<String>();
		if (mConfig.getStashingEnabled()) {
			if(stashEmpty()) {
				if (write(record)) {
					list.add(record.getPKValue(
							getTable(record.mTableName).mPKColumnName));
				}
			} else
			{
				ArrayList<Record> recordList = getStash();
				if (write(record)) {
					list.add(record.getPKValue(
							getTable(record.mTableName).mPKColumnName));
				}
				for (int i=0; i<recordList.size(); i++)
				{
					if (write(recordList.get(i))) {
					list.add(recordList.get(i).getPKValue(
							getTable(recordList.get(i).mTableName).mPKColumnName));
					}
				}
			}
		} else {
			if (write(record)) {
				list.add(record.getPKValue(
						getTable(record.mTableName).mPKColumnName));
			}
		}
		// Stashing switches itself off once every stashed record has gone through.
		if (stashEmpty()) {
			mConfig.setStashingEnabled(false);
		}
		return list;
	}
	
	/**
	 * Returns true only if the record was written, or, with writing disabled, if its table is known
	 * and it validates.
	 * Otherwise the record ends up in its table's stash.
	 */
	protected boolean write(Record record) {
		boolean success = false;
		// Only try to write if writing is enabled in mConfig
		if(mConfig.getWritingEnabled()) {
			try {
				if(validateRecord(record)) {
					wrappedWriter(record);
					success = true; } 
				  else {
					stash(record); }
			} catch (SQLException e) {
				// Enable stashing if an error occurs when writing to db
				logger.log(Level.WARNING, "Writing failed: "+e.getMessage());
				mConfig.setStashingEnabled(true);
				stash(record);
			}
		} else {
			// If writing is disabled we have to assume writing isn't possible
			// for any reason. Just check if it's valid, and return results.
			logger.log(Level.ALL, "Writing disabled, return array of acceptable values.");
			if(hasTable(record.mTableName) && validateRecord(record)) {
				success = true; } 
			else {
				stash(record); }
		}
		return success;
	}
	
	protected void wrappedWriter(Record record) throws WrapperException, QueryException
	{
		switch(record.mTransactionType)
		{
			case INSERTION :
				try{
					getDbWrapper().insert(record);
				} catch (WrapperException w)
				{
					throw new WrapperException(w.getMessage());
				}
				break;
				
			case UPDATE:
				try {
					getDbWrapper().update(record);
				} catch(WrapperException w)
				{
					throw new WrapperException(w.getMessage());
				}
				break;
			
			case DELETION:
				try {
					getDbWrapper().delete(record);
				} catch(WrapperException w)
				{
					throw new WrapperException(w.getMessage());
				}
				break;
			// Records of any other transaction type run their original SQL text unchanged.
			default:
				try {
					getDbWrapper().executeQuiet(record.mOriginal);
				} catch (QueryException q)
				{
					throw new QueryException(q.getMessage());
				}
		}
		// The table check runs after the database call, so the statement has already been issued
		// when this exception is thrown.
		if(!hasTable(record.mTableName))
		{
			throw new WrapperException("Table '" + record.mTableName + "' not found in database.");
		}
	}

	/**
	 * Names unknown to this database are dropped, and the wrapper is not called when none remain.
	 */
	protected void flush(String[] _tables) {
		ArrayList<String> tableNames = new ArrayList<String>();
		for (int i=0; i<_tables.length; i++)
			if (hasTable(_tables[i]))
			{
				tableNames.add(_tables[i]);
			}
		try {
			if(!tableNames.isEmpty()) {
			getDbWrapper().flush(tableNames); }
		} catch (WrapperException e) {
			logger.log(Level.WARNING, "Flush(): Some tables not found in database");
		}
	}
	
	protected void flush()
	{
		ArrayList<String> tableNames = new ArrayList<String>();
		for (Table table:tables)
		{
			tableNames.add(table.mName);
		}
		
		try {
			getDbWrapper().flush(tableNames); 
		} catch(WrapperException e)
		{
			logger.log(Level.WARNING, "Flush(): Some tables not found in database");
		}
		
	}
	
	protected ResultSet execute(String sql)
	{
		ResultSet rs = null;
		try {
			rs = getDbWrapper().execute(sql);
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getMessage());
		}
		return rs;
	}
	
	// Validation only takes place while stashing is enabled
	protected boolean validateRecord(Record record)
	{
		if (mConfig.getStashingEnabled())
		{
			if (!hasTable(record.mTableName))
			{
				return false;
			} else {
				Table table = getTable(record.mTableName);
				ArrayList<String> tablePkValues = table.getPKValues();
				switch(record.mTransactionType)
				{
					case INSERTION:
									// Make sure ID number does not already exist
									if (tablePkValues.contains(record.getPKValue(table.mPKColumnName)))
									{
										logger.log(Level.WARNING, "Record failed to validate (INSERT): id value '" + record.getPKValue(table.mPKColumnName) + "' already exists");
										return false;
									}
									for(String fk_table : table.mForeignKeyConstraints.keySet())
									{
										ArrayList<String>fkTablePkValues = getTable(fk_table).getPKValues(); 
										// The foreign-key map gives the local column name, which
										// is then looked up among the record's new values.
										String fkConstraintValue = record.mNewValues.get(table.mForeignKeyConstraints.get(fk_table));
										//Check to see if the required foreign key exists
										if(fkConstraintValue == null)
										{
											logger.log(Level.WARNING, "Record failed to validate: missing foreign key - " + fkConstraintValue);
											return false;
										}
										if (!fkTablePkValues.contains(fkConstraintValue))
										{
											logger.log(Level.WARNING, "Record failed to validate: invalid foreign key - " + fkConstraintValue);
											return false;
										}
									}
									break;
					case UPDATE:
									// Make sure ID number does exist
									if (!tablePkValues.contains(record.getPKValue(table.mPKColumnName)))
									{
										logger.log(Level.WARNING, "Record failed to validate (UPDATE): id value '" + record.getPKValue(table.mPKColumnName) + "' doesn't exist");
										return false;
									}
									for(String fk_table : table.mForeignKeyConstraints.keySet())
									{
										ArrayList<String>fkTablePkValues = getTable(fk_table).getPKValues(); 
										String fkConstraintValue = record.mNewValues.get(table.mForeignKeyConstraints.get(fk_table));
										//Check to see if the required foreign key exists
										if(fkConstraintValue == null)
										{
											logger.log(Level.WARNING, "Record failed to validate: missing foreign key - " + fkConstraintValue);
											return false;
										}
										if (!fkTablePkValues.contains(fkConstraintValue))
										{
											logger.log(Level.WARNING, "Record failed to validate: invalid foreign key - " + fkConstraintValue);
											return false;
										}
									}
									break;
					case DELETION:
									// Make sure ID number does exist
									if (!tablePkValues.contains(record.getPKValue(table.mPKColumnName)))
									{
										logger.log(Level.WARNING, "Record failed to validate (DELETE): id value '" + record.getPKValue(table.mPKColumnName) + "' doesn't exist");
										return false;
									}
									break;
					default:
									break;
				}
			}
		}
	return true;
	}
	
	protected void stash(Record record)
	{
		for (Table table:tables)
		{
			if (table.mName.equals(record.mTableName))
			{
				table.stash(record);
			}
		}
	}
	
	protected boolean stashEmpty() {
		for(Table table : tables)
		{
			if (!table.mPendingRecords.isEmpty())
			{
				return false;
			}
		}
		return true;
	}
	
	protected int checkRecords(String tableName) {
		return getTable(tableName).mPendingRecords.size();
	}

	
// Database Information
	
	protected void print()
	{
		System.out.println("Printing Database Info :-");
		for (int i=0; i<tables.size(); i++)
		{
			System.out.println("\nTable: " + tables.get(i).mName + " PKColumn: " + tables.get(i).mPKColumnName);
			tables.get(i).print();		
		}
	}
	
	protected class Table {
		
		private final static Logger logger = Logger.getLogger(Table.class.getName());
	
		protected String mName = "";
		protected String mPKColumnName = "";
		protected HashMap<String, String> mForeignKeyConstraints = new HashMap<String, String>();
		private ArrayList<Record> mPendingRecords = new ArrayList<Record>();
		
		protected Table(String tableName) {
			logger.log(Level.FINE, "Construction");
			mName = tableName;
		}
		
		/**
		 * Only the foreign-key map is cleared; pending records are left in place.
		 */
		protected void cleanup() {
			logger.log(Level.FINE, "Destruction");
			mForeignKeyConstraints.clear();
		}
		
		private void collectTableData(DatabaseMetaData dbmd) {
			try {
				ResultSet rs = dbmd.getImportedKeys(null, null, mName);
				while(rs.next())
				{
					// Column 3 of getImportedKeys is the referenced table name and column 8 is the
					// local foreign-key column. Keying by referenced table keeps one column per
					// referenced table.
					mForeignKeyConstraints.put(rs.getString(3), rs.getString(8));
				}
				rs.close();
		
				rs = dbmd.getPrimaryKeys(null, null, mName);
				// Only the last primary-key column reported is kept, so a composite key is reduced
				// to a single column.
				while(rs.next())
				{
					if (!rs.getString("COLUMN_NAME").equals(null)) {
						mPKColumnName = rs.getString("COLUMN_NAME");
					}
				}
				rs.close();
			} catch (Exception e) {
				logger.log(Level.WARNING, e.getMessage());
			}
		}
		
		protected ArrayList<String> getPKValues() {
			ArrayList<String> pkValues = new ArrayList<String>();
			if(!mPKColumnName.isEmpty()) {
				// Identifiers are double-quoted so the query uses the exact case of the table and
				// column names. A missing key column or any failure, including a null result from
				// execute, gives an empty list. The statement, and with it the result, is closed after.
				String sql = "SELECT \"" + mPKColumnName + "\" FROM \"" + mName + "\"";
				try (ResultSet rs = execute(sql); Statement statement = rs.getStatement()) {
					while(rs.next())
					{
						pkValues.add(rs.getString(1));
					}
				} catch (Exception e) { 
					logger.log(Level.WARNING, e.getMessage());
				}
			}
			return pkValues;
		}
		
		/**
		 * Returns null on an empty stash; otherwise the record is also removed from the stash.
		 */
		protected Record get(int index) {
			if(mPendingRecords.isEmpty()) {
				return null; }
			else {
				Record record = mPendingRecords.get(index);
				mPendingRecords.remove(record);
				return record;
			}
		}
		
		protected void stash(Record record) {
			mPendingRecords.add(record);
		}
		
		protected void print()
		{
			for (String fk_table : mForeignKeyConstraints.keySet())
			{
				System.out.println("-FK_Constraint -> " + fk_table + ":" + mForeignKeyConstraints.get(fk_table));
			}
			String idListString = "";
			ArrayList<String> pkValues = getPKValues();
			for(int j=0; j<pkValues.size(); j++)
			{
				idListString += (pkValues.get(j) + ", ");
			}
			if(!idListString.isEmpty()) {
				// Drops the trailing ", " left by the loop.
				System.out.println("--Existing Ids: " + idListString.substring(0, idListString.length()-2) ); }
		}
	}
}
