/*
 * Tests UserEquivalenceCommandHandler against the in-process SSH server from a class rule. Every
 * case goes through execute(), which runs the handler, requires exactly one listener notification
 * and indexes its summaries by host; assertOutputs then requires every result to have ID 0 and
 * compares the outputs in order. The cases cover two hosts in one run, stop-on-failure, a missing
 * home, a refused key named first and a run with no key.
 */
package com.oracle.helper.remote;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserEquivalenceCommandHandlerTest
{
  @ClassRule
  public static final SshTestServer server = new SshTestServer();

  @Test
  public void runsEachHostsCommandsAndNotifiesOnce() throws Exception
  {
    // Canonical, because pwd prints the resolved directory, which can differ from the temp path
    // when that path passes through a symbolic link.
    String home = server.home.getCanonicalPath();
    Map<String, RemoteCommandListenerObject> results = execute(
      new RemoteRequestParam("localhost", Arrays.asList(new RequestParam("echo one", null), new RequestParam("pwd", home)), false),
      new RemoteRequestParam("127.0.0.1", Arrays.asList(new RequestParam("echo two", null), new RequestParam("echo three", null)), false));

    assertEquals(2, results.size());
    assertOutputs(results.get("localhost"), "one\n", home + "\n");
    assertOutputs(results.get("127.0.0.1"), "two\n", "three\n");
  }

  @Test
  public void failureStopsTheHostsListAndAMissingHomeRunsNothing() throws Exception
  {
    Map<String, RemoteCommandListenerObject> results = execute(
      new RemoteRequestParam("localhost", Arrays.asList(new RequestParam("exit 3", null), new RequestParam("echo never", null)), true),
      new RemoteRequestParam("127.0.0.1", Arrays.asList(new RequestParam("echo never", server.home + "/absent")), false));

    List<RemoteExecutionResult> failed = results.get("localhost").getRemoteExecutionResults();
    // With exitOnFailure true, exit 3 is recorded and echo never is skipped, which leaves one
    // result.
    assertEquals(1, failed.size());
    assertEquals(1, failed.get(0).getResultID());
    assertEquals(3, failed.get(0).getCommandExecutionResult().getExitStatus());
    RemoteExecutionResult noHome = results.get("127.0.0.1").getRemoteExecutionResults().get(0);
    assertEquals(1, noHome.getResultID());
    assertTrue(noHome.getPrereqFailureMap().containsKey(RemoteExecutionResult.PrereqFailureCode.HOME_DOES_NOT_EXIST));
    // The home check fails before any command runs, so there is no command result.
    assertNull(noHome.getCommandExecutionResult());
  }

  @Test
  public void refusedKeyIsRetriedWithTheNext() throws Exception
  {
    // Writes ~/.ssh/config naming the refused key; the file stays in the shared home for the rest
    // of the class.
    server.refusedKeyFirst();
    assertOutputs(execute(new RemoteRequestParam("localhost", Arrays.asList(new RequestParam("echo again", null)), false))
                    .get("localhost"), "again\n");
  }

  @Test
  public void noKeyReportsTheHostsErrorAndAnIndentedIdentityFileIsAKey() throws Exception
  {
    String home = System.getProperty("user.home");
    File noKeys = server.folder.newFolder("nokeys");
    // An empty home has no key and no config, so the connection itself fails.
    System.setProperty("user.home", noKeys.getPath());
    try
    {
      RemoteCommandListenerObject result =
        execute(new RemoteRequestParam("localhost", Arrays.asList(new RequestParam("echo never", null)), false)).get("localhost");
      // The summary for a failed connection has ID 1, an exception and no result list.
      assertEquals(1, result.getResultID());
      assertNotNull(result.getException());
      assertNull(result.getRemoteExecutionResults());

      new File(noKeys, ".ssh").mkdir();
      // A Host block whose indented IdentityFile points at the original home's key; the run
      // succeeds only if that line is read as a key.
      Files.write(new File(noKeys, ".ssh/config").toPath(),
                  ("Host localhost\n    IdentityFile " + home + "/.ssh/id_rsa\n").getBytes());
      assertOutputs(execute(new RemoteRequestParam("localhost", Arrays.asList(new RequestParam("echo found", null)), false))
                      .get("localhost"), "found\n");
    }
    finally
    {
      System.setProperty("user.home", home);
    }
  }

  /** Runs the commands through the handler; each host's listener object, from the one notification. */
  private static Map<String, RemoteCommandListenerObject> execute(RemoteRequestParam... params)
  {
    final List<List<RemoteCommandListenerObject>> notifications = new ArrayList<List<RemoteCommandListenerObject>>();
    new UserEquivalenceCommandHandler(Arrays.asList(params), new RemoteHandlerListener()
    {
      public void notifyResult(List<RemoteCommandListenerObject> listenerObjects)
      {
        notifications.add(listenerObjects);
      }
    }).executeCommand();
    assertEquals(1, notifications.size());
    Map<String, RemoteCommandListenerObject> byHost = new HashMap<String, RemoteCommandListenerObject>();
    for (RemoteCommandListenerObject listenerObject : notifications.get(0))
    {
      // Keyed by host name, so a repeated host keeps only its last summary.
      byHost.put(listenerObject.getHost(), listenerObject);
    }
    return byHost;
  }

  private static void assertOutputs(RemoteCommandListenerObject listenerObject, String... outputs)
  {
    List<String> actual = new ArrayList<String>();
    for (RemoteExecutionResult result : listenerObject.getRemoteExecutionResults())
    {
      assertEquals(0, result.getResultID());
      actual.add(result.getOutputMsg());
    }
    assertEquals(Arrays.asList(outputs), actual);
  }
}
