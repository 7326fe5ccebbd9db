/*
 * Finds SSH private keys for the current OS user under the user.home directory.
 * getIdentifyFileLocation collects every IdentityFile value from the user's ssh config file, and
 * getSSHKeyforNode picks the default key file, id_rsa first with id_dsa as fallback. Both callers
 * in this code put the config entries first and the default key last, then try the keys in that
 * order.
 */
package com.oracle.helper.remote;

import com.oracle.helper.remote.exec.RemoteRequestHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class SSHRemoteConnectionHelper
{
  private static final String IDENTITY_FILE = "IdentityFile";
  private static final String USER_HOME = "user.home";
  private static final String DOT_SSH = ".ssh";
  private static final String SSH_CONFIG = "config";
  private static final String ID_RSA = "id_rsa";
  private static final String ID_DSA = "id_dsa";
  private final static Logger logger = Logger.getLogger(RemoteRequestHandler.class.getName());
  
  /**
   * Returns an empty list when the config file does not exist; an IOException while reading it
   * propagates, and both callers log it and continue without these keys.
   */
  public final static List<String> getIdentifyFileLocation() throws IOException
  {
    List<String> keys = new ArrayList<String>();
    String userHome = System.getProperty(USER_HOME);
    String sshConfigFileLoc = userHome+File.separator+DOT_SSH+File.separator+SSH_CONFIG;
    File sshConfigFile = new File(sshConfigFileLoc);
    if(sshConfigFile.exists())
    {
      FileReader fileReader = null;
      BufferedReader bufferedReader = null;
      try
      {
        fileReader = new FileReader(sshConfigFile);
        bufferedReader = new BufferedReader(fileReader);
        String line;
        while ((line = bufferedReader.readLine()) != null)
        {
          // Matching is case-sensitive and ignores Host sections, so IdentityFile lines from every
          // host block are returned, and a leading ~ is kept as written.
          if(line.trim().startsWith(IDENTITY_FILE))
          {
            // Takes the text after the last IdentityFile on the line, so "  IdentityFile
            // ~/.ssh/work_key" gives "~/.ssh/work_key".
            keys.add(line.substring(line.lastIndexOf(IDENTITY_FILE)+IDENTITY_FILE.length()).trim());
          }
        }
      }
      finally
      {
        if (fileReader != null)
        {
          fileReader.close();
        }
        if (bufferedReader != null)
        {
          bufferedReader.close();
        }
      }
    }
    return keys;
  }

  /**
   * nodeName appears only in log messages; the key chosen depends only on which files exist
   * locally, and null means neither id_rsa nor id_dsa was found.
   */
  public final static String getSSHKeyforNode(String nodeName)
  {
    String userHome = System.getProperty(USER_HOME);
    String accessKey = null;
    String rsaKey = userHome+File.separator+DOT_SSH+File.separator+ID_RSA;
    if (!new File(rsaKey).exists())
    {
      String dsaKey = userHome+File.separator+DOT_SSH+File.separator+ID_DSA;
      String errorMsgOutput = "SSH user equivalence private key " + rsaKey + " not found for user " + System.getProperty("user.name") + " on host " + nodeName;
      logger.info(errorMsgOutput + ". Trying to check for " + dsaKey);
      if(!new File(dsaKey).exists())
      {
        errorMsgOutput = "SSH user equivalence private key " + dsaKey + " not found for user " + System.getProperty("user.name") + " on host " + nodeName;
        logger.info(errorMsgOutput);
      }
      else
      {
        accessKey = dsaKey;
      }
    }
    else
    {
      accessKey= rsaKey;
    }
    if (accessKey != null)
    {
        logger.info("SSH user equivalence access key for user " +  System.getProperty("user.name") + " on host " + nodeName + " : " + accessKey);
    }
    return accessKey;
  }
}
