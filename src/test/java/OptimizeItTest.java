/*
 * Drives the OptimizeIt servlet with mocked requests and checks the HTML it writes. Each test sets
 * the portNumber, dmp and enableAPI parameters through serve, which clears the shared page buffer,
 * calls service and returns the text. The static profilerRunning flag carries state from one
 * request to the next, so it is cleared before every test. Audit is mocked statically where a
 * request must not open a real listening socket.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import intuitive.audit.Audit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class OptimizeItTest {

  HttpServletRequest  request  = mock (HttpServletRequest.class);
  HttpServletResponse response = mock (HttpServletResponse.class);
  StringWriter        page     = new StringWriter ();

  @BeforeEach
  void reset () throws Exception
  {
    // The flag is static, so a previous test could leave it true and make the next request show
    // the status page.
    OptimizeIt.profilerRunning = false;
    when (response.getWriter ()).thenReturn (new PrintWriter (page));
  }

  //-- one request through the servlet, returning the page it wrote
  String serve (String portNumber, String dmp, String enableAPI) throws Exception
  {
    // Each call writes into the same buffer, so it is emptied first to return only this request's
    // page.
    page.getBuffer ().setLength (0);
    when (request.getParameter ("portNumber")).thenReturn (portNumber);
    when (request.getParameter ("dmp")).thenReturn (dmp);
    when (request.getParameter ("enableAPI")).thenReturn (enableAPI);
    new OptimizeIt ().service (request, response);
    return page.toString ();
  }

  @Test
  void welcomePageShowsTheFormAndBuild () throws Exception
  {
    String html = serve (null, null, null);
    assertTrue (html.contains ("build " + Audit.buildVersion ()));
    assertTrue (html.contains ("NAME=\"portNumber\""));
  }

  @Test
  void startShowsTheRunningPage () throws Exception
  {
    int port;
    // Binding port 0 picks a free port; the socket is closed at once so the servlet can bind it.
    try (ServerSocket free = new ServerSocket (0)) {
      port = free.getLocalPort ();
    }
    assertTrue (serve (String.valueOf (port), null, null).contains ("waiting on port " + port));
    assertTrue (OptimizeIt.profilerRunning);
  }

  @Test
  void laterRequestsShowTheStatus () throws Exception
  {
    try (MockedStatic<Audit> audit = mockStatic (Audit.class)) {
      serve ("1471", null, null);
    }
    assertTrue (serve (null, null, null).contains ("waiting on port 1471"));
  }

  @Test
  void takenPortShowsTheErrorPage () throws Exception
  {
    // The socket stays open while serving, so the requested port is taken.
    try (ServerSocket taken = new ServerSocket (0)) {
      String html = serve (String.valueOf (taken.getLocalPort ()), null, null);
      assertTrue (html.contains ("java.net.BindException"));
      assertTrue (html.contains ("optit.jar"));
    }
    assertFalse (OptimizeIt.profilerRunning);
  }

  @Test
  void optionsAndPortReachAuditStart () throws Exception
  {
    try (MockedStatic<Audit> audit = mockStatic (Audit.class)) {
      serve ("1471", "on", null);
      audit.verify (() -> Audit.start (1471, 5));
      OptimizeIt.profilerRunning = false;
      // An empty port is expected to fall back to 1470, and enableAPI alone to give options 0.
      serve ("", null, "on");
      audit.verify (() -> Audit.start (1470, 0));
    }
  }
}
