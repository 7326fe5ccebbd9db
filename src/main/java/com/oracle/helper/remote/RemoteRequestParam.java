package com.oracle.helper.remote;

import java.util.List;

/** One host, the commands to run on it, and whether its list stops at the first failure. */
public class RemoteRequestParam
{
  private final String host;
  private final List<RequestParam> requestParams;
  private final boolean exitOnFailure;

  public RemoteRequestParam(String host, List<RequestParam> requestParams, boolean exitOnFailure)
  {
    this.host = host;
    this.requestParams = requestParams;
    this.exitOnFailure = exitOnFailure;
  }

  public String getHost()
  {
    return host;
  }

  public List<RequestParam> getRequestParams()
  {
    return requestParams;
  }

  public boolean isExitOnFailure()
  {
    return exitOnFailure;
  }
}
