/*
 * A serializable base for one step of a request: a fixed type, plus a status and an error message
 * that stay null until processing fills them in. These fields are all that travels back, because
 * Response reuses these same objects.
 */
package com.oracle.helper.remote.exec.model;

import java.io.Serializable;

public class OPeration implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static enum OPerationType
  {
    COPY,
    TRANSFER,
    FILEEXIST;
  }

  public static enum Status
  {
    SUCCESS,
    FAILED,
    EXISTS,
    NOTEXISTS;
  }

  private final OPerationType type;
  /**
   * The tests see SUCCESS or FAILED for transfers and EXISTS, NOTEXISTS or FAILED for existence
   * checks.
   */
  private Status status;
  private String errorMsg;

  public OPeration(OPerationType type)
  {
    this.type = type;
  }

  public OPerationType getType()
  {
    return type;
  }

  public Status getStatus()
  {
    return status;
  }

  public void setStatus(Status status)
  {
    this.status = status;
  }

  public String getErrorMsg()
  {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg)
  {
    this.errorMsg = errorMsg;
  }
}
