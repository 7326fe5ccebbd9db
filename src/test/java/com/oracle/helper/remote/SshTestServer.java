/*
 * A JUnit rule that runs an SSH server inside the test JVM, with a fresh temporary home. before()
 * creates the home and both keys, starts the server, then sets ssh.port and user.home, the two
 * properties the connection code reads when it connects; after() restores user.home, stops the
 * server and deletes the folder. Tests may call refusedKeyFirst between the two.
 */
package com.oracle.helper.remote;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * An in-process SSH server on 127.0.0.1 (sftp, and commands run by /bin/sh) that accepts only the key
 * user.home/.ssh/id_rsa; user.home/.ssh/refused holds a key it refuses. Sets user.home and ssh.port.
 */
public class SshTestServer extends ExternalResource
{
  public final TemporaryFolder folder = new TemporaryFolder();
  public File home;
  public File refusedKey;
  private SshServer sshd;
  private String userHome;

  @Override
  protected void before() throws Throwable
  {
    folder.create();
    home = folder.newFolder("home");
    File ssh = new File(home, ".ssh");
    ssh.mkdir();
    JSch jsch = new JSch();
    KeyPair accepted = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
    accepted.writePrivateKey(new File(ssh, "id_rsa").getPath());
    // The accepted public key goes outside home into authorized_keys, which is the file the
    // authenticator reads; the refused key is never added there.
    accepted.writePublicKey(new File(folder.getRoot(), "authorized_keys").getPath(), "test");
    refusedKey = new File(ssh, "refused");
    KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048).writePrivateKey(refusedKey.getPath());

    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    // Port 0 takes a free port, which is read back after start and published as ssh.port.
    sshd.setPort(0);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(folder.getRoot(), "authorized_keys").toPath()));
    sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    // Each exec command runs through /bin/sh -c, so shell syntax such as exit 3 or cd && works.
    sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
    sshd.start();
    System.setProperty("ssh.port", String.valueOf(sshd.getPort()));
    // Saved for after(), because user.home is replaced with the temporary home for the tests.
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getPath());
  }

  /** Makes ~/.ssh/config name the refused key as its IdentityFile, tried before ~/.ssh/id_rsa. */
  public void refusedKeyFirst() throws Exception
  {
    Files.write(new File(home, ".ssh/config").toPath(), ("IdentityFile " + refusedKey.getPath() + "\n").getBytes());
  }

  @Override
  protected void after()
  {
    System.setProperty("user.home", userHome);
    try
    {
      sshd.stop(true);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    folder.delete();
  }
}
