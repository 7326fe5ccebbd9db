/*
 * Performs single file operations over an already connected RemoteConnectionHandler and reports
 * each finished operation to a RemoteOperationListener. execute picks the action from the
 * operation type and records the outcome as the operation's status. It notifies the listener once
 * per call, whether the action completed or raised RemoteConnectionException. One instance is
 * reused for several operations, and the current one is held in a field that the private helpers
 * read.
 */
package com.oracle.helper.remote.exec;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.helper.remote.exec.model.FileOPeration;
import com.oracle.helper.remote.exec.model.OPeration;
import com.oracle.helper.remote.exec.model.TransferOPeration;

import java.io.File;
import java.util.logging.Logger;

public class RemoteOPerationExecutor
{
  private static final Logger logger = Logger.getLogger(RemoteRequestHandler.class.getName());
  private OPeration operation;
  private final RemoteConnectionHandler handler;
  private final RemoteRequestHandler.RemoteOperationListener listener;
  
  public RemoteOPerationExecutor(RemoteConnectionHandler handler, final RemoteRequestHandler.RemoteOperationListener listener)
  {
    this.handler = handler;
    this.listener = listener;
  }
  
  public void execute(OPeration operation)
  {
    this.operation = operation;
    OPeration.OPerationType type = operation.getType();
    logger.info("Started executing operation of type ::" + operation.getType());
    try
    {
      switch (type)
      {
        case COPY:
          copy();
          break;
        case TRANSFER:
          transfer();
          break;
        case FILEEXIST:
          pathExists();
          break;
        // Unhandled types leave the status unchanged but are still reported, so the listener's
        // count still goes down.
        default:
          break;
      }
    }
    catch (RemoteConnectionException e)
    {
      logger.info("RemoteConnectionException: " + e.getMessage());
      logger.info("RemoteConnectionException root cause: " +  e.getCause().getMessage());
      // The connection error is recorded on the operation and not rethrown, so the caller moves on
      // to its next operation.
      this.operation.setStatus(OPeration.Status.FAILED);
      this.operation.setErrorMsg(e.getMessage() + ":" + e.getCause().getMessage());
    }
    logger.finest("Notifying operation status");
    listener.notifyOperationResult(this.operation);
  }

  private void copy() throws RemoteConnectionException
  {
    TransferOPeration ops = (TransferOPeration)operation;
    logger.info("Copy Operation Source  @ :" + ops.getSrc());
    logger.info("Copy Operation Destination  @ :" + ops.getDest());
    // If the source path does not exist, nothing is fetched and the status is left as it was.
    if (handler.exists(ops.getSrc()))
    {
      handler.get(ops.getSrc(), new File(ops.getDest()));
      operation.setStatus(OPeration.Status.SUCCESS);
    }
  }
  
  private void transfer() throws RemoteConnectionException
  {
    TransferOPeration ops = (TransferOPeration)operation;
    logger.info("Transfer Operation Source  @ :" + ops.getDest());
    logger.info("Transfer Operation Destination  @ :" + ops.getSrc());
    // The getSrc path is the one checked and created through the handler. Its parent directory is
    // made first if missing, and then the put runs.
    File copyLocation = new File(ops.getSrc());
    String parentDirPath = copyLocation.getParent();
    if(!handler.exists(parentDirPath)){
      handler.mkdir(parentDirPath);
    }
    handler.put(ops.getSrc(), new File(ops.getDest()));
    operation.setStatus(OPeration.Status.SUCCESS);
  }

  private void pathExists() throws RemoteConnectionException
  {
    FileOPeration ops = (FileOPeration)operation;
    logger.info("Checking path exists  @ :" + ops.getFileLoc());
    // Sets EXISTS or NOTEXISTS; unlike the other actions, this one never sets SUCCESS.
    if (handler.exists(ops.getFileLoc()))
    {
      operation.setStatus(OPeration.Status.EXISTS);  
    }
    else
    {
      operation.setStatus(OPeration.Status.NOTEXISTS);
    }
    logger.info("Checking path exists result  @ :" + operation.getStatus());
  }
}
