/*
 * Runs a Stasher against a live PostgreSQL database at a fixed local address. Before each test, a
 * new Stasher is built and flushed. After each test, cleanup closes its connection. The top-level
 * tests cover connecting, ordering tables by foreign keys, writing through put and reading back
 * through execute, flushing and printing. The nested class covers validation, the stash of refused
 * records and their later release. Helpers reduce a ResultSet to the strings of its first column,
 * so assertions compare plain lists.
 */
package com.quatano.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The public jobs of Stasher, against the database that prepare-db.sh sets up.
 */
public class StasherTest {
    /**
     * These connection settings are used by open and by every test that opens its own connection
     * through DriverManager or a Configuration.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/routeservice";
    static final String USER = "nomsadmin";
    static final String PASSWORD = "password";
    /**
     * ROUTE adds the parent row r1. VEHICLE adds v1 pointing at r1 through CompleteRouteId, so
     * VEHICLE can only be written once ROUTE is in the database.
     */
    static final String ROUTE = "INSERT INTO \"CompleteRoute\" (\"Id\",\"RouteName\") VALUES ('r1','route')";
    static final String VEHICLE = "INSERT INTO \"Vehicle\" (\"Id\",\"CompleteRouteId\") VALUES ('v1','r1')";

    /**
     * This field is replaced before every test, including the nested ones, which share the outer
     * setup and teardown.
     */
    protected Stasher mStasher;

    @BeforeEach
    void open() {
        mStasher = new Stasher(URL, USER, PASSWORD);
        // The no-argument flush empties all tables, so rows left by an earlier test never show up
        // in select results.
        mStasher.flush();
    }

    @AfterEach
    void close() {
        // Only mStasher is closed here; tests that build their own Stasher call cleanup on it
        // themselves.
        mStasher.cleanup();
    }

    // The first column of every row
    static List<String> column(ResultSet rs) throws SQLException {
        List<String> values = new ArrayList<String>();
        // This consumes the whole result set and reads only column 1, so an empty result gives an
        // empty list.
        while (rs.next()) {
            values.add(rs.getString(1));
        }
        return values;
    }

    List<String> select(String column, String table) throws SQLException {
        // Names are double-quoted because the tables use mixed-case identifiers. ORDER BY 1 makes
        // multi-row results compare in a fixed order.
        return column(mStasher.execute("SELECT \"" + column + "\" FROM \"" + table + "\" ORDER BY 1"));
    }

    @Test
    void connectsByUrlAndByConfiguration() {
        assertTrue(mStasher.isConnected());
        Stasher byConfig = new Stasher(new Configuration(URL, USER, PASSWORD));
        assertTrue(byConfig.isConnected());
        byConfig.cleanup();
        // A database that cannot be reached does not make the constructor throw; isConnected just
        // reports false.
        assertFalse(new Stasher("jdbc:postgresql://127.0.0.1:5432/no_such_db", USER, PASSWORD).isConnected());
    }

    @Test
    void cleanupClosesTheConnectionAndSetConfigReconnects() {
        mStasher.cleanup();
        assertFalse(mStasher.isConnected());
        // After cleanup, passing the Stasher its own configuration back opens a fresh connection.
        mStasher.setConfig(mStasher.getConfig());
        assertTrue(mStasher.isConnected());
    }

