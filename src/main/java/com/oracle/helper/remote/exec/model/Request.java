/*
 * A serializable target host and its ordered operations; it is written to a file and passed to the
 * request program by path, and the response keeps the same order.
 */
package com.oracle.helper.remote.exec.model;

import java.io.Serializable;
import java.util.List;

public class Request implements Serializable
{
  private static final long serialVersionUID = 1L;
  private final String host;
  private final List<OPeration> operations;

  public Request(String host, List<OPeration> operations)
  {
    this.host = host;
    this.operations = operations;
  }

  public String getHost()
  {
    return host;
  }

  public List<OPeration> getOperations()
  {
    return operations;
  }
}
