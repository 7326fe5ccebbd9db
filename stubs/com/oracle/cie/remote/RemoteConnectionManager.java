// Stand-in for the outside SSH connection library com.oracle.cie.remote, which cannot be had here:
// only the members this project calls, doing the work through JSch.
package com.oracle.cie.remote;

public class RemoteConnectionManager
{
  private static final RemoteConnectionManager manager = new RemoteConnectionManager();

  public static RemoteConnectionManager getRemoteConnectionManager()
  {
    return manager;
  }

  public RemoteConnectionHandler getRemoteConnectionHandler(RemoteConnectionHost host)
  {
    return new RemoteConnectionHandler((SshRemoteConnectionHost)host);
  }
}
