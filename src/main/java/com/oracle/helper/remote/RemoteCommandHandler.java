/*
 * A batch runner's single start call; it takes no arguments, so the work is set up beforehand.
 */
package com.oracle.helper.remote;

public interface RemoteCommandHandler
{
  void executeCommand();
}
