/*
 * Echoes the txtname request parameter back inside a fixed message, HTML-escaped.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class getname extends HttpServlet {

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {
  }


  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      PrintWriter out = response.getWriter();

      
    String name = null;
	// A missing parameter becomes an empty name, so the message ends right after the colon.
	if (request.getParameter("txtname") != null)	    {
    	name =request.getParameter("txtname");
	} else   {
	  name = "";
	}
	// & is replaced first so the entities added by the later replaces are not escaped again;
	// "<a&b>" becomes "&lt;a&amp;b&gt;".
	out.println("You have successfully made Ajax Call:" + name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
  }
}
