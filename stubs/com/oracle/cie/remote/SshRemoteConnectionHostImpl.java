// Stand-in for the outside SSH connection library com.oracle.cie.remote, which cannot be had here:
// only the members this project calls, doing the work through JSch.
package com.oracle.cie.remote;

public class SshRemoteConnectionHostImpl implements SshRemoteConnectionHost
{
  private String host;
  private String sshPrivateKeyLocation;
  private String remoteConnectionType;

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public void setRemoteConnectionType(String remoteConnectionType)
  {
    this.remoteConnectionType = remoteConnectionType;
  }

  public String getSSHPrivateKeyLocation()
  {
    return sshPrivateKeyLocation;
  }

  public void setSSHPrivateKeyLocation(String sshPrivateKeyLocation)
  {
    this.sshPrivateKeyLocation = sshPrivateKeyLocation;
  }

  @Override
  public String toString()
  {
    return host + " (" + remoteConnectionType + ", key " + sshPrivateKeyLocation + ")";
  }
}
