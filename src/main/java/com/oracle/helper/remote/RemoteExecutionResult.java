/*
 * Holds the outcome of one remote command run: captured output, any thrown exception, a numeric
 * result ID, prerequisite failures keyed by code, the lower-level command result and the request
 * parameters that produced it. Callers fill it through setters and read it back through getters,
 * and toString renders everything as a multi-line summary for logging.
 */
package com.oracle.helper.remote;

import java.util.HashMap;
import java.util.Map;

public class RemoteExecutionResult
{
  public static enum PrereqFailureCode
  {
    NO_PREREQ_FAILURE,
    HOME_DOES_NOT_EXIST;
  }
  
  private String outputMsg;
  private Throwable exception;
  /**
   * Defaults to 0 until set; UserEquivalenceCommandHandler reads the ID of the first result for a
   * host and treats 2 as a failed connection.
   */
  private int resultID;
  /**
   * Starts as an empty map, so the getter returns a usable map unless setPrereqFailureMap is given
   * null; the setter stores the caller's map itself rather than a copy.
   */
  private Map<PrereqFailureCode,Throwable> prereqFailureMap = new HashMap<PrereqFailureCode,Throwable>();
  private CommandExecutionResult commandExecutionResult;
  private RequestParam requestParam;
  
  public void setOutputMsg(String outputMsg)
  {
    this.outputMsg = outputMsg;
  }

  public String getOutputMsg()
  {
    return outputMsg;
  }

  public void setException(Throwable exception)
  {
    this.exception = exception;
  }

  public Throwable getException()
  {
    return exception;
  }

  public int getResultID()
  {
    return resultID;
  }

  public void setResultID(int resultID)
  {
    this.resultID = resultID;
  }

  public void setPrereqFailureMap(Map<PrereqFailureCode, Throwable> prereqFailureMap)
  {
    this.prereqFailureMap = prereqFailureMap;
  }

  public Map<PrereqFailureCode, Throwable> getPrereqFailureMap()
  {
    return prereqFailureMap;
  }

  public void setCommandExecutionResult(CommandExecutionResult commandExecutionResult)
  {
    this.commandExecutionResult = commandExecutionResult;
  }

  public CommandExecutionResult getCommandExecutionResult()
  {
    return commandExecutionResult;
  }

  public void setRequestParam(RequestParam requestParam)
  {
    this.requestParam = requestParam;
  }

  public RequestParam getRequestParam()
  {
    return requestParam;
  }

  @Override
  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder();
    
    stringBuilder.append("\nRequest parameters : ").append(getRequestParam());
    stringBuilder.append("\nOutput of command: ").append(getOutputMsg());
    stringBuilder.append("\nResult ID: ").append(getResultID());
    // The prerequisite section is printed only when there is at least one entry, so a run with no
    // failures shows no empty map.
    if(null != getPrereqFailureMap() && !getPrereqFailureMap().isEmpty())
    {
        stringBuilder.append("\nPrereq Failures : ").append(getPrereqFailureMap());
    }
    stringBuilder.append("\nResult ID: ").append(getResultID());
    stringBuilder.append("\nCommand execution result: ").append(getCommandExecutionResult());
    stringBuilder.append("\nException if any: ").append(getException());
    
    stringBuilder.append("\n");
    
    return stringBuilder.toString();
  }
}
