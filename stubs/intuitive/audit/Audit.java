//-- Stand-in for OptimizeIt's audit system, which its maker ships in optit.jar.
//-- It only listens on the port the profiler would attach to: no profiling is done.
package intuitive.audit;

import java.io.IOException;
import java.net.ServerSocket;

public class Audit {

  public static String buildVersion ()
  {
    return "stand-in (no optit.jar)";
  }

  //-- opt: bit 1 disables the memory profiler, bit 4 the audit API
  public static void start (int port, int opt) throws IOException
  {
    ServerSocket server = new ServerSocket (port);
    Thread acceptor = new Thread (() -> {
      while (true) {
        try {
          server.accept ().close ();
        } catch (IOException e) {
          e.printStackTrace ();
        }
      }
    }, "Audit");
    acceptor.setDaemon (true);
    acceptor.start ();
    System.out.println ("Audit system stand-in listening on port " + port + ", options " + opt);
  }
}
