/*
 * Runs a set of remote requests in parallel, one thread per host, each connecting with SSH user
 * equivalence through RemoteCommandExecutor. executeCommand builds all threads, records their
 * count, then starts and joins them. Candidate keys per host live in sshKeyMap, and each
 * connection attempt consumes the first one; when a host reports result ID 2, the inner listener
 * retries with the next key. Per-host outcomes accumulate in listenerObjects, and once their
 * number reaches the thread count the whole list is handed to the RemoteHandlerListener.
 */
package com.oracle.helper.remote;

import com.oracle.cie.remote.SshRemoteConnectionHost;
import com.oracle.cie.remote.SshRemoteConnectionHostImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class UserEquivalenceCommandHandler implements RemoteCommandHandler
{
  /**
   * Maps each host name to the keys not yet tried. It is filled once per host on the first attempt
   * and shrinks by one on each attempt, so an empty list means every key has been used.
   */
  private Map<String,List<String>> sshKeyMap=new HashMap<String,List<String>>();
  List<RemoteCommandListenerObject> listenerObjects = new ArrayList<RemoteCommandListenerObject>();  
  private List<Thread> cmdExecutorHandlers = new ArrayList<Thread>();
  private RemoteHandlerListener remoteHandlerListener;
  private Logger logger =
    Logger.getLogger(UserEquivalenceCommandHandler.class.getName());
  private List<RemoteRequestParam> remoteRequestParams;
  /**
   * Number of results expected. It is set after all threads are created and reset to 0 after
   * notification.
   */
  private int threadCount = 0;


  public UserEquivalenceCommandHandler(List<RemoteRequestParam> remoteRequestParams,
                             RemoteHandlerListener remoteHandlerListener)
  {
    this.remoteRequestParams=remoteRequestParams;
    this.remoteHandlerListener=remoteHandlerListener;
  }

  @Override
  public void executeCommand()
  {
    for(RemoteRequestParam remoteRequestParam:remoteRequestParams)
    {
      cmdExecutorHandlers.add(createExecutionThread(remoteRequestParam, false));
    }
    // Must be set before startRemoteExecution, because results arriving from the threads are
    // compared against it.
    threadCount = cmdExecutorHandlers.size();
    //Execute remote commands
    startRemoteExecution();
  }
  
  public Thread createExecutionThread(RemoteRequestParam remoteRequestParam, boolean retry)
  {
    SshRemoteConnectionHost targetHost = createHostObj(remoteRequestParam.getHost(), retry);
    if (targetHost == null)
    {
      // A host without keys has already reported its failure in createHostObj; this empty thread
      // does nothing, so starting and joining it returns at once.
      return new Thread();
    }
    RemoteCommandExecutor remoteCmdExecutor = new RemoteCommandExecutor(remoteRequestParam.getRequestParams(), targetHost, new UserEquiCommandListener(), remoteRequestParam.isExitOnFailure());
    return new Thread(remoteCmdExecutor);
  }

  private void startRemoteExecution()
  {
    for(Thread t: cmdExecutorHandlers)
    {
      t.start();
    }
    //wait for command completion
    for(Thread t: cmdExecutorHandlers)
    {
      try
      {
        // Blocks until each host thread finishes; an interrupt is only logged, and the loop moves
        // on to the next thread.
        t.join();
      }
      catch(InterruptedException e){
        logger.warning("InterruptedException: " + e.getMessage());
      } 
       
    }
  }
  
  private SshRemoteConnectionHost createHostObj(String nodeName, boolean retry)
  {
    // Only the first attempt builds the key list, with config IdentityFile entries first and then
    // the default id_rsa or id_dsa key; retries use what is left.
    if (!retry)
    {
      List<String> sshKeys = new ArrayList<String>();
      try
      {
        sshKeys.addAll(SSHRemoteConnectionHelper.getIdentifyFileLocation());
      }
      catch (IOException e)
      {
        logger.warning("Identity file not found due to " + e.getMessage());
      }
      String sshKey = SSHRemoteConnectionHelper.getSSHKeyforNode(nodeName);
      if (sshKey != null)
      {
        sshKeys.add(sshKey);
      }
      sshKeyMap.put(nodeName, sshKeys);
    }
    // With no key left, a failure entry with result ID 1 is added and the handler listener is
    // called at once with the results gathered so far.
    if (sshKeyMap.get(nodeName).isEmpty())
    {
    logger.info("Unable to find ssh key for remote connection");
      RemoteCommandListenerObject listenerObject = new RemoteCommandListenerObject();          
      listenerObject.setException(new Exception("Unable to find ssh key for remote connection for host : "+nodeName));
      listenerObject.setHost(nodeName);
      listenerObject.setResultID(1);
      listenerObjects.add(listenerObject);
      remoteHandlerListener.notifyResult(listenerObjects);
      return null;
    }
    SshRemoteConnectionHost hostImpl = new SshRemoteConnectionHostImpl();
    hostImpl.setHost(nodeName);
    logger.info("ssh connection key: " + sshKeyMap.get(nodeName).get(0));
    hostImpl.setSSHPrivateKeyLocation(sshKeyMap.get(nodeName).get(0));
    // Removing the key just used is what moves the next retry on to the following key.
    sshKeyMap.get(nodeName).remove(0);
    hostImpl.setRemoteConnectionType("sshuserequivalence");
    return hostImpl;
  }
  
  private class UserEquiCommandListener implements RemoteCommandListener
  {

    @Override
    public void notifyResult(final SshRemoteConnectionHost host,
                             final List<RemoteExecutionResult> remoteExecutionResults)
    {
      logger.info("Received command execution result for host " + host);
      for (RemoteRequestParam remoteExecutionParam :
           remoteRequestParams)
      {
        // Requests are matched to the reporting host case-insensitively, and every request for
        // that host is handled.
        if (host.getHost().equalsIgnoreCase(remoteExecutionParam.getHost()))
        {
          // Result ID 2: connection failed, retry with the next key if one is left
          if (remoteExecutionResults.get(0).getResultID() == 2 &&
              !sshKeyMap.get(host.getHost()).isEmpty())
          {
            logger.info("Remote connection failed for " + host + " Retry connection...");                                  
            // The retry runs and is awaited inside this callback. Its result arrives through a new
            // listener call, so no entry is added here for the failed attempt.
            Thread retryThread = createExecutionThread(remoteExecutionParam, true);
            retryThread.start();
            try
            {
              retryThread.join();
            }
            catch(InterruptedException e){
              logger.warning("InterruptedException: " + e.getMessage());
            }                                            
          }
          else
          {                                                    
            RemoteCommandListenerObject listenerObject =
              new RemoteCommandListenerObject();
            listenerObject.setHost(host.getHost());
            listenerObject.setRemoteExecutionResults(remoteExecutionResults);
            synchronized (listenerObjects)
            {
              listenerObjects.add(listenerObject);    
            }
          }
        }
      }
      
      synchronized (listenerObjects)
      {
        // With three hosts, for example, the list is handed over when the third entry is added;
        // setting threadCount to 0 afterwards keeps any later size from matching again.
        if (listenerObjects.size() == threadCount )
        {
          logger.fine("Notifying request status.");
          threadCount = 0;
          remoteHandlerListener.notifyResult(listenerObjects);
        }
      }
    }
  }
}
