/*
 * Checked SQLException subtype built from a message alone, leaving SQL state null.
 */
package com.quatano.jdbc.exception;

import java.sql.SQLException;

public class ConnectionException extends SQLException
{
  public ConnectionException(String msg)
  {
    super(msg);
  }
}
