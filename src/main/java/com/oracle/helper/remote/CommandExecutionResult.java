/*
 * Holds one finished remote command's exit status, with its standard output and standard error
 * captured as strings.
 */
package com.oracle.helper.remote;

public class CommandExecutionResult
{
  private final int exitStatus;
  private final String output;
  private final String error;

  public CommandExecutionResult(int exitStatus, String output, String error)
  {
    this.exitStatus = exitStatus;
    this.output = output;
    this.error = error;
  }

  public int getExitStatus()
  {
    return exitStatus;
  }

  public String getOutput()
  {
    return output;
  }

  public String getError()
  {
    return error;
  }

  @Override
  public String toString()
  {
    return "exit status: " + exitStatus + ", output: " + output + ", error: " + error;
  }
}