    @Test
    void listenerHearsConnectAndCallersConnectionIsUsed() throws SQLException {
        // The no-argument constructor starts unconnected, so the listener sees the connect made by
        // setConnection. Exactly one "connected" entry is expected before cleanup.
        Stasher later = new Stasher();
        List<String> heard = new ArrayList<String>();
        later.setConnectionListener(new DBWrapper.ConnectionListener() {
            public void onConnected() { heard.add("connected"); }
            public void onDisconnected() { heard.add("disconnected"); }
        });
        later.setConnection(URL, USER, PASSWORD);
        assertEquals(List.of("connected"), heard);
        assertTrue(later.isConnected());
        later.cleanup();

        // pg_backend_pid returns the server process of the session that runs it. Matching values
        // prove the Stasher queries the exact connection it was given, and the second one after
        // setConnection.
        String pid = "SELECT pg_backend_pid()";
        try (Connection first = DriverManager.getConnection(URL, USER, PASSWORD);
             Connection second = DriverManager.getConnection(URL, USER, PASSWORD)) {
            Stasher given = new Stasher(first);
            assertEquals(column(first.createStatement().executeQuery(pid)), column(given.execute(pid)));
            given.setConnection(second);
            assertEquals(column(second.createStatement().executeQuery(pid)), column(given.execute(pid)));
        }
    }

    @Test
    void listsReferencedTablesFirst() {
        List<String> tables = mStasher.getSortedTableList();
        assertTrue(tables.containsAll(List.of("CompleteRoute", "Airfield", "Vehicle")));
        // A referenced table must be listed before any table that holds a foreign key to it.
        assertTrue(tables.indexOf("CompleteRoute") < tables.indexOf("Vehicle"));
        assertTrue(mStasher.validateDBTableOrder());
    }

    @Test
    void tableListFollowsANewConnection() {
        assertTrue(mStasher.getSortedTableList().contains("Vehicle"));
        mStasher.cleanup();
        // The postgres database lacks the application tables, so the list has to be rebuilt for
        // the new connection and not kept from the old one.
        mStasher.setConnection("jdbc:postgresql://127.0.0.1:5432/postgres", USER, PASSWORD);
        assertFalse(mStasher.getSortedTableList().contains("Vehicle"));
    }

    @Test
    void putWritesInsertUpdateAndDelete() throws SQLException {
        // put returns the ids of the rows it wrote. The two-argument form names the table
        // explicitly, and a DELETE returns the id it removed.
        assertEquals(List.of("r1"), mStasher.put(ROUTE));
        assertEquals(List.of("r1"), mStasher.put("CompleteRoute",
                "UPDATE \"CompleteRoute\" SET \"RouteName\"='renamed' WHERE \"Id\"='r1'"));
        assertEquals(List.of("renamed"), select("RouteName", "CompleteRoute"));
        assertEquals(List.of("r1"), mStasher.put("DELETE FROM \"CompleteRoute\" WHERE \"Id\"='r1'"));
        assertEquals(List.of(), select("Id", "CompleteRoute"));
    }

