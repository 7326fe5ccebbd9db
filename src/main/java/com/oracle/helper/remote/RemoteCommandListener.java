/*
 * Receives one host's full result list; RemoteCommandExecutor calls it once per run, after closing
 * the connection.
 */
package com.oracle.helper.remote;

import com.oracle.cie.remote.SshRemoteConnectionHost;

import java.util.List;

public interface RemoteCommandListener
{
  void notifyResult(SshRemoteConnectionHost host, List<RemoteExecutionResult> remoteExecutionResults);
}
