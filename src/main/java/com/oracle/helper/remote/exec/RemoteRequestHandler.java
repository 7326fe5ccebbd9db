/*
 * Carries out a Request of file operations on one remote host, either as a standalone program
 * driven by serialized files or through the public processRequest with a listener. Both entry
 * points gather candidate keys from the ssh config and the default key file, and connect tries
 * them in order until one connects. execute opens the connection and runs every operation through
 * a single RemoteOPerationExecutor, whose RemoteOperationListener counts the operations down. At
 * zero, the Request is either written as a Response to the response file or passed to the result
 * listener.
 */
package com.oracle.helper.remote.exec;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.cie.remote.RemoteConnectionHost;
import com.oracle.cie.remote.RemoteConnectionManager;
import com.oracle.cie.remote.SshRemoteConnectionHost;
import com.oracle.cie.remote.SshRemoteConnectionHostImpl;
import com.oracle.helper.remote.SSHRemoteConnectionHelper;
import com.oracle.helper.remote.exec.model.OPeration;
import com.oracle.helper.remote.exec.model.Request;
import com.oracle.helper.remote.exec.model.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class RemoteRequestHandler
{
  /**
   * Process exit codes used here: 110 when the request could not be processed, and 111 when the
   * response file could not be written.
   */
  private static final int FAILED_TO_READ_REQUEST=110;
  private static final int FAILED_TO_WRITE_RESPONSE=111;
  private Request request=null;
  /**
   * Set only by the file-based processRequest; when it is null, the result goes to the listener
   * instead of a file.
   */
  private String responseFileLoc;
  private RemoteRequestResultListener listener;
  private final static Logger logger = Logger.getLogger(RemoteRequestHandler.class.getName());
   
  public static void main(String[]  args){
    List<String> argsList = new ArrayList<String>();
    if(args != null)
    {
      argsList.addAll(Arrays.asList(args));
    }
    String objlocation=null;
    String responseObjlocation=null;
    // Flags are matched case-insensitively, and each takes the following argument as its value;
    // scanning stops once both are known.
    for(int i=0;i< argsList.size();i++){
      if(argsList.get(i).equalsIgnoreCase("-OBJECTLOC"))
      {
        objlocation = argsList.get(++i);
      }
      else if(argsList.get(i).equalsIgnoreCase("-RESPONSEOBJECTLOC"))
      {
        responseObjlocation = argsList.get(++i);
      }
      if(responseObjlocation != null && objlocation != null)
      {
        break;
      }
    }
    RemoteRequestHandler handle = new RemoteRequestHandler();
    try
    {
      handle.processRequest(objlocation,responseObjlocation);
    }
    catch (Exception e)
    {
      try{
        // If the request was read before the failure, every operation is marked FAILED and the
        // response file is still written, so the caller gets a result.
        if(handle.request !=  null){
          handle.markAllOperationFailed();
          handle.writeResponseToFile();
        }
      }
      catch(IOException e1)
      {
        System.exit(FAILED_TO_WRITE_RESPONSE);
      }
      // Reached after any failure, so a failed request exits with 110 even when the response was
      // written; on success, main returns without an explicit exit.
      System.exit(FAILED_TO_READ_REQUEST);
    }
  }

  public void processRequest(Request request, final RemoteRequestResultListener listener) throws Exception
  {
    this.listener = listener;
    this.request = request;
    List<String> sshKeys = new ArrayList<String>();
    try
    {
      sshKeys.addAll(SSHRemoteConnectionHelper.getIdentifyFileLocation());
    }
    catch (IOException e)
    {
      logger.warning("Identity file not found due to " + e.getMessage());
    }
    String sshKey = SSHRemoteConnectionHelper.getSSHKeyforNode(request.getHost());
    if (sshKey != null)
    {
      sshKeys.add(sshKey);
    }
    // Checked before connecting, so the caller gets a plain Exception rather than an index error
    // from sshKeys.get(0) in connect.
    if (sshKeys.isEmpty())
    {
      throw new Exception("Unable to find ssh key for remote connection");
    }
    connect(request, sshKeys);
  }
  private void markAllOperationFailed()
  {
    // Overwrites every status, including operations that had already succeeded.
    for(OPeration op: request.getOperations()){
      op.setStatus(OPeration.Status.FAILED);
    }
  }

  
  private void processRequest(String objLocation,String reponseFileLocation) throws Exception
  {
    logger.info("Request location::"+objLocation);
    logger.info(" Response  location::"+reponseFileLocation);
    responseFileLoc=reponseFileLocation;
    File requestFile = new File(objLocation);
    // The request file holds a Java-serialized Request object.
    request=readRequestObj(requestFile);
    logger.info("Request Extracted for host :"+request.getHost());
    List<String> sshKeys = new ArrayList<String>();
    try
    {
      sshKeys.addAll(SSHRemoteConnectionHelper.getIdentifyFileLocation());
    }
    catch (IOException e)
    {
      logger.warning("Identity file not found due to " + e.getMessage());
    }
    String sshKey = SSHRemoteConnectionHelper.getSSHKeyforNode(request.getHost());
    if (sshKey != null)
    {
      sshKeys.add(sshKey);
    }
    if(sshKeys.isEmpty()){
      throw new Exception("Unable to find ssh key for remote connection");
    }
    connect(request, sshKeys);
  }


  private void connect(Request request, List<String> sshKeys) throws IOException,
                                                                     RemoteConnectionException
  {
    // With keys [a, b], for example, a fails and is removed, and the call repeats with [b]; if b
    // also fails, its exception is rethrown. The list passed in is shrunk as keys fail.
    try
    {
      // A RemoteConnectionException from an individual operation is caught inside
      // RemoteOPerationExecutor.execute and stored on that operation, so it never reaches the
      // retry here.
      execute(request,sshKeys.get(0));
    }
    catch(RemoteConnectionException e)
    {
        // no other key left to try
        if(sshKeys.size() <= 1)
        {
          logger.warning("Remote connection failed due to " + e.getMessage());
          throw e;
        }
        else
        {        
          logger.warning("Remote connection failed due to " + e.getMessage() + ". Retry connection...");
          sshKeys.remove(0);
          connect(request,sshKeys);
        }
    }
  }
  
  private void execute(Request request, String key) throws RemoteConnectionException
  {
    RemoteConnectionHandler handler = null;
    logger.info("Attempting connection with key :"+key);
    try
    {
       RemoteConnectionHost connectionHost = createHostObj(request.getHost(),key);
       handler = RemoteConnectionManager.getRemoteConnectionManager().getRemoteConnectionHandler(connectionHost);
       logger.info("Creating request for host :"+request.getHost());
       handler.connect();
       RemoteOPerationExecutor executor = null;
       // The count equals the number of operations, and the executor notifies once per execute
       // call, so the result is produced after the last operation.
       RemoteOperationListener remoteOPerationListener =new RemoteOperationListener(request.getOperations().size());
       for(OPeration op : request.getOperations()){
        logger.finest("Preparing operation :"+op.getType());
        if(executor == null){
          executor = new RemoteOPerationExecutor(handler,remoteOPerationListener);
        }
        executor.execute(op);
      }
    }
    finally
    {
      // The connection is closed even when connect or an operation throws, before connect decides
      // whether to retry.
      if (handler != null)
      {
        handler.close();
      }
    }
  }
  
  private SshRemoteConnectionHost createHostObj(String nodeName,
                                                String key)
  {    
    SshRemoteConnectionHost hostImpl = new SshRemoteConnectionHostImpl();
    hostImpl.setHost(nodeName);
    hostImpl.setSSHPrivateKeyLocation(key);
    hostImpl.setRemoteConnectionType("sshuserequivalence");
    return hostImpl;
  }
  
  


  private Request readRequestObj(File requestParamLocation) throws ClassNotFoundException,
                                                                   IOException
  {
    Request request=null;
    FileInputStream inputStream = null;
    ObjectInputStream objectInputStream = null;
    try
    {
      inputStream = new FileInputStream(requestParamLocation);
      objectInputStream = new ObjectInputStream(inputStream);
      request = (Request)objectInputStream.readObject();
    }
    finally
    {
      if(objectInputStream !=null){
        objectInputStream.close();
      }
      if(inputStream !=null)
      {
        inputStream.close();
      }
    }
    return request;
  }
  
  
  private void writeResponseToFile() throws IOException{
    logger.info("Writting response file @ ::"+responseFileLoc);
    // Serializes a Response built from the current request to responseFileLoc, replacing any
    // existing file.
    Response response=new Response(request);
    FileOutputStream outputStream = null;
    ObjectOutputStream objectOutputStream = null;
    try
    {
      outputStream = new FileOutputStream(responseFileLoc);
      objectOutputStream=new ObjectOutputStream(outputStream);
      objectOutputStream.writeObject(response);
      logger.info("Writting response file completed @ ::"+responseFileLoc);
    }
    finally
    {
      if(objectOutputStream !=null){
        objectOutputStream.close();
      }
      if(outputStream !=null)
      {
        outputStream.close();
      }
    }
  }
  
  
  private void  notifyResultListener(){
    listener.notify(new Response(request));
  }
   
  public class RemoteOperationListener
  {
    private int operationCount;

    public RemoteOperationListener(int operationCount)
    {
      this.operationCount = operationCount;
    }

    public void notifyOperationResult(OPeration op)
    {
       logger.info("Received notification for operation ::"+op.getType()+" Status :: "+op.getStatus());
       // Runs once per finished operation, and the result is produced only when the last one
       // arrives.
       operationCount--;
       if(operationCount ==0){
          if(responseFileLoc !=null){
            try
            {
              writeResponseToFile();
            }
            catch (IOException e)
            {
              // A failed write ends the whole JVM with exit code 111.
              System.exit(FAILED_TO_WRITE_RESPONSE);
            }
          }
          else{
            notifyResultListener();
          }
       }
    }
  }
}
