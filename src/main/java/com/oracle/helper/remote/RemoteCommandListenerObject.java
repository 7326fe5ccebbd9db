/*
 * A mutable per-host summary handed to a RemoteHandlerListener: the host name, an overall result
 * ID, any exception and that host's execution results. The tests expect a host whose connection
 * failed to arrive with result ID 1, an exception and a null results list.
 */
package com.oracle.helper.remote;

import java.util.List;

public class RemoteCommandListenerObject
{
  private String host;
  private int resultID;
  private Throwable exception;
  private List<RemoteExecutionResult> remoteExecutionResults;

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public int getResultID()
  {
    return resultID;
  }

  public void setResultID(int resultID)
  {
    this.resultID = resultID;
  }

  public Throwable getException()
  {
    return exception;
  }

  public void setException(Throwable exception)
  {
    this.exception = exception;
  }

  public List<RemoteExecutionResult> getRemoteExecutionResults()
  {
    return remoteExecutionResults;
  }

  public void setRemoteExecutionResults(List<RemoteExecutionResult> remoteExecutionResults)
  {
    this.remoteExecutionResults = remoteExecutionResults;
  }
}
