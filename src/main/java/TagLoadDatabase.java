/*
 * Serves tag lookups for a website: the POST body, minus its first eight characters, is split on
 * backticks and its first field is taken as the website. insertTag looks up the user name recorded
 * for the caller's remote IP in userip. getUserTags then reads that user's viewpermission level
 * and every tag stored for the website. Each tag is filtered by checkTag (the tag's own
 * tpermission) and by the viewer's level, and the tags that pass are encoded as backtick-separated
 * records, each ending in '$'. All static methods share one lazily opened static connection, so
 * connect() must run before getUserTags or isFriends touch it.
 */
import com.mysql.jdbc.Connection;
import com.mysql.jdbc.Statement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// this class is used to get all tags of a user and associated friends


public class TagLoadDatabase extends HttpServlet {
	 
	private static String jdbcUrl = "jdbc:mysql://localhost:3306/aqut1";
	private static String jdbcDriverclass = "com.mysql.jdbc.Driver";
	private static String jdbcUsername = "root";
	private static String jdbcPassword = "<db-password>";
	/**
	 * Shared by every servlet instance and request; it stays null until connect() succeeds and is
	 * then reused for all later queries.
	 */
	private static Connection connection = null;
	private static Statement statement = null;
	private static Statement tempstatement = null;
	
	
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {
  }


  public void doPost(HttpServletRequest request, HttpServletResponse response)	throws IOException, ServletException {
	String tagInfo = null;

	String result = null;
	
    PrintWriter out = response.getWriter();
    InputStream is = request.getInputStream();
    byte[] buffer = new byte[8 * 1024];

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Reads until read returns 0 or -1, collecting every chunk, so bodies longer than the 8 KB
    // buffer are kept whole.
    for (int n; (n = is.read(buffer)) > 0; ) body.write(buffer, 0, n);
    buffer = body.toByteArray();
    if (buffer != null) {
	  tagInfo = new String(buffer);
	  // Drops the first eight characters of the body; a body shorter than that makes substring
	  // throw StringIndexOutOfBoundsException.
	  tagInfo = tagInfo.substring(8).trim();
	  // Example: "site.com`x" gives ["site.com", "x"]; only index 0 is used later.
	  String [] allTagInfo = tagInfo.split("`");
	  System.out.println( tagInfo + "   -  " + allTagInfo[0] );
	  
	  try {
		  result = insertTag( allTagInfo, request.getRemoteAddr() );
	  } catch (ClassNotFoundException | SQLException e) {
	  }
  	}
    // insertTag catches its own database errors and returns "error", so the client gets either
    // that word or the encoded tag list, which may be an empty line.
    out.println(result);
  }

  
  /**
   * Synchronized so that concurrent first requests open only one connection; once connection is
   * set, later calls return at once.
   */
  public static synchronized void connect() throws SQLException, ClassNotFoundException 
  {
      if (connection == null) {
          try  {
              Class.forName(jdbcDriverclass);
              connection = (Connection)DriverManager.getConnection(jdbcUrl,
                      jdbcUsername, jdbcPassword);
              statement = (Statement) connection.createStatement();
              tempstatement = (Statement) connection.createStatement();
          } catch (ClassNotFoundException e) {
        	  System.out.println("class not found tag load 1");
        	  throw e;
          } catch (SQLException e) {
        	  System.out.println("sql error while connection tag load 1");
        	  throw e;
          }
      }
  }
  
  public static String insertTag(String [] tagInfo, String userIp) throws SQLException, ClassNotFoundException 
  {
	   try {
		  connect();
		  String s = "SELECT UserName FROM userip WHERE UserIp=? ";
		  PreparedStatement ps = connection.prepareStatement(s);
		  ps.setString(1, userIp);
		  ResultSet rs = ps.executeQuery();
		  String username = null;
		  // If several rows match the IP the last one wins; if none match, username stays null and
		  // is still passed on.
		  while ( rs.next() ) {
			  username = rs.getString("UserName");
		  }
		  ps.close();
		  return getUserTags(username,tagInfo[0]); // tagInfo[0] is website
	   } catch (ClassNotFoundException e) {
		   System.out.println("class not found tag load");
		   return "error";
	   }catch (SQLException e) {
		   System.out.println("sql error while connection tag load");
		   return "error";
	   }
  }
  
