/*
 * Checked SQLException subtype taking only a message; vendor code stays zero.
 */
package com.quatano.jdbc.exception;

import java.sql.SQLException;

public class QueryException extends SQLException
{
  public QueryException(String msg)
  {
    super(msg);
  }
}
