/*
 * Checked SQLException subtype whose single constructor passes the message to SQLException.
 */
package com.quatano.jdbc.exception;

import java.sql.SQLException;

public class WrapperException extends SQLException
{
  public WrapperException(String msg)
  {
    super(msg);
  }
}
