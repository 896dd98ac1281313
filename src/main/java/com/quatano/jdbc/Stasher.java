/*
 * Wraps a StashManager behind a public facade that sends SQL inserts, updates and queries to a
 * database, while the manager holds the connection and any cached records. Each constructor builds
 * or takes a Configuration and hands it to a new StashManager. Nearly every other method forwards
 * through getStashManager, so the Stasher and its manager work from the same Configuration object.
 * setConfig and setConnection swap in new settings on the existing manager rather than replacing
 * it. A main method drives fixed sample statements through four combinations of writing and
 * stashing flags, printing returned strings and per-table record counts.
 */
package com.quatano.jdbc;

import com.quatano.jdbc.exception.ConnectionException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the primary API for stashing database records. When constructed
 * with a connection (or connection information), it sets the database connection that the 
 * Stasher will use.
 * The Stasher's main function is to add records to the database, with the ability to either throttle inserts
 *   and updates to the database or to go ahead and immediately execute them. Queries are passed through
 *   to the database for execution.
 * Basic usage expectations are as follows:
 *  - Create a Stasher instance [Stasher(...)]
 *  - Optionally adjust the configuration (setConfig(...))
 *  - Add data to the stash using (put(...))
 *      - There are overloaded functions that accept various data inputs and lower level record
 *        data objects.
 *  - If it is determined necessary, the flush functions are provided to flush 
 *      the cached data to the database.
 */
public class Stasher {
    /**
     * Used only at FINE level to mark construction and destruction, so it is silent under default
     * logging settings.
     */
    private static final Logger logger = Logger.getLogger(Stasher.class.getName());

    // Configuration Fields
    private Configuration mConfig;

    // Database Connection (wrapper)
    private StashManager mStashManager;


    /**
     * Builds a fresh Configuration from the three credentials and creates the manager at once, so
     * isConnected can be asked right after construction.
     */
    public Stasher(String url, String username, String password)
    {
        logger.log(Level.FINE, "Construction");
        mConfig = new Configuration(url, username, password);
        mStashManager = new StashManager(mConfig);
    }

    /**
     * Keeps the caller's Configuration reference itself, so later changes the caller makes to that
     * object are what getConfig returns.
     */
    public Stasher(Configuration config)
    {
        logger.log(Level.FINE, "Construction");
        mConfig = config;
        mStashManager = new StashManager(config);
    }

    /**
     * The throws clause lets a ConnectionException from building the configuration or the manager
     * reach the caller, in which case no Stasher is returned; the same connection is given to
     * both.
     */
    public Stasher(Connection connection) throws ConnectionException
    {
        logger.log(Level.FINE, "Construction");
        mConfig = new Configuration(connection);
        mStashManager = new StashManager(mConfig, connection);
    }

    /**
     * Relies entirely on whatever defaults the no-argument Configuration constructor sets.
     */
    public Stasher()
    {
        logger.log(Level.FINE, "Construction");
        mConfig = new Configuration();
        mStashManager = new StashManager(mConfig);
    }

    /**
     * The manager field is not cleared here, so later calls still reach the same manager; main
     * relies on this by reusing one Stasher after each cleanup.
     */
    public void cleanup()
    {
        logger.log(Level.FINE, "Destruction");
        if (mStashManager != null)
        {
            mStashManager.cleanup();
        }
    }

    /**
     * Every constructor already assigns the field, so the creation branch runs only if it is null,
     * and then it builds the manager from the current mConfig.
     */
    private StashManager getStashManager()
    {
        // Return the existing StashManager if there is one
        if (mStashManager != null)
        {
            return mStashManager;
        }

        // Initialize the StashManager
        mStashManager = new StashManager(mConfig);
        return mStashManager;
    }

    /**
     * Forwards the listener to the manager; the Stasher keeps no copy of it.
     */
    public void setConnectionListener(DBWrapper.ConnectionListener cl)
    {
        getStashManager().setConnectionListener(cl);
    }

