/*
 * Tests RemoteRequestHandler both as a program fed serialized files and through processRequest
 * with a listener, against the in-process SSH server. The server runs on this machine, so remote
 * paths are folder paths that the test can also read directly. Helpers write a Request to a fresh
 * file, read a Response back, and compare each operation's status in list order.
 */
package com.oracle.helper.remote.exec;

import com.oracle.helper.remote.SshTestServer;
import com.oracle.helper.remote.exec.model.FileOPeration;
import com.oracle.helper.remote.exec.model.OPeration;
import com.oracle.helper.remote.exec.model.OPeration.OPerationType;
import com.oracle.helper.remote.exec.model.OPeration.Status;
import com.oracle.helper.remote.exec.model.Request;
import com.oracle.helper.remote.exec.model.Response;
import com.oracle.helper.remote.exec.model.TransferOPeration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class RemoteRequestHandlerTest
{
  @ClassRule
  public static final SshTestServer server = new SshTestServer();

  @Test
  public void programRunsEveryOperationOfTheRequestFile() throws Exception
  {
    File local = text("sent.txt", "payload");
    // Its parent directories do not exist yet, and the test still expects the TRANSFER to succeed.
    String remote = server.folder.getRoot() + "/remote/missing/dir/sent.txt";
    File back = new File(server.folder.getRoot(), "back.txt");
    // TRANSFER puts sent.txt at the remote path, the two FILEEXIST checks give EXISTS then
    // NOTEXISTS, and COPY fetches the file into back.txt.
    Request request = new Request("127.0.0.1", Arrays.<OPeration>asList(
      new TransferOPeration(OPerationType.TRANSFER, remote, local.getPath()),
      new FileOPeration(remote),
      new FileOPeration(remote + ".absent"),
      new TransferOPeration(OPerationType.COPY, remote, back.getPath())));
    File requestFile = write(request);
    File responseFile = new File(server.folder.getRoot(), "response.ser");

    // Runs the program's main in this JVM, using the user.home and ssh.port that the rule set.
    RemoteRequestHandler.main(new String[] { "-OBJECTLOC", requestFile.getPath(), "-RESPONSEOBJECTLOC", responseFile.getPath() });

    assertStatuses(read(responseFile), Status.SUCCESS, Status.EXISTS, Status.NOTEXISTS, Status.SUCCESS);
    // Checks that the bytes landed at the remote path and came back unchanged.
    assertEquals("payload", new String(Files.readAllBytes(new File(remote).toPath())));
    assertEquals("payload", new String(Files.readAllBytes(back.toPath())));
  }

  @Test
  public void listenerGetsTheResponseAfterARefusedKeyIsRetriedWithTheNext() throws Exception
  {
    server.refusedKeyFirst();
    File present = text("present.txt", "x");
    // Connects as localhost with the refused key named first, and still expects the file to be
    // found.
    Response response = process(new Request("localhost", Arrays.<OPeration>asList(new FileOPeration(present.getPath()))));
    assertStatuses(response, Status.EXISTS);
  }

  @Test
  public void failedOperationKeepsItsErrorWhileTheOthersRun() throws Exception
  {
    String missing = server.folder.getRoot() + "/missing.txt";
    // The TRANSFER's local source does not exist, so it fails, yet the FILEEXIST after it still
    // runs and finds home.
    Response response = process(new Request("127.0.0.1", Arrays.<OPeration>asList(
      new TransferOPeration(OPerationType.TRANSFER, server.folder.getRoot() + "/out/missing.txt", missing),
      new FileOPeration(server.home.getPath()))));
    assertStatuses(response, Status.FAILED, Status.EXISTS);
    // A failed operation carries an error message back.
    assertNotNull(response.getOperations().get(0).getErrorMsg());
  }

  @Test
  public void programFailsEveryOperationWhenNoKeyIsAccepted() throws Exception
  {
    // A home whose only id_rsa is the refused key, so no key the server accepts is available.
    File home = server.folder.newFolder("refusedhome");
    new File(home, ".ssh").mkdir();
    Files.copy(server.refusedKey.toPath(), new File(home, ".ssh/id_rsa").toPath());
    File requestFile = write(new Request("127.0.0.1", Arrays.<OPeration>asList(
      new FileOPeration(home.getPath()), new FileOPeration(home.getPath() + "/absent"))));
    File responseFile = new File(server.folder.getRoot(), "refused.ser");

    // A separate JVM, so it can have its own user.home and its exit code can be checked; the
    // classpath and ssh.port come from this JVM.
    Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Dssh.port=" + System.getProperty("ssh.port"),
      RemoteRequestHandler.class.getName(), "-OBJECTLOC", requestFile.getPath(), "-RESPONSEOBJECTLOC", responseFile.getPath())
      .inheritIO().start();

    // Expects exit code 110, and every operation FAILED, when no connection can be made.
    assertEquals(110, program.waitFor());
    assertStatuses(read(responseFile), Status.FAILED, Status.FAILED);
  }

  private static Response process(Request request) throws Exception
  {
    final List<Response> responses = new ArrayList<Response>();
    new RemoteRequestHandler().processRequest(request, new RemoteRequestResultListener()
    {
      public void notify(Response response)
      {
        responses.add(response);
      }
    });
    // Exactly one notification per processRequest call.
    assertEquals(1, responses.size());
    return responses.get(0);
  }

  private static void assertStatuses(Response response, Status... statuses)
  {
    List<Status> actual = new ArrayList<Status>();
    for (OPeration op : response.getOperations())
    {
      actual.add(op.getStatus());
    }
    assertEquals(Arrays.asList(statuses), actual);
  }

  private static File text(String name, String content) throws Exception
  {
    File file = new File(server.folder.getRoot(), name);
    Files.write(file.toPath(), content.getBytes());
    return file;
  }

  private static File write(Request request) throws Exception
  {
    // newFile picks a unique name, so each request gets its own file.
    File file = server.folder.newFile();
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
    {
      out.writeObject(request);
    }
    return file;
  }

  private static Response read(File file) throws Exception
  {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
    {
      return (Response)in.readObject();
    }
  }
}
