/*
 * Receives every host's summary together; the tests expect one call per executeCommand.
 */
package com.oracle.helper.remote;

import java.util.List;

public interface RemoteHandlerListener
{
  void notifyResult(List<RemoteCommandListenerObject> listenerObjects);
}
