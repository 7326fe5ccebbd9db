/*
 * Receives the Response for a processed Request; the tests expect exactly one call per
 * processRequest.
 */
package com.oracle.helper.remote.exec;

import com.oracle.helper.remote.exec.model.Response;

public interface RemoteRequestResultListener
{
  void notify(Response response);
}
