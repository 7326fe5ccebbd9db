/*
 * Wraps the request's own operation list rather than a copy, so the statuses set on those
 * operations are what gets serialized back.
 */
package com.oracle.helper.remote.exec.model;

import java.io.Serializable;
import java.util.List;

public class Response implements Serializable
{
  private static final long serialVersionUID = 1L;
  private final List<OPeration> operations;

  public Response(Request request)
  {
    this.operations = request.getOperations();
  }

  public List<OPeration> getOperations()
  {
    return operations;
  }
}
