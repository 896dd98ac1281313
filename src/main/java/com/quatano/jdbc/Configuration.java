/*
 * Holds the settings a DBWrapper uses to reach a database: either a URL plus JDBC Properties
 * carrying user and password, or a ready Connection flagged as external, plus stashing and writing
 * switches that default to on. Constructors only route their arguments through the public setters,
 * and the protected getters hand the values back within the package.
 */
package com.quatano.jdbc;

import java.sql.Connection;
import java.util.Properties;

public class Configuration {
    /**
     * Empty until setUrl runs; the Connection-based and switch-only constructors leave it empty.
     */
    private String mUrl = "";
    /**
     * DBWrapper passes this object unchanged to DriverManager.getConnection, so its user and
     * password keys are what the driver receives.
     */
    private Properties mProps = new Properties();
    private Connection mConnection = null;
    /**
     * True makes DBWrapper reuse mConnection instead of opening a connection from the URL.
     */
    private boolean mExternalConnection = false;
    private boolean mStashingEnabled = true;
    private boolean mWritingEnabled = true;

    // General configuration

    public Configuration(String dbUrl, String dbUsername, String dbPassword) {
        this.setUrl(dbUrl);
        this.setUsername(dbUsername);
        this.setPassword(dbPassword);
        this.setExternalConnection(false);
    }

    public Configuration(Connection connection) {
        this.setConnection(connection);
        this.setExternalConnection(true);
    }
    
    // Configuration with stashing and writing switches
    
    public Configuration(String dbUrl, String dbUsername, String dbPassword, boolean stashing, boolean writing) {
        this.setUrl(dbUrl);
        this.setUsername(dbUsername);
        this.setPassword(dbPassword);
        this.setExternalConnection(false);
        this.setStashingEnabled(stashing);
        this.setWritingEnabled(writing);
    }

    public Configuration(Connection connection, boolean stashing, boolean writing) {
        this.setConnection(connection);
        this.setExternalConnection(true);
        this.setStashingEnabled(stashing);
        this.setWritingEnabled(writing);

    }
    
    // Configuration without connection details

    public Configuration(boolean stashing, boolean writing) {
        this.setStashingEnabled(stashing);
        this.setWritingEnabled(writing);
    }
    
    public Configuration() {
    }

    public void setUrl(String dbUrl) {
        this.mUrl = dbUrl;
    }
    public void setUsername(String dbUsername) {
        // Properties is a Hashtable, so a null username or password throws NullPointerException
        // here, including when passed through the constructors.
        this.mProps.put("user", dbUsername);
    }
    public void setPassword(String dbPassword) {
        this.mProps.put("password", dbPassword);
    }
    public void setProperties(Properties props) {
        // Replaces the whole object, dropping any user and password set before; call it before
        // setUsername and setPassword to keep them.
        this.mProps = props;
    }
    public void setConnection(Connection dbConnection) {
        this.mConnection = dbConnection;
        // Setting a connection also switches the wrapper to reuse it rather than connect by URL.
        this.mExternalConnection = true;
    }
    public void setExternalConnection(boolean enable) {
        this.mExternalConnection = enable;
    }
    public void setStashingEnabled(boolean enable) {
        this.mStashingEnabled = enable;
    }
    public void setWritingEnabled(boolean enable) {
        this.mWritingEnabled = enable;
    }
    public String getUrl() {
        return this.mUrl;
    }
    protected Object getUsername() {
        // Null when no username was ever set.
        return this.mProps.get("user");
    }
    protected Object getPassword() {
        return this.mProps.get("password");
    }
    protected Properties getProperties() {
        return this.mProps;
    }
    protected Connection getConnection() {
        return this.mConnection;
    }
    protected boolean getExternalConnection() {
        return this.mExternalConnection;
    }
    protected boolean getStashingEnabled() {
        return this.mStashingEnabled;
    }
    protected boolean getWritingEnabled() {
        return this.mWritingEnabled;
    }
}
