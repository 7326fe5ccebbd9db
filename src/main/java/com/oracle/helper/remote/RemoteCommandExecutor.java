/*
 * Runs one host's list of RequestParams over a single SSH connection and reports them all in one
 * callback. run() gets a handler for the host, connects, executes each command in list order and
 * collects one RemoteExecutionResult per command, while execute() checks the optional home and
 * captures the output. The handler is closed in every case before the listener gets whatever
 * results were gathered.
 */
package com.oracle.helper.remote;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.cie.remote.SshRemoteConnectionHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs one host's commands over one connection and hands the results to the listener.
 * Result ID 0: the command exited 0; 1: it failed; 2: the connection failed.
 */
public class RemoteCommandExecutor implements Runnable
{
  private final List<RequestParam> requestParams;
  private final SshRemoteConnectionHost host;
  private final RemoteCommandListener listener;
  /**
   * When true, the first command with a nonzero result ID ends the list, and that command's own
   * result is still kept.
   */
  private final boolean exitOnFailure;
  private Logger logger = Logger.getLogger(RemoteCommandExecutor.class.getName());

  public RemoteCommandExecutor(List<RequestParam> requestParams, SshRemoteConnectionHost host,
                               RemoteCommandListener listener, boolean exitOnFailure)
  {
    this.requestParams = requestParams;
    this.host = host;
    this.listener = listener;
    this.exitOnFailure = exitOnFailure;
  }

  @Override
  public void run()
  {
    List<RemoteExecutionResult> results = new ArrayList<RemoteExecutionResult>();
    RemoteConnectionHandler handler = RemoteConnectionManager.getRemoteConnectionManager().getRemoteConnectionHandler(host);
    try
    {
      handler.connect();
      for (RequestParam requestParam : requestParams)
      {
        RemoteExecutionResult result = execute(handler, requestParam);
        results.add(result);
        if (exitOnFailure && result.getResultID() != 0)
        {
          logger.info("Command failed on " + host + ", skipping the rest: " + requestParam);
          break;
        }
      }
    }
    catch (RemoteConnectionException e)
    {
      // A connection failure gives a single result with ID 2 and no request param, because
      // connecting comes before every command.
      logger.warning("Remote connection failed due to " + e.getMessage());
      RemoteExecutionResult result = new RemoteExecutionResult();
      result.setException(e);
      result.setResultID(2);
      results.add(result);
    }
    finally
    {
      handler.close();
    }
    listener.notifyResult(host, results);
  }

  private RemoteExecutionResult execute(RemoteConnectionHandler handler, RequestParam requestParam)
  {
    RemoteExecutionResult result = new RemoteExecutionResult();
    result.setRequestParam(requestParam);
    String home = requestParam.getHome();
    try
    {
      // A missing home stops this command before it runs, so its command result stays null.
      if (home != null && !handler.exists(home))
      {
        result.getPrereqFailureMap().put(RemoteExecutionResult.PrereqFailureCode.HOME_DOES_NOT_EXIST,
                                         new Exception("Home " + home + " does not exist on host " + host.getHost()));
        result.setResultID(1);
        return result;
      }
      // Prefixes a cd into the quoted home, e.g. home /u/app with pwd gives cd "/u/app" && pwd, so
      // a failed cd also fails the command.
      String command = home == null ? requestParam.getCommand() : "cd \"" + home + "\" && " + requestParam.getCommand();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      int exitStatus = handler.execute(command, out, err);
      CommandExecutionResult commandResult = new CommandExecutionResult(exitStatus, out.toString(), err.toString());
      result.setCommandExecutionResult(commandResult);
      result.setOutputMsg(commandResult.getOutput());
      // Any nonzero exit maps to ID 1: exit 3 keeps 3 as the exit status but gives ID 1.
      result.setResultID(exitStatus == 0 ? 0 : 1);
    }
    catch (Exception e)
    {
      // This also catches connection errors from exists() or execute(), so they count as ID 1
      // rather than ID 2.
      result.setException(e);
      result.setResultID(1);
    }
    return result;
  }
}
