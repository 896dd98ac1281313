/*
 * Turns one stashed INSERT, UPDATE or DELETE statement into data: JSqlParser parses the text, and
 * parse_sql records the statement kind, the table name and column-to-value maps for new values and
 * for the WHERE match. DBWrapper later rebuilds SQL from these maps, and getPKValue reads a key
 * column from whichever map the statement kind fills. Double quotes are stripped from names and
 * enclosing single quotes from literals.
 */
package com.quatano.jdbc;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

// Helper class for storing the results from the parsed/deparsed SQL stashed statements
public class Record {
    private static final Logger logger = Logger.getLogger(Record.class.getName());
    
    /**
     * toString gives the labels shown by print, such as insertion_transaction.
     */
    protected enum TransactionType {
        INSERTION {
            @Override
            public String toString() {
                return "insertion_transaction";
            }
        }, DELETION {
            @Override
            public String toString() {
                return "deletion_transaction";
            }
        }, UPDATE {
            @Override
            public String toString() {
                return "update_transaction";
            }
        };
    }
    
    /**
     * Stays null when parsing fails, the statement kind is unsupported, or the Object constructor
     * was used.
     */
    protected TransactionType mTransactionType;
    protected String mTableName, mOriginal;
    /**
     * Empty by default and never set here; DBWrapper appends it after INSERT and UPDATE text when
     * it is not empty.
     */
    protected String mExtras = "";
    /**
     * Values are kept without their enclosing quotes, and '' inside them turned back into '.
     * DBWrapper quotes every one of them again as a string literal.
     */
    protected HashMap<String, String> mNewValues = new HashMap<String, String>();
    /**
     * WHERE column to value for updates and deletions; parse_sql stores at most one entry.
     */
    protected HashMap<String, String> mMatchValues = new HashMap<String, String>();


    // Parse the DML transaction statement upon creation
    protected Record(String tableName, String originalString) {
        logger.log(Level.FINEST, "Construction");

        mTableName = tableName;
        mOriginal = originalString;
        // A supported statement overwrites the given table name with the parsed one.
        parse_sql();
    }
    // Take the table name and values from the parsed transaction statement
    protected Record(String originalString) {
        logger.log(Level.FINEST, "Construction");

        mOriginal = originalString;
        parse_sql();
    }
	/**
	 * Takes and ignores one argument, leaving every field at its default.
	 */
	protected Record(@SuppressWarnings("unused") Object values) {
        logger.log(Level.FINEST, "Construction");

	}
    protected String getPKValue(String pkColumnName) {
        // A switch on a null enum throws NullPointerException, so this needs a parsed statement; a
        // column missing from the map gives null.
        switch (mTransactionType) {
            case INSERTION:
                return mNewValues.get(pkColumnName);
            case UPDATE:
            case DELETION:
                return mMatchValues.get(pkColumnName);
        }
        return "";
    }

    // Strip the enclosing quotes of a string literal and undo its doubled quotes
    private static String unquote(String value) {
        // 'O''Brien' becomes O'Brien; unquoted text such as 42 only has doubled quotes undone, and
        // (?s) lets the literal span newlines.
        return value.replaceAll("(?s)^'(.*)'$", "$1").replace("''", "'");
    }

    // Use jsqlparser library to deparse.
    protected void parse_sql() {
    	if(mOriginal == null) {
    		logger.log(Level.WARNING, "Missing initial SQL statement, cannot parse.");
    		return;
    	}
    	try {
            Statement statement = CCJSqlParserUtil.parse(mOriginal);
            
            if(statement instanceof Insert) {
                mTransactionType = TransactionType.INSERTION;
            
                Insert insertStatement = (Insert)statement;
            
                // Double quotes are removed, so "users" is stored as users.
                mTableName = insertStatement.getTable().getName().replaceAll("\"", "");
            
                // INSERT INTO t (a, b) VALUES ('x', 5) stores a=x and b=5.
                for(int i = 0; i < insertStatement.getColumns().size(); i++) {
                    // Pairs columns with values by position from a single VALUES row.
                    mNewValues.put(insertStatement.getColumns().get(i).toString().replaceAll("\"", ""), unquote(insertStatement.getValues().getExpressions().get(i).toString()));
                }
            } else if(statement instanceof Delete) {
                mTransactionType = TransactionType.DELETION;
            
                Delete deleteStatement = (Delete)statement;
            
                mTableName = deleteStatement.getTable().toString().replaceAll("\"", "");
                
                if(deleteStatement.getWhere() != null && !deleteStatement.getWhere().toString().equals("")) {
	                // Only a WHERE with exactly one equals sign is kept, e.g. id = 7 gives id=7;
	                // compound conditions or values holding an equals sign leave mMatchValues
	                // empty.
	                String[] parts = deleteStatement.getWhere().toString().split("=");
	                if(parts.length == 2) {
	                	String column = parts[0].strip().replaceAll("\"", "");
	                	String value = unquote(parts[1].strip());
	                	mMatchValues.put(column, value);
	                }
                }
            } else if(statement instanceof Update) {
                mTransactionType = TransactionType.UPDATE;
            
                Update updateStatement = (Update)statement;
                
                mTableName = updateStatement.getTable().getName().replaceAll("\"", "");
                
                // Only the first SET group is read; SET name = 'Ann', age = 30 stores name=Ann and
                // age=30.
                UpdateSet updateSet = updateStatement.getUpdateSet(0);
                for(int i = 0; i < updateSet.getColumns().size(); i++) {
                	mNewValues.put(updateSet.getColumns().get(i).toString().replaceAll("\"", ""), unquote(updateSet.getValues().get(i).toString()));
                }
                
                if(updateStatement.getWhere() != null && !updateStatement.getWhere().toString().equals("")) { 
                	// Same one-equals-sign rule as for DELETE.
                	String[] parts = updateStatement.getWhere().toString().split("=");
                	if(parts.length == 2) {
	                    String column = parts[0].strip().replaceAll("\"", "");
	                    String value = unquote(parts[1].strip());
	                    mMatchValues.put(column, value);
                	}
                }
            } else {
            	// The record keeps no type, so getPKValue would throw on it.
            	logger.log(Level.WARNING, "Unsupported SQL Statement");
            }
        } catch(JSQLParserException e) {
			// Parse errors are printed and swallowed, leaving the record without a type or values.
			e.printStackTrace();
		}
    }
    
    protected String print() {
    	// Builds the same lines it writes to standard output; match values and extras are not
    	// included.
    	String res = "";
    	if(mTransactionType != null) {
    		res += "Transaction type: " + mTransactionType.toString() + "\n";
    		System.out.println("Transaction type: " + mTransactionType.toString());
    	}
    		
    	if(mTableName != null) {
    		res += "Table name: " + mTableName + "\n";
    		System.out.println("Table name: " + mTableName);
    	}
    	if(mOriginal != null) {
    		res += "Original sql string: " + mOriginal + "\n";
    		System.out.println("Original sql string: " + mOriginal);
    	}
    	if(mNewValues != null) {
    		for(Map.Entry<String, String> entry : mNewValues.entrySet()) {
    			res += entry.getKey() + " : " + entry.getValue() + "\n";
    			System.out.println(entry.getKey() + " : " + entry.getValue());
    		}
    	}
    	return res;
    }
}
