// Stand-in for the outside SSH connection library com.oracle.cie.remote, which cannot be had here:
// only the members this project calls, doing the work through JSch.
package com.oracle.cie.remote;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.OutputStream;

/**
 * An SSH connection to one host, as the user.name user with the host's private key,
 * on the port of the system property ssh.port (22 when unset), without a host key check.
 */
public class RemoteConnectionHandler
{
  private final SshRemoteConnectionHost host;
  private Session session;
  private ChannelSftp sftp;

  RemoteConnectionHandler(SshRemoteConnectionHost host)
  {
    this.host = host;
  }

  public void connect() throws RemoteConnectionException
  {
    try
    {
      JSch jsch = new JSch();
      jsch.addIdentity(host.getSSHPrivateKeyLocation());
      session = jsch.getSession(System.getProperty("user.name"), host.getHost(), Integer.getInteger("ssh.port", 22));
      session.setConfig("StrictHostKeyChecking", "no");
      session.connect();
      sftp = (ChannelSftp)session.openChannel("sftp");
      sftp.connect();
    }
    catch (JSchException e)
    {
      throw new RemoteConnectionException("Unable to connect to " + host, e);
    }
  }

  public void close()
  {
    if (sftp != null)
    {
      sftp.disconnect();
    }
    if (session != null)
    {
      session.disconnect();
    }
  }

  public boolean exists(String path) throws RemoteConnectionException
  {
    try
    {
      sftp.stat(path);
      return true;
    }
    catch (SftpException e)
    {
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
      {
        return false;
      }
      throw new RemoteConnectionException("Unable to check " + path, e);
    }
  }

  public void get(String remotePath, File localFile) throws RemoteConnectionException
  {
    try
    {
      sftp.get(remotePath, localFile.getPath());
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Unable to get " + remotePath, e);
    }
  }

  public void put(String remotePath, File localFile) throws RemoteConnectionException
  {
    try
    {
      sftp.put(localFile.getPath(), remotePath);
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Unable to put " + localFile + " at " + remotePath, e);
    }
  }

  /** Makes the directory and its missing parents. */
  public void mkdir(String path) throws RemoteConnectionException
  {
    String parent = new File(path).getParent();
    if (parent != null && !exists(parent))
    {
      mkdir(parent);
    }
    try
    {
      sftp.mkdir(path);
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Unable to make " + path, e);
    }
  }

  /** Runs the command over an exec channel, writing its output to out and err; returns its exit status. */
  public int execute(String command, OutputStream out, OutputStream err) throws RemoteConnectionException
  {
    try
    {
      ChannelExec channel = (ChannelExec)session.openChannel("exec");
      channel.setCommand(command);
      channel.setOutputStream(out, true);
      channel.setErrStream(err, true);
      channel.connect();
      while (!channel.isClosed())
      {
        Thread.sleep(20);
      }
      channel.disconnect();
      return channel.getExitStatus();
    }
    catch (JSchException | InterruptedException e)
    {
      throw new RemoteConnectionException("Unable to run " + command, e);
    }
  }
}
