/*
 * A servlet that shows an HTML form of audit options, starts the audit system through Audit.start
 * with a port and option bits, and then reports its state. Each request gets HTML content. While
 * the static profilerRunning flag is false, a request without portNumber gets the form, and one
 * with it parses the options and tries to start. After a successful start, every later request
 * gets only the attach instructions with the stored port. The flag and port are static, so all
 * requests share them.
 */
import intuitive.audit.Audit;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OptimizeIt extends HttpServlet {

  /**
   * Set to true only after Audit.start returns without throwing; once true, service never calls
   * startAuditSystem again.
   */
  static boolean profilerRunning = false;
  
  //-- remember the port number we are listening on
  static int profilerPortNumber = 1470;

  /**
   * The Throwable text from startAuditSystem goes into the page as given, followed by setup checks
   * to try.
   */
  void errorStartingProfiler (HttpServletResponse response, String errorMessage) throws ServletException, IOException
  {
    PrintWriter  writer = response.getWriter();
    printHeader (writer);
    writer.println ("The following error occured while starting the profiler.<p>");
    writer.println("<CENTER><CODE>" + errorMessage + "</CODE></CENTER><p>");
    writer.println("Make sure that:");
    writer.println("<UL>");
    writer.println("<LI>the servlet engine CLASSPATH contains <CODE>&lt;OptItDir&gt;/lib/optit.jar</CODE>");
    writer.println("<LI>the servlet engine PATH contains <CODE>&lt;OptItDir&gt;/lib</CODE>");    
    writer.println("<LI>the servlet engine is started with the property <CODE>-DOPTITDIR=&lt;OptItDir&gt;</CODE>");
    writer.println("</UL>");
    printFooter (writer);
    writer.flush();
  }

  void printFooter (PrintWriter writer) throws ServletException, IOException
  {
    writer.println("</HTML>");
  }

  void printHeader (PrintWriter writer) throws ServletException, IOException
  {
    writer.println("<HTML><HEAD><TITLE>OptimizeIt 4.0 Audit system starter</TITLE></HEAD>");
  }

  /**
   * Shows the static port recorded on a successful start, not any value from the current request.
   */
  void profilerRunning (HttpServletResponse response) throws ServletException, IOException
  {
    PrintWriter  writer = response.getWriter();
    printHeader (writer);
    writer.println("OptimizeIt Audit system is currently running and waiting on port " + profilerPortNumber + "<P>");
    writer.println("<UL><LI>start OptimizeIt<LI>close the <b>Edit Settings</b> panel<LI>select the <B>Attach</B> command from the <B>Program</B> menu.");
    writer.println("<LI>review the hostname and port number<LI>press the <b>Attach</B> button to start profiling");
    printFooter (writer);
    writer.flush();
  }

  //-- Service the HTTP request
  public  void  service (HttpServletRequest  request,
                       HttpServletResponse  response)  throws ServletException, IOException
  {
    response.setContentType("text/html");
    
    if (profilerRunning) {
      profilerRunning (response);
    } else {
      // Whether portNumber is present is the only thing that chooses between the form and a start
      // attempt; the form always sends it because its field has a default.
      String  portNumberString = request.getParameter("portNumber");
      if (portNumberString == null)
        welcomePage (response);
      else {
        // This local shadows the static field, which startAuditSystem updates only on success.
        int profilerPortNumber;
        boolean dmpStatus               = false;
        boolean enableAPIStatus         = false;
        try {
          profilerPortNumber = Integer.parseInt(portNumberString);
        } catch (NumberFormatException e) {
          // Non-numeric input such as "abc" falls back to 1470, while a number such as "-5" is
          // passed on to Audit.start unchanged.
          profilerPortNumber = 1470;
        }
        // A checked checkbox sends "on" and an unchecked one is absent; any other value leaves the
        // flag false.
        String  dmpString = request.getParameter("dmp");
        if (dmpString == null)
          dmpStatus = false;
        else
          if (dmpString.equals("on"))
            dmpStatus = true;

        String  enableAPIString = request.getParameter("enableAPI");
        if (enableAPIString == null)
          enableAPIStatus = false;
        else
          if (enableAPIString.equals("on"))
            enableAPIStatus = true;

        startAuditSystem (response, profilerPortNumber, dmpStatus, enableAPIStatus);
      }
    }
  }

  //---------------------------------------------------------------
  //-- Audit options.    
  //---------------------------------------------------------------
  void startAuditSystem (HttpServletResponse response, int profilerPortNumber, boolean dmp, boolean enableAPI) throws ServletException, IOException
  {
    String errorMessage = "";
    // opt starts at 0, so clearing bit 4 has no effect here. For example, dmp on with the API off
    // gives 1 | 4 = 5, dmp off with the API on gives 0, and both on gives 1.
    int opt = 0;
    
    //-- bit 1: disable memory profiler, bit 4: disable audit API
    if (dmp)
      opt |= 1;
      
    if (enableAPI)
      opt = opt & (~4);
    else
      opt |= 4;
      
    // Catching Throwable also covers Errors, so these reach the error page too and leave the flag
    // false.
    try {
      Audit.start (profilerPortNumber, opt);
      profilerRunning = true;
      // Recording the port only after success keeps later status pages showing the port the audit
      // system actually uses.
      OptimizeIt.profilerPortNumber = profilerPortNumber;
    } catch (Throwable e) {
      errorMessage = String.valueOf(e);
      e.printStackTrace();
      profilerRunning = false;
    }
    if (profilerRunning)
      profilerRunning (response);
    else
      errorStartingProfiler (response, errorMessage);
  }    
  
  //-- write the initial web page
  void welcomePage (HttpServletResponse response) throws ServletException, IOException
  {
    PrintWriter  writer = response.getWriter();
    printHeader (writer);
    writer.println("<H3>Welcome to OptimizeIt 4.0 build " + Audit.buildVersion() + "</H3>");
    writer.println("This servlet starts OptimizeIt's audit system in a servlet engine. Once the audit system is running, start OptimizeIt and attach to the servlet engine using the port number specified below.");
    writer.println("<P><B>1) Review options</B></P>");
    writer.println("<FORM METHOD=\"POST\">");
    // The default of 1470 matches the fallback used in service for an unparsable port.
    writer.println("Audit system port number:<INPUT TYPE=\"TEXT\" NAME=\"portNumber\" SIZE=\"6\" VALUE=\"1470\"><p>");
    writer.println("<INPUT TYPE=\"CHECKBOX\" NAME=\"dmp\" selected=\"0\"> Disable memory profiler<p>");
    writer.println("<INPUT TYPE=\"CHECKBOX\" NAME=\"enableAPI\" selected=\"0\"> Enable OptimizeIt's audit system API<p>");
    writer.println("<P><P><B>2) Start the audit system</B></P>");
    writer.println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<INPUT type=\"SUBMIT\" NAME=\"start\" VALUE=\"Start OptimizeIt Audit System\"><p>");    
    writer.println("</FORM><P><P>");
    printFooter (writer);
    writer.flush();
  }  
}
