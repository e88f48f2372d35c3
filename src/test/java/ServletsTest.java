/*
 * Integration tests that boot the web app from src/main/webapp in an embedded Jetty server and
 * drive its servlets with real HTTP requests. They check the reply text and, for the Tag servlets,
 * the rows left in a local MySQL database. Class setup starts the server, opens one JDBC
 * connection that all tests share, and clears earlier test rows. Before each test, the loopback
 * address is mapped back to user t_me. The prepare, sql and query helpers run parameterised
 * statements, addTag inserts fixture tags, and call returns a reply's trimmed body.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Starts the web app from its own web.xml and calls each servlet over HTTP; the Tag tests need aqut1 (./start-db.sh).
public class ServletsTest {

	private static Server server;
	private static String base;
	private static Connection db;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 makes Jetty bind any free port, so base can only be built from the connector
		// after start() has run.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/aqut1", "root", "<db-password>");
		// Test tags use ids 9000 to 9099 and test users are named t_ followed by more text;
		// removing leftovers from an earlier run keeps the fixed ids and expected listings valid.
		sql("DELETE FROM tag WHERE tagid BETWEEN ? AND ?", 9000, 9099);
		// The backslash escapes the LIKE underscore wildcard, so only names that literally begin
		// with t_ are removed.
		sql("DELETE FROM userip WHERE UserName LIKE ?", "t\\_%");
		sql("DELETE FROM viewpermission WHERE username LIKE ?", "t\\_%");
		sql("DELETE FROM friendreq WHERE sender LIKE ?", "t\\_%");
	}

	@AfterClass
	public static void stop() throws Exception {
		db.close();
		server.stop();
	}

	// The tests call from 127.0.0.1, which the Tag servlets know as user t_me, with view setting 0.
	@Before
	public void callerIsMe() throws Exception {
		// REPLACE is used because these rows usually survive from an earlier test, while the
		// visibility test deletes both of them.
		sql("REPLACE INTO userip VALUES (?, ?)", "127.0.0.1", "t_me");
		sql("REPLACE INTO viewpermission VALUES (?, ?)", "t_me", 0);
	}

	private static PreparedStatement prepare(String s, Object... values) throws Exception {
		PreparedStatement ps = db.prepareStatement(s);
		// JDBC parameter indexes start at 1, hence i + 1.
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		return ps;
	}

	private static void sql(String s, Object... values) throws Exception {
		try (PreparedStatement ps = prepare(s, values)) {
			ps.executeUpdate();
		}
	}

	private static String query(String s, Object... values) throws Exception {
		try (PreparedStatement ps = prepare(s, values); ResultSet rs = ps.executeQuery()) {
			// Yields the first column of the first row only, or null when nothing matches.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void addTag(int id, String owner, String site, int permission) throws Exception {
		// Geometry 10, 20, 30, 40 and colour red are fixed, and the key is "note" plus the id,
		// e.g. 9001 gives note9001, which the expected replies spell out.
		sql("INSERT INTO tag VALUES (?, ?, ?, ?, 10, 20, 30, 40, 'red', ?)", id, owner, site, "note" + id, permission);
	}

	private static String call(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status but 200 fails here, before getInputStream would throw for an error code.
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			for (int b; (b = in.read()) != -1; ) res.write(b);
		}
		// trim removes surrounding whitespace such as a trailing newline, so replies compare
		// exactly.
		return res.toString("UTF-8").trim();
	}

	@Test
	public void getnameEchoesTheName() throws Exception {
		assertEquals("You have successfully made Ajax Call:Ann Lee", call("POST", "getname", "txtname=Ann+Lee"));
		// Markup in the name must come back HTML-escaped rather than raw.
		assertEquals("You have successfully made Ajax Call:&lt;b&gt;Ann&lt;/b&gt;", call("POST", "getname", "txtname=%3Cb%3EAnn%3C/b%3E"));
	}

	@Test
	public void getnameWithoutNameAnswersEmptyName() throws Exception {
		assertEquals("You have successfully made Ajax Call:", call("POST", "getname", "other=1"));
	}

	@Test
	public void quoteServletAnswersAQuoteAndEscapedKey() throws Exception {
		String xml = call("GET", "QuoteServlet?clientkey=a%3Cb%26c", null);
		// The quote may be any non-empty text without '<'; the key a<b&c, decoded from the URL,
		// must return XML-escaped.
		assertTrue(xml, xml.matches("(?s)<stuff>\\s*<quote>[^<]+</quote>\\s*<clientkey>a&lt;b&amp;c</clientkey>\\s*</stuff>"));
	}

	@Test
	public void tagLoadAnswersTheUsersTags() throws Exception {
		sql("INSERT INTO userip VALUES (?, ?)", "127.0.0.2", "t_other");
		sql("INSERT INTO viewpermission VALUES (?, ?)", "t_other", 0);
		addTag(9001, "t_me", "http://load.test/", 0);
		addTag(9002, "t_me", "http://other.test/", 0);
		// Tag 9002 is on another site and 9003 belongs to t_other, so only 9001 is expected, with
		// fields split by backticks, a final 1 for an own tag, and a closing $.
		addTag(9003, "t_other", "http://load.test/", 2);
		// The IP in the body is not who calls: the caller stays t_me.
		assertEquals("9001`note9001`10`20`30`40`red`0`1$", call("POST", "TagLoadDatabase", "tagInfo=http://load.test/`127.0.0.2"));
	}

	// Visible ids with their own flag, sorted, for the caller.
	private static String visible() throws Exception {
		List<String> seen = new ArrayList<String>();
		for (String tag : call("POST", "TagLoadDatabase", "tagInfo=http://vis.test/").split("\\$")) {
			String[] f = tag.split("`");
			// An empty reply splits into one empty piece, and this length check skips it.
			if (f.length == 9) seen.add(f[0] + ":" + f[8]);
		}
		// Sorting removes any dependence on row order; plain string order works because every id
		// has four digits.
		Collections.sort(seen);
		return String.join(" ", seen);
	}

	@Test
	public void tagLoadShowsOnlyWhatViewerAndTagAllow() throws Exception {
		// Two accepted requests with state 2 (t_asker to t_me and t_me to t_asked) plus one with
		// state 1 (t_me to t_pending).
		sql("INSERT INTO friendreq VALUES (?, ?, 2), (?, ?, 2), (?, ?, 1)", "t_asker", "t_me", "t_me", "t_asked", "t_me", "t_pending");
		String site = "http://vis.test/";
		addTag(9010, "t_me", site, 2);
		addTag(9011, "t_asker", site, 1);
		addTag(9012, "t_asked", site, 1);
		addTag(9013, "t_pending", site, 1);
		addTag(9014, "t_stranger", site, 0);
		addTag(9015, "t_stranger", site, 1);
		addTag(9016, "t_stranger", site, 2);
		// Setting 0 shows the caller's own tag despite permission 2, friends' permission-1 tags
		// and a stranger's permission-0 tag; the pending request and stranger tags 1 and 2 stay
		// hidden.
		assertEquals("9010:1 9011:0 9012:0 9014:0", visible());
		sql("UPDATE viewpermission SET permission = ? WHERE username = ?", 1, "t_me");
		assertEquals("9010:1 9011:0 9012:0", visible());
		sql("UPDATE viewpermission SET permission = ? WHERE username = ?", 2, "t_me");
		assertEquals("9010:1", visible());
		sql("DELETE FROM viewpermission WHERE username = ?", "t_me");
		// With no viewpermission row, the result matches setting 0.
		assertEquals("9010:1 9011:0 9012:0 9014:0", visible());
		sql("DELETE FROM userip WHERE UserIp = ?", "127.0.0.1");
		// With no user mapped to the caller's IP, only the permission-0 tag remains, flagged as
		// not owned.
		assertEquals("9014:0", visible());
	}

	@Test
	public void tagUpdateChangesTheTag() throws Exception {
		addTag(9020, "t_me", "http://update.test/", 0);
		addTag(9022, "t_other", "http://update.test/", 0);
		// The body holds id, key, colour and permission separated by backticks.
		assertEquals("true", call("POST", "TagUpdateDatabase", "tagInfo=9020`new note`blue`2"));
		assertEquals("new note blue 2", query("SELECT CONCAT_WS(' ', tkey, tcolor, tpermission) FROM tag WHERE tagid = ?", 9020));
		assertEquals("false", call("POST", "TagUpdateDatabase", "tagInfo=9022`new note`blue`2"));
		assertEquals("note9022 red 0", query("SELECT CONCAT_WS(' ', tkey, tcolor, tpermission) FROM tag WHERE tagid = ?", 9022));
	}

	@Test
	public void tagUpdateRefusedByDatabaseAnswersFalse() throws Exception {
		addTag(9021, "t_me", "http://update.test/", 0);
		// A non-numeric permission gets false, and the stored value stays 0.
		assertEquals("false", call("POST", "TagUpdateDatabase", "tagInfo=9021`note`blue`everyone"));
		assertEquals("0", query("SELECT tpermission FROM tag WHERE tagid = ?", 9021));
	}

	@Test
	public void tagRemoveDeletesTheTag() throws Exception {
		addTag(9030, "t_me", "http://remove.test/", 0);
		addTag(9031, "t_other", "http://remove.test/", 0);
		assertEquals("true", call("POST", "TagRemove", "tagInfo=9030"));
		assertEquals("0", query("SELECT COUNT(*) FROM tag WHERE tagid = ?", 9030));
		// Another user's tag is refused and its row still counts 1.
		assertEquals("false", call("POST", "TagRemove", "tagInfo=9031"));
		assertEquals("1", query("SELECT COUNT(*) FROM tag WHERE tagid = ?", 9031));
	}
}
