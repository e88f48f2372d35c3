/*
 * Edits an existing tag. The POST body, after its first eight characters, is split on backticks
 * into tag id, key, color and permission, in that order. updateTag checks ownership through the
 * caller's IP in the same way TagRemove does, then rewrites only tkey, tcolor and tpermission,
 * leaving position and size untouched. The client receives "true" when the update ran and "false"
 * when the check failed or a database error occurred. All database work uses the static connection
 * opened once by connect().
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

public class TagUpdateDatabase extends HttpServlet {
	 
	private static String jdbcUrl = "jdbc:mysql://localhost:3306/aqut1";
	private static String jdbcDriverclass = "com.mysql.jdbc.Driver";
	private static String jdbcUsername = "root";
	private static String jdbcPassword = "<db-password>";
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
    // Reads until read returns 0 or -1, so bodies longer than 8 KB are kept whole.
    for (int n; (n = is.read(buffer)) > 0; ) body.write(buffer, 0, n);
    buffer = body.toByteArray();
    if (buffer != null) {
	  tagInfo = new String(buffer);
	  tagInfo = tagInfo.substring(8).trim();
	  // Example: "12`note`blue`1" gives ["12", "note", "blue", "1"]; updateTag reads indices 0 to
	  // 3, so at least four fields are expected.
	  String [] allTagInfo = tagInfo.split("`");
	  try {
		  result = updateTag( allTagInfo, request.getRemoteAddr() );
	  } catch (ClassNotFoundException | SQLException e) {
	  }
  	}
    // Prints "true" or "false" as plain text.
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
  
  public static boolean updateTag( String[] tagInfo, String userIp ) throws SQLException, ClassNotFoundException 
  {
	   try {
		  connect();
		  // Ownership means the tag's username is among the user names recorded for this IP; any
		  // returned row is enough.
		  PreparedStatement owner = connection.prepareStatement( "SELECT tagid FROM tag WHERE tagid = ? AND username IN (SELECT UserName FROM userip WHERE UserIp = ?)" );
		  owner.setString(1, tagInfo[0]);
		  owner.setString(2, userIp);
		  boolean owns = owner.executeQuery().next();
		  owner.close();
		  if (!owns)
			  return false;
		  // Only these three columns change; tleft, ttop, twidth and theight keep their stored
		  // values.
		  PreparedStatement ps = connection.prepareStatement(  "UPDATE tag SET tkey = ?" +
				    					", tcolor = ?" + ", tpermission = ?"
				                        +" WHERE tagid = ? ;");
		  // Placeholders 1 to 3 take fields 1 to 3 of the body, while placeholder 4 (the WHERE
		  // clause) takes field 0, the tag id.
		  ps.setString(1, tagInfo[1]);
		  ps.setString(2, tagInfo[2]);
		  ps.setString(3, tagInfo[3]);
		  ps.setString(4, tagInfo[0]);
		  ps.executeUpdate();
		  ps.close();
		  return true;
	   } catch (ClassNotFoundException e) {
		   // Both exception types become false, so doPost always has a boolean to print.
		   return false; 
	   }catch (SQLException e) {
		   return false; 
	   }
  }
  
  
}