    /**
     * Stores the object locally before forwarding it, so getConfig and the manager hold the same
     * Configuration.
     */
    public void setConfig(Configuration configuration)
    {
        mConfig = configuration;
        getStashManager().setConfig(configuration);
    }

    public Configuration getConfig()
    {
        return mConfig;
    }

    /**
     * Settings on the previous Configuration object are not carried over; the new object starts
     * from whatever the three-argument constructor sets, and the existing manager is reconfigured
     * rather than replaced.
     */
    public void setConnection(String dbUrl, String dbUsername, String dbPassword)
    {
        mConfig = new Configuration(dbUrl, dbUsername, dbPassword);
        getStashManager().setConfig(mConfig);
    }

    /**
     * Unlike the string overload, mConfig is left unchanged here; only the manager receives the
     * new connection.
     */
    public void setConnection(Connection connection) throws ConnectionException
    {
        getStashManager().setConnection(connection);
    }

    public boolean isConnected()
    {
        return getStashManager().isConnected();
    }

    /**
     * Get List of tables (sorted) as a String List.
     * @return the sorted table names
     */
    public List<String> getSortedTableList()
    {
        // Reads the field directly, skipping the lazy creation in getStashManager.
        return mStashManager.getSortedTableList();
    }

    // Puts an insert or update into the database stash
    public List<String> put(String sqlString)
    {
        // Wraps the raw SQL in a Record and returns the manager's list unchanged; main prints each
        // element of it.
        return getStashManager().put(new Record(sqlString));
    }

    // Puts an insert or update into the database stash
    public List<String> put(String tablename, String sqlString)
    {
        // Same as the single-string overload, but the Record also carries the table name alongside
        // the SQL.
        return getStashManager().put(new Record(tablename, sqlString));
    }

    public List<String> put(Object values)
    {
        // Hands an arbitrary object to the Record constructor, which decides how to turn it into
        // record data.
        return getStashManager().put(new Record(values));
    }

    public List<String> put(Record record)
    {
        // For callers that have already built their own Record.
        return getStashManager().put(record);
    }

    // Pass through's any non-update/insert queries to the database for execution
    public ResultSet execute(String sql)
    {
        // The caller owns the returned set; main closes the statement behind it once the rows are
        // read.
        return getStashManager().execute(sql);
    }

    // Attempts to flush any outstanding database updates for the given tables
    protected void flush(String[] tables)
    {
        // Limits the flush to the named tables.
        getStashManager().flush(tables);
    }

    // Attempts to flush any outstanding database updates
    protected void flush()
    {
        // Flushes across every table, unlike the array overload.
        getStashManager().flush();
    }

    // Validates that database table constraints are maintained
    protected boolean validateDBTableOrder()
    {
        // The result is only forwarded; main never calls it.
        return getStashManager().validateTableOrder();
    }

    // Function to track/count data
    protected int checkRecords(String tableName)
    {
        // Main calls this after each put to show how many rows each table holds at that point.
        return getStashManager().checkRecords(tableName);
    }

    // Return the flag state of stashing
    protected boolean getStashFlag()
    {
        // Forwarded directly from the manager.
        return getStashManager().getStashFlag();
    }

    // Print DB
    protected void printDB()
    {
        // Delegates printing entirely to the manager.
        getStashManager().print();
    }

