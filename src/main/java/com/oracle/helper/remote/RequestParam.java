package com.oracle.helper.remote;

/** One command, and the home directory it runs in (none: the login directory). */
public class RequestParam
{
  private final String command;
  private final String home;

  public RequestParam(String command, String home)
  {
    this.command = command;
    this.home = home;
  }

  public String getCommand()
  {
    return command;
  }

  public String getHome()
  {
    return home;
  }

  @Override
  public String toString()
  {
    return "command: " + command + ", home: " + home;
  }
}