  public static String getUserTags( String uname, String uwebsite ) throws SQLException, ClassNotFoundException {
	  
	  String s = "SELECT permission FROM viewpermission WHERE username=? ";
	  PreparedStatement ps = connection.prepareStatement(s);
	  ps.setString(1, uname);
	  ResultSet rs = ps.executeQuery();
	  // A user with no viewpermission row defaults to "0", which lets through every tag that
	  // passes checkTag.
	  String permission = "0";
	  while ( rs.next() ) {
		  permission = rs.getString("permission"); 
	  }
	  ps.close();
	  StringBuffer result = new StringBuffer("");
	
	  System.out.println("----> " + uwebsite);
	  PreparedStatement tagps = connection.prepareStatement( "SELECT * FROM tag WHERE website=? " );
	  tagps.setString(1, uwebsite);
	  ResultSet tagrs = tagps.executeQuery();
	  Vector<String> tags = new Vector<String>();
	  // One Vector is cleared and refilled per row, so indices 0 to 9 always mean tagid, username,
	  // tkey, tleft, ttop, twidth, theight, tcolor, tpermission and the own flag.
	  while ( tagrs.next() ) {
		  tags.clear();
		  tags.add( tagrs.getString("tagid") );
		  tags.add( tagrs.getString("username"));
		  tags.add( tagrs.getString("tkey") );
		  tags.add( tagrs.getString("tleft") );
		  tags.add( tagrs.getString("ttop") );
		  tags.add( tagrs.getString("twidth") );
		  tags.add( tagrs.getString("theight") );
		  tags.add( tagrs.getString("tcolor") );
		  tags.add( tagrs.getString("tpermission") );
		  String own = null;
		  // The own flag is "1" when the viewer is the tag's owner (index 1).
		  if ( tags.get(1).equals(uname) )
			  own = "1";
		  else own = "0";
		  tags.add( own );
		  System.out.println("===============>   "  + permission );
		  // && binds tighter than ||, so the viewer's level reads as three alternatives: "0" shows
		  // all, "1" shows own and friends' tags, "2" shows only own tags. Example: level "1" and
		  // a friend's tag with tpermission "0" give checkTag true and isFriends true, so the tag
		  // is included.
		  if (checkTag(uname,tags))
			  if( permission.equals("0") || permission.equals("1") && ( isFriends(tags.get(1),uname) || tags.get(1).equals(uname) ) || permission.equals("2") && tags.get(1).equals(uname)) {
				  //tagid, tagkey, tagleft, tagtop, tagwidth, tagheight, tagcolor, permission, own
				  result.append(tags.get(0));
				  // The owner name (index 1) is left out of the output; a record looks like
				  // "7`k`10`20`30`40`red`0`1$".
				  result.append('`'); 
				  result.append(tags.get(2)); 
				  result.append('`'); 
				  result.append(tags.get(3)); 
				  result.append('`'); 
				  result.append(tags.get(4)); 
				  result.append('`'); 
				  result.append(tags.get(5)); 
				  result.append('`'); 
				  result.append(tags.get(6)); 
				  result.append('`');
				  result.append(tags.get(7)); 
				  result.append('`'); 
				  result.append(tags.get(8)); 
				  result.append('`');
				  result.append(tags.get(9));
				  result.append('$');
			  }
	  }
	  tagps.close();
	  
	  return (result.toString());
  }
  
  // check permissions of the tag
  // if permission==1, then friends, return true iff uname is friend of tag.get(1)
  // if permission==2, return true iff two are same
  // otherwise public, return true
  public static boolean checkTag ( String uname, Vector<String> tag ) throws SQLException, ClassNotFoundException { 
	  // tpermission is compared as a string, and any value other than "1" or "2" counts as public.
	  // The argument order given to isFriends does not matter, because isFriends checks both
	  // directions.
	  if ( tag.get(8).equals("1")) 
		  return isFriends( uname, tag.get(1) );
	  else if( tag.get(8).equals("2"))
		  return ( tag.get(1).equals(uname) ); 
	  else 
		  return true;  
  }
  
  // return whether two are friends
  public static boolean isFriends( String uname, String fname ) throws SQLException, ClassNotFoundException {
	  // A user counts as their own friend without any query.
	  if ( fname.equals(uname))
		  return true;
	  else {
		  // The sender-to-receiver direction is checked first; the loop keeps the status of the
		  // last matching row.
		  PreparedStatement ps = connection.prepareStatement("SELECT reqstatus  FROM friendreq  WHERE sender=?  AND receiver=? " );
		  ps.setString(1, uname);
		  ps.setString(2, fname);
		  ResultSet rs = ps.executeQuery();
		  String status = "-1";
		  while (rs.next()) {
			  status = rs.getString("reqstatus"); 
			  }
		  System.out.println("===============>   " + uname + "   " + fname);
		  // Only when that direction has no row are the parameters swapped and the same
		  // PreparedStatement run again.
		  if( status.equals("-1")){
			  ps.setString(1, fname);
			  ps.setString(2, uname);
			  rs = ps.executeQuery();
			  while (rs.next()) {
				  status = rs.getString("reqstatus"); 
			  }
		  }
		  ps.close();
		  // Only reqstatus "2" counts as friendship; any other status, or no row at all, gives
		  // false.
		  if ( status.equals("2") ) {
			  System.out.println("---------------      fr");
			  return true;
		  } else return false;
	  }
  }
    
}