    @Test
    void putClosesTheStatementsItOpens() throws SQLException {
        List<Statement> opened = new ArrayList<Statement>();
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD)) {
            // This proxy forwards every call to the real connection and records each Statement it
            // hands out, so the statements put creates can be counted and checked.
            Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                        Object result = method.invoke(connection, args);
                        if (result instanceof Statement) opened.add((Statement) result);
                        return result;
                    });
            // Validation, which reads the table's keys, runs while stashing is on
            assertEquals(List.of("r1"), new Stasher(watched).put(ROUTE));
            // Exactly two statements are expected, and every one must be closed by the time put
            // returns.
            assertEquals(2, opened.size());
            for (Statement statement : opened) {
                assertTrue(statement.isClosed());
            }
        }
    }

    @Test
    void putKeepsQuotesInsideValues() throws SQLException {
        // Doubled single quotes are SQL escapes. put has to keep them intact when it reads the id,
        // so the stored and returned values are it's and O'Brien.
        mStasher.put("INSERT INTO \"CompleteRoute\" (\"Id\",\"RouteName\") VALUES ('it''s','O''Brien')");
        assertEquals(List.of("it's"), select("Id", "CompleteRoute"));
        assertEquals(List.of("O'Brien"), select("RouteName", "CompleteRoute"));
        mStasher.put("UPDATE \"CompleteRoute\" SET \"RouteName\"='D''Arcy' WHERE \"Id\"='it''s'");
        assertEquals(List.of("D'Arcy"), select("RouteName", "CompleteRoute"));
        mStasher.put("DELETE FROM \"CompleteRoute\" WHERE \"Id\"='it''s'");
        assertEquals(List.of(), select("Id", "CompleteRoute"));
    }

    @Test
    void executeReturnsTheRows() throws SQLException {
        // Integer values come back as strings through getString.
        assertEquals(List.of("1", "2"), column(mStasher.execute("SELECT * FROM (VALUES (1), (2)) AS v")));
    }

    @Test
    void failedQueryLeavesLaterQueriesWorking() throws SQLException {
        // A bad query makes execute return null instead of throwing, and the same Stasher must
        // still answer the next query.
        assertNull(mStasher.execute("SELECT nope"));
        assertEquals(List.of("1"), column(mStasher.execute("SELECT 1")));
    }

    @Test
    void flushEmptiesNamedTablesSkipsUnknownOnesThenAll() throws SQLException {
        mStasher.put(ROUTE);
        // The integer key 7 is returned as the string "7".
        assertEquals(List.of("7"), mStasher.put("INSERT INTO \"Airfield\" (\"Id\",\"ICAO\") VALUES (7,'EDDF')"));
        // Only the listed tables are emptied. An unknown name is skipped without an error, so
        // CompleteRoute keeps r1 until the full flush.
        mStasher.flush(new String[] {"Airfield", "NoSuchTable"});
        assertEquals(List.of(), select("Id", "Airfield"));
        assertEquals(List.of("r1"), select("Id", "CompleteRoute"));
        mStasher.flush();
        assertEquals(List.of(), select("Id", "CompleteRoute"));
    }

    @Test
    void printDBShowsTablesKeysForeignKeysAndIds() {
        mStasher.put(ROUTE);
        mStasher.put(VEHICLE);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped to capture printDB's text, and the finally block restores it
        // even if printDB throws.
        System.setOut(new PrintStream(printed, true));
        try {
            mStasher.printDB();
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("Table: CompleteRoute PKColumn: Id\n--Existing Ids: r1\n"), text);
        // Each table prints a header with its key column, one line per foreign key giving the
        // target table and the column, then the ids present.
        assertTrue(text.contains("Table: Vehicle PKColumn: Id\n-FK_Constraint -> CompleteRoute:CompleteRouteId\n--Existing Ids: v1\n"), text);
    }

    /**
     * The rules put rests on: validation against keys and foreign keys, the stash and its order.
     */
    @Nested
    class StashRules {
        @Test
        void tableComesAfterTheTablesItReferences() throws SQLException {
            try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD)) {
                // "Crew" sorts before "Vehicle" by name but references it, and itself; rolled back at the end
                connection.setAutoCommit(false);
                // Crew references Vehicle and also itself. The timeout fails the test rather than
                // letting a self-reference hang the ordering.
                connection.createStatement().execute("CREATE TABLE \"Crew\" (\"Id\" text PRIMARY KEY,"
                        + " \"VehicleId\" text REFERENCES \"Vehicle\", \"LeadId\" text REFERENCES \"Crew\")");
                List<String> tables = assertTimeoutPreemptively(Duration.ofSeconds(10),
                        () -> new Stasher(connection).getSortedTableList());
                assertTrue(tables.indexOf("CompleteRoute") < tables.indexOf("Vehicle"));
                assertTrue(tables.indexOf("Vehicle") < tables.indexOf("Crew"));
                connection.rollback();
            }
        }

        @Test
        void invalidRecordsAreRefusedAndStashed() throws SQLException {
            mStasher.put(ROUTE);
            // A put that empties the stash turns stashing, and with it validation, off
            assertFalse(mStasher.getStashFlag());
            // Stashing is turned back on through the configuration, so each of the following puts
            // is validated and refused.
            mStasher.getConfig().setStashingEnabled(true);
            // The refused puts are: a duplicate r1, an update and a delete of a missing r9, a
            // vehicle pointing at a missing route, and a vehicle with an SclId. Each returns an
            // empty list, giving three stashed CompleteRoute records and two stashed Vehicle
            // records. The database keeps only the original route.
            assertEquals(List.of(), mStasher.put(ROUTE));
            assertEquals(List.of(), mStasher.put("UPDATE \"CompleteRoute\" SET \"RouteName\"='x' WHERE \"Id\"='r9'"));
            assertEquals(List.of(), mStasher.put("DELETE FROM \"CompleteRoute\" WHERE \"Id\"='r9'"));
            assertEquals(List.of(), mStasher.put("INSERT INTO \"Vehicle\" (\"Id\",\"CompleteRouteId\") VALUES ('v1','r9')"));
            assertEquals(List.of(), mStasher.put("INSERT INTO \"Vehicle\" (\"Id\",\"SclId\") VALUES ('v2','s')"));
            assertEquals(3, mStasher.checkRecords("CompleteRoute"));
            assertEquals(2, mStasher.checkRecords("Vehicle"));
            assertEquals(List.of("route"), select("RouteName", "CompleteRoute"));
            assertEquals(List.of(), select("Id", "Vehicle"));
        }

        @Test
        void stashedChildGoesInOnceItsParentIsPut() throws SQLException {
            // The vehicle's route is not there yet, so the record is stashed and nothing is
            // returned.
            assertEquals(List.of(), mStasher.put("Vehicle", VEHICLE));
            assertEquals(1, mStasher.checkRecords("Vehicle"));
            // Writing the parent returns its own id, followed by the id of the stashed child it
            // released. That empties the Vehicle stash.
            assertEquals(List.of("r1", "v1"), mStasher.put("CompleteRoute", ROUTE));
            assertEquals(0, mStasher.checkRecords("Vehicle"));
            assertEquals(List.of("v1"), select("Id", "Vehicle"));
        }

        @Test
        void stashedRecordsSurviveReconnecting() throws SQLException {
            mStasher.put("Vehicle", VEHICLE);
            // The stash belongs to the Stasher, not to its connection. It survives both a
            // reconnect through setConfig and a switch to a connection whose schema has an extra
            // table.
            mStasher.setConfig(mStasher.getConfig());
            assertEquals(1, mStasher.checkRecords("Vehicle"));
            try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD)) {
                // A table added in the new connection's transaction, rolled back at the end
                connection.setAutoCommit(false);
                connection.createStatement().execute("CREATE TABLE \"Crew\" (\"Id\" text PRIMARY KEY)");
                mStasher.setConnection(connection);
                assertEquals(1, mStasher.checkRecords("Vehicle"));
                connection.rollback();
            }
        }

        @Test
        void failedWriteStashesTheRecordAndTurnsStashingOn() throws SQLException {
            // Built with the flags false then true, this Stasher tries the vehicle insert
            // directly. The write fails on the missing route, so the record is stashed and the
            // stash flag turns on. Putting the route later writes both rows.
            Stasher direct = new Stasher(new Configuration(URL, USER, PASSWORD, false, true));
            assertEquals(List.of(), direct.put(VEHICLE));
            assertTrue(direct.getStashFlag());
            assertEquals(1, direct.checkRecords("Vehicle"));
            assertEquals(List.of("r1", "v1"), direct.put(ROUTE));
            direct.cleanup();
        }

        @Test
        void writingDisabledReturnsKeysThatValidateAndWritesNothing() throws SQLException {
            // Built with the flags true then false, put still validates and returns r1 for the
            // route, but writes nothing. The vehicle stays stashed, and CompleteRoute stays empty.
            Stasher dry = new Stasher(new Configuration(URL, USER, PASSWORD, true, false));
            assertEquals(List.of(), dry.put(VEHICLE));
            assertEquals(List.of("r1"), dry.put(ROUTE));
            assertEquals(1, dry.checkRecords("Vehicle"));
            assertEquals(List.of(), select("Id", "CompleteRoute"));
            dry.cleanup();
        }
    }
}
