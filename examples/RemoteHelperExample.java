/*
 * Drives both halves of the remote helper against one host. It serializes a Request of three
 * operations to request.ser, runs the packaged program in a child JVM on that file, and prints
 * each operation's type, status and error from the response.ser it writes back. It then hands two
 * shell commands for the same host to UserEquivalenceCommandHandler, whose listener prints one
 * summary line per host.
 */
import com.oracle.helper.remote.RemoteCommandListenerObject;
import com.oracle.helper.remote.RemoteRequestParam;
import com.oracle.helper.remote.RequestParam;
import com.oracle.helper.remote.UserEquivalenceCommandHandler;
import com.oracle.helper.remote.exec.model.FileOPeration;
import com.oracle.helper.remote.exec.model.OPeration;
import com.oracle.helper.remote.exec.model.Request;
import com.oracle.helper.remote.exec.model.Response;
import com.oracle.helper.remote.exec.model.TransferOPeration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * java -Dssh.port=PORT -cp target/remote-helper.jar examples/RemoteHelperExample.java HOST LOCALFILE REMOTEDIR
 * Puts LOCALFILE in REMOTEDIR through the request program, checks it is there and copies it back beside
 * LOCALFILE, then lists REMOTEDIR and prints the file on HOST through UserEquivalenceCommandHandler.
 */
public class RemoteHelperExample
{
  public static void main(String[] args) throws Exception
  {
    String host = args[0];
    File local = new File(args[1]).getAbsoluteFile();
    // The remote path is the remote directory joined with the local file's name, e.g. arguments
    // /tmp and /home/u/a.txt give /tmp/a.txt.
    String remote = args[2] + "/" + local.getName();
    // Order matters: TRANSFER first puts the local file at the remote path, FILEEXIST then checks
    // it, and COPY fetches it back as LOCALFILE.back beside the original.
    Request request = new Request(host, Arrays.<OPeration>asList(
      new TransferOPeration(OPeration.OPerationType.TRANSFER, remote, local.getPath()),
      new FileOPeration(remote),
      new TransferOPeration(OPeration.OPerationType.COPY, remote, local.getPath() + ".back")));
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("request.ser")))
    {
      out.writeObject(request);
    }

    // The child gets this JVM's ssh.port, or 22 when it is unset, and shares this console through
    // inheritIO.
    Process program = new ProcessBuilder("java", "-Dssh.port=" + System.getProperty("ssh.port", "22"),
      "-jar", "target/remote-helper.jar", "-OBJECTLOC", "request.ser", "-RESPONSEOBJECTLOC", "response.ser")
      .inheritIO().start();
    System.out.println("request program exit code: " + program.waitFor());
    // Read only after waitFor has returned, so the child has finished writing the response file.
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("response.ser")))
    {
      for (OPeration op : ((Response)in.readObject()).getOperations())
      {
        System.out.println(op.getType() + " " + op.getStatus() + " " + op.getErrorMsg());
      }
    }

    // With exitOnFailure false, cat still runs if ls fails; a null home runs each command in the
    // login directory.
    new UserEquivalenceCommandHandler(Arrays.asList(new RemoteRequestParam(host, Arrays.asList(
      new RequestParam("ls -l " + args[2], null), new RequestParam("cat " + remote, null)), false)),
      listenerObjects -> {
        for (RemoteCommandListenerObject listenerObject : listenerObjects)
        {
          System.out.println("host " + listenerObject.getHost() + ", result ID " + listenerObject.getResultID()
                             + ", exception " + listenerObject.getException() + listenerObject.getRemoteExecutionResults());
        }
      }).executeCommand();
  }
}
