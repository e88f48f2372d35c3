/*
 * Deletes one tag whose id is the POST body after its first eight characters, trimmed. removeTag
 * first confirms that the tag belongs to a user recorded for the caller's remote IP in userip, and
 * only then deletes it. The client receives "true" only when that check passed and the delete
 * raised no SQLException; otherwise it receives "false". All database work goes through the lazily
 * opened static connection from connect().
 */
import com.mysql.jdbc.Connection;
import com.mysql.jdbc.Statement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TagRemove extends HttpServlet {
	 
	private static String jdbcUrl = "jdbc:mysql://localhost:3306/aqut1";
	private static String jdbcDriverclass = "com.mysql.jdbc.Driver";
	private static String jdbcUsername = "root";
	private static String jdbcPassword = "<db-password>";
	/**
	 * Opened once by connect() and shared by all requests to this servlet.
	 */
	private static Connection connection = null;
	private static Statement statement = null;
	
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)	throws IOException, ServletException {
	String tagInfo = null;

	boolean result = false;
    PrintWriter out = response.getWriter();
    InputStream is = request.getInputStream();
    byte[] buffer = new byte[8 * 1024];

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Loops until read returns 0 or -1, so the whole body is kept however long it is.
    for (int n; (n = is.read(buffer)) > 0; ) body.write(buffer, 0, n);
    buffer = body.toByteArray();
    if (buffer != null) {
	  tagInfo = new String(buffer);
	  // The entire trimmed remainder, with no splitting, is used as the tag id.
	  tagInfo = tagInfo.substring(8).trim();
	  try {
		  // Database errors inside removeTag are caught there and turned into false, so result
		  // reports the outcome either way.
		  result = removeTag( tagInfo, request.getRemoteAddr() );
	  } catch (ClassNotFoundException e) {
	  }catch (SQLException e) {
		  System.out.println("sql conn tag dat 1");
	  }
  	}
    out.println(result);
  }
  
  public static synchronized void connect() throws SQLException, ClassNotFoundException 
  {
      if (connection == null) {
          try  {
              Class.forName(jdbcDriverclass);
              connection = (Connection)DriverManager.getConnection(jdbcUrl,
                      jdbcUsername, jdbcPassword);
              statement = (Statement) connection.createStatement();
           } catch (ClassNotFoundException e) {
        	  System.out.println("class not found");
        	  throw e;
          } catch (SQLException e) {
        	  System.out.println("sql error while connection");
        	  throw e;
          }
      }
  }
  
  public static boolean removeTag(String tagid, String userIp) throws SQLException, ClassNotFoundException 
  {
	   try {
		  connect();
		  // The tag counts as owned if its username matches any user name recorded for this IP;
		  // next() is true when at least one row matches.
		  PreparedStatement owner = connection.prepareStatement( "SELECT tagid FROM tag WHERE tagid = ? AND username IN (SELECT UserName FROM userip WHERE UserIp = ?)" );
		  owner.setString(1, tagid);
		  owner.setString(2, userIp);
		  boolean owns = owner.executeQuery().next();
		  owner.close();
		  if (!owns)
			  return false;
		  // Removes every row with this tagid; the ownership check above ensures at least one such
		  // row existed when it ran.
		  PreparedStatement ps = connection.prepareStatement( "DELETE FROM tag  where  tagid = ?" );
		  ps.setString(1, tagid);
		  ps.executeUpdate();
		  ps.close();
		  
	   } catch (ClassNotFoundException e) {
		   System.out.println("conn tag dat 2");
		   return false;
	   }catch (SQLException e) {
		   System.out.println("sql conn tag dat 2");
		   return false;
	   }
	   // Reached only after the ownership check passed and the delete succeeded.
	   return true;
  }
  
  
}
