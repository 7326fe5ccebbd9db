// Stand-in for the outside SSH connection library com.oracle.cie.remote, which cannot be had here:
// only the members this project calls, doing the work through JSch.
package com.oracle.cie.remote;

public interface RemoteConnectionHost
{
  String getHost();

  void setHost(String host);

  void setRemoteConnectionType(String remoteConnectionType);
}