    /*
     * Main function for testing purposes
     */
    public static void main(String[] args)
    {
        System.out.println("~~Temp Testing framework~~");
        // The system property stasher.url points this run at another server
        String url  = System.getProperty("stasher.url", "jdbc:postgresql://172.22.0.6:5432/routeservice");
        // Fixed credentials are used for every test phase; only the URL can be overridden.
        String user = "nomsadmin";
        String password = "password";
        // Each test phase puts into table3, then table2, then table1, in that order.
        String table1 = "CompleteRoute";
        String table2 = "Airfield";
        String table3 = "Vehicle";
        // This row's Id value, test_id, is the same value sql3 puts into CompleteRouteId and that
        // sql4 matches in its WHERE clause.
        String sql1 = "INSERT INTO \"CompleteRoute\" (\"RouteName\",\"RouteCategory\",\"RouteColor\",\"MissionId\",\"MissionAcId\",\"Id\",\"DepartureTimeUtc\",\"CreationTimeUtc\",\"LastModifiedTimeUtc\",\"CreatorSquadronId\",\"CreatorUserId\",\"LastModifiedUserId\",\"Remarks\") VALUES ('test_routename','test_routecategory','test_routecolor','test_missionid','test_missionacid','test_id','2018-12-12T13:30:30+05:00','2018-12-12T13:30:30+05:00','2018-12-12T13:30:30+05:00','test_creatorsquadronid','test_creatoruserid','test_lastmodifieduserid','test_remarks');";
        // The ON CONFLICT clause makes this an upsert, so running it again with Id 12345 updates
        // the existing row instead of failing on the duplicate key.
        String sql2 = "INSERT INTO \"Airfield\" (\"Id\",\"FixDataId\",\"AirfieldId\",\"AirfieldName\",\"ICAO\") VALUES (12345,67890,23456,'testval','testval') ON CONFLICT (\"Id\") DO UPDATE SET\"FixDataId\"=EXCLUDED.\"FixDataId\",\"AirfieldId\"=EXCLUDED.\"AirfieldId\",\"AirfieldName\"=EXCLUDED.\"AirfieldName\",\"ICAO\"=EXCLUDED.\"ICAO\";";
        String sql3 = "INSERT INTO \"Vehicle\" (\"Id\",\"VehiclePlatform\",\"FpmVersion\",\"FpmId\",\"CompleteRouteId\",\"LastModifiedTimeUtc\",\"PlatformId\",\"AircraftConfigurationUrn\",\"TotalWeightLbs\",\"TotalDrag\",\"TotalFuelLbs\",\"SclId\") VALUES ('vehicle_id','ex_vehicalplatform','ex_fpmversion',1,'test_id','2018-12-12T13:30:30+05:00','ex_platformid','ex_aircraftconfigurationurn',900000,56,50000,'ex_sclid');";
        // Used only in Test4, after the SELECT, to change the RouteName of the row sql1 inserted.
        String sql4 = "UPDATE \"CompleteRoute\" SET \"RouteName\"='test_routname_updated' WHERE \"Id\"='test_id';";

        System.out.println("=====================================================================================");
        System.out.println("-------------------------------------------");
        System.out.println("Test1 - Writing: Enabled, Stashing: Enabled");
        System.out.println("-------------------------------------------");
        // Test1 relies on the flags the three-argument Configuration constructor sets; the later
        // tests set both flags explicitly.
        Stasher stasher = new Stasher(url, user, password);
        // Each phase is skipped entirely when no connection is available, but cleanup still runs.
        if (stasher.isConnected())
        {
            System.out.println("Inserting into "+table3+"\n----------------------\nReturned:");
            // The returned strings are printed as-is, one per line, indented by two spaces.
            for(String returned : stasher.put(table3, sql3))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            // Counts for all three tables are taken after each put, so the output shows whether a
            // put reached the database immediately or is still held back.
            int numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);

            System.out.println("\n\nInserting into "+table2+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table2, sql2))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);

            System.out.println("\n\nInserting into "+table1+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table1, sql1))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);
            // Flushing at the end of the phase pushes any records still cached before cleanup is
            // called.
            stasher.flush();
        }
        // The same Stasher is kept and reconfigured for the next phase.
        stasher.cleanup();


        System.out.println("=====================================================================================");
        System.out.println("--------------------------------------------");
        System.out.println("Test2 - Writing: Disabled, Stashing: Enabled");
        System.out.println("--------------------------------------------");
        // getConfig returns the object held in mConfig, so the flags are changed on it in place
        // and then pushed to the manager through setConfig.
        Configuration configV2 = stasher.getConfig();
        configV2.setWritingEnabled(false);
        configV2.setStashingEnabled(true);
        stasher.setConfig(configV2);
        // Connection state is checked again after reconfiguring, since the earlier cleanup
        // preceded this phase.
        if (stasher.isConnected())
        {
            System.out.println("Inserting into "+table3+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table3, sql3))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            int numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);

            System.out.println("\n\nInserting into "+table2+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table2, sql2))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);

            System.out.println("\n\nInserting into "+table1+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table1, sql1))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);
            // Any inserts held back while writing was disabled are pushed here.
            stasher.flush();
        }
        stasher.cleanup();


        System.out.println("=====================================================================================");
        System.out.println("--------------------------------------------");
        System.out.println("Test3 - Writing: Enabled, Stashing: Disabled");
        System.out.println("--------------------------------------------");
        // Writing is switched back on and stashing off, the reverse of Test2.
        Configuration configV3 = stasher.getConfig();
        configV3.setWritingEnabled(true);
        configV3.setStashingEnabled(false);
        stasher.setConfig(configV3);
        // With stashing off, puts in this phase are expected to go to the database without being
        // cached.
        if (stasher.isConnected())
        {
            System.out.println("Inserting into "+table3+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table3, sql3))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            int numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);

            System.out.println("\n\nInserting into "+table2+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table2, sql2))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);

            System.out.println("\n\nInserting into "+table1+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table1, sql1))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);
            stasher.flush();
        }
        stasher.cleanup();



        System.out.println("===================================================================");
        System.out.println("--------------------------------------------");
        System.out.println("Test4 - Writing: Disabled, Stashing: Disabled");
        System.out.println("--------------------------------------------");
        Configuration configV4 = stasher.getConfig();
        configV4.setWritingEnabled(false);
        configV4.setStashingEnabled(false);
        // Both flags are off, leaving only the pass-through query and the update below to touch
        // the database.
        stasher.setConfig(configV4);
        if (stasher.isConnected())
        {
            System.out.println("Inserting into "+table3+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table3, sql3))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            int numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);

            System.out.println("\n\nInserting into "+table2+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table2, sql2))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);

            System.out.println("\n\nInserting into "+table1+"\n----------------------\nReturned:");
            for(String returned : stasher.put(table1, sql1))
            {
                System.out.println("  " +returned);
            }
            System.out.println("----------------------");
            numRecords = stasher.checkRecords(table3);
            System.out.println(table3+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table2);
            System.out.println(table2+" num Records: "+numRecords);
            numRecords = stasher.checkRecords(table1);
            System.out.println(table1+" num Records: "+numRecords);

            // Reads back every CompleteRoute row to show what earlier phases actually stored.
            String verifysql = "SELECT * FROM \"CompleteRoute\";";
            ResultSet rs = stasher.execute(verifysql);
            try
            {
                // Every column of every row is printed, and the statement is closed after.
                while (rs.next())
                {
                    // Column indexes in JDBC start at 1, so the loop runs from 1 up to and
                    // including the column count.
                    for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++)
                    {
                        System.out.println("Added: "+rs.getString(col));
                    }
                }
                // Closing the statement behind the result set releases it before the next execute
                // creates another.
                rs.getStatement().close();
                System.out.println("\n\nUpdating "+table1);
                // The returned list is ignored here; the effect is checked by running the same
                // SELECT again.
                stasher.put(table1, sql4);
                rs = stasher.execute(verifysql);
                while (rs.next())
                {
                    for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++)
                    {
                        System.out.println("Updated: "+rs.getString(col));
                    }
                }
                // Closes the second query's statement the same way as the first.
                rs.getStatement().close();
            }
            catch (Exception e)
            {
                // Any exception, including one from reading the result set, only prints its
                // message; flush and cleanup still run afterwards.
                System.out.println(e.getMessage());
            }
            // Pushes anything still cached before the final cleanup.
            stasher.flush();
        }
        stasher.cleanup();
    } // end of main
}
