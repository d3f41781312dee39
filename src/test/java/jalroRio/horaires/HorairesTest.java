/*
 * Runs the web app in an embedded Jetty server against a MariaDB test database rebuilt from the
 * schema script, then checks its behaviour end to end. Each test sends servlet requests over HTTP
 * with get, which expects a 302 redirect, and then reads the tables back over JDBC with rows. The
 * static server and base URL are set once per class. The four schedule tables are truncated before
 * each test, so no test depends on rows left by another. The helpers assign, assignSample and
 * publishSample chain the load, schedule and publish requests in the order the later servlets
 * need.
 */
package jalroRio.horaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web app in Jetty from src/main/webapp, with its own web.xml and jetty-env.xml,
 * against the database aheevaccs_test made from src/main/sql/aheevaccs.sql.
 * Requests go over HTTP as a browser sends them, rows are read back over JDBC.
 */
public class HorairesTest {

	static final String DB_URL = "jdbc:mariadb://localhost:3306/";
	static final String TEST_DB = "aheevaccs_test";
	/**
	 * The week every request works on runs from Monday 12/14/2026 to Sunday 12/20/2026, which is
	 * why the expected rows are on Monday the 14th.
	 */
	static final String WEEK = "start_date=12/14/2026&end_date=12/20/2026";
	static final String LOAD = "LoadScheduleServlet?fileName=sample.csv&tenant_dbid=1";
	/**
	 * The action goes after fct=, so a test appends it with its own parameters, for example
	 * "absent&agent=502".
	 */
	static final String AB = "AbServlet?groupName=Sales&group=40&lang=fr&sel=1&" + WEEK + "&fct=";
	/**
	 * Every AbServlet action checked below is expected to redirect to this page for group 40.
	 */
	static final String PUBLISHED = "/aheevaccs/Manager/jsp/publishedHoraires.jsp?startingDateDaily=12/14/2026&endingDateDaily=12/20/2026&group=Sales,40&lang=fr&sel=1";
	/**
	 * Gives one row per agent and status with the number of published segments, for example
	 * 501|0|7 for seven segments at status 0.
	 */
	static final String STATUS = "select agent_dbid, status, count(*) from wfm_details group by agent_dbid, status order by agent_dbid, status";

	static Server server;
	static String base;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// The script is read whole, and every occurrence of aheevaccs in it is then renamed to the
		// test database, so the real schema is never touched.
		String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/aheevaccs.sql")), "UTF-8");
		try (Connection conn = DriverManager.getConnection(DB_URL, "root", ""); Statement s = conn.createStatement()) {
			s.execute("drop database if exists " + TEST_DB);
			// The script is split on semicolons and sent one statement at a time, skipping the
			// blank piece after the last semicolon.
			for (String sql : schema.replace("aheevaccs", TEST_DB).split(";"))
				if (sql.trim().length() > 0)
					s.execute(sql);
		}
		// Set before the server starts, so the database URL is already in place when the web app
		// starts.
		System.setProperty("aheevaccs.db.url", DB_URL + TEST_DB);

		// Port 0 lets the system choose a free port, and base is then built from the port the
		// connector actually bound.
		server = new Server(0);
		Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
		// The Env and Plus configurations process jetty-env.xml and its JNDI entries, and
		// annotation scanning has to run before the Jetty web.xml step.
		classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		server.setHandler(new WebAppContext("src/main/webapp", "/aheevaccs"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/aheevaccs/";
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		server.stop();
	}

	@Before
	public void emptyTables() throws Exception {
		for (String table : new String[] { "wfm_tmp_schedule", "wfm_team_agents", "wfm_details", "wfm_more_details" })
			update("truncate table " + table);
	}

	/** sends the request and returns where it redirects */
	static String get(String request) throws Exception {
		// Redirects are not followed, so the 302 and its Location header reach the caller instead
		// of the target page.
		HttpURLConnection http = (HttpURLConnection) new URL(base + request).openConnection();
		http.setInstanceFollowRedirects(false);
		http.setReadTimeout(60000);
		assertEquals(302, http.getResponseCode());
		return http.getHeaderField("Location");
	}

	static String page(String location) throws Exception {
		try (Scanner in = new Scanner(new URL(location).openStream(), "UTF-8")) {
			// The delimiter \A matches only at the start of the input, so next() returns the whole
			// body as one token.
			return in.useDelimiter("\\A").next();
		}
	}

	static int tableRows(String page) {
		// Counts the occurrences of <tr>, so a table with a header row and four data rows gives 5.
		return page.split("<tr>", -1).length - 1;
	}

	static void update(String sql) throws Exception {
		try (Connection conn = DriverManager.getConnection(DB_URL + TEST_DB, "root", ""); Statement s = conn.createStatement()) {
			s.executeUpdate(sql);
		}
	}

	/** the rows of a query, each with its columns joined by | */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(DB_URL + TEST_DB, "root", ""); Statement s = conn.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				// A null first column stays null here, but concatenation turns it into "null", so
				// a null agent reads as "null|0" in the expected lists.
				String row = rs.getString(1);
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
					row += "|" + rs.getString(i);
				rows.add(row);
			}
		}
		return rows;
	}

	static String assign(String agent, String group, String shifts) throws Exception {
		// The shifts argument carries weekday parameters such as "&mons=08:00-16:30", with the
		// start and end time of the wanted shift.
		return get("ScheduleServlet?" + WEEK + "&agent_dbid=" + agent + "&group_dbid=" + group + "&agentGroupName=Sales&lang=fr" + shifts);
	}

	/** gives the sample's four Monday shifts to the agents 501 to 504 of team 7 in the group */
	static void assignSample(String group) throws Exception {
		assign("501", group, "&mons=08:00-16:30");
		assign("502", group, "&mons=16:00-00:00");
		assign("503", group, "&mons=07:00-19:00");
		assign("504", group, "&mons=09:00-13:00");
		// The team rows supply team_dbid 7, which publishing writes into wfm_details and
		// wfm_more_details.
		update("insert into wfm_team_agents values (501, 7), (502, 7), (503, 7), (504, 7)");
	}

	static void publishSample() throws Exception {
		get(LOAD + "&group_dbid=40");
		assignSample("40");
		get("PublishServlet?" + WEEK + "&agentGroupName=Sales&lang=fr&group_dbid=40");
	}

	@Test
	public void loadAddsAFreeShiftForEachEmployeeAndGroup() throws Exception {
		assertTrue(get(LOAD + "&group_dbid=34&group_dbid=35").endsWith("/aheevaccs/jalroRio/Resources_pages/LoadHoraire.jsp?msg=1&tenant_dbid=1"));
		List<String> shifts = Arrays.asList(
				"2026-12-14 08:00:00|2026-12-14 10:00:00|2026-12-14 10:15:00|2026-12-14 12:00:00|2026-12-14 12:30:00|2026-12-14 14:30:00|2026-12-14 14:45:00|2026-12-14 16:30:00|Doe, John-   1001",
				"2026-12-14 09:00:00|2026-12-14 11:00:00|2026-12-14 11:15:00|null|null|null|null|2026-12-14 13:00:00|O'Neil, Anne-   1002",
				"2026-12-14 16:00:00|2026-12-14 18:00:00|2026-12-14 18:15:00|2026-12-14 20:00:00|2026-12-14 20:30:00|2026-12-14 22:00:00|2026-12-14 22:15:00|2026-12-15 00:00:00|Tremblay, Luc-   1003",
				"2026-12-14 07:00:00|2026-12-14 09:00:00|2026-12-14 09:15:00|null|null|null|null|2026-12-14 19:00:00|Gagnon, Marie-   1004");
		for (String group : new String[] { "34", "35" })
			assertEquals(shifts, rows("select earliest_start, pbrk1_start, pbrk1_end, ubrk1_start, ubrk1_end, pbrk2_start, pbrk2_end, latest_stop, outsourcer"
					+ " from wfm_tmp_schedule where agent_group_dbid=" + group + " and agent_dbid is null and assigned=0 order by dbid"));
		// Four shifts from sample.csv are loaded for each of the two groups, so the pool holds 8
		// rows in all.
		assertEquals(Arrays.asList("8"), rows("select count(*) from wfm_tmp_schedule"));
	}

	@Test
	public void loadOfAMissingFileOrWithoutGroupLoadsNothing() throws Exception {
		assertTrue(get("LoadScheduleServlet?fileName=missing.csv&tenant_dbid=1&group_dbid=34").endsWith("LoadHoraire.jsp?msg=0&tenant_dbid=1"));
		// Without group_dbid the servlet answers 200 instead of redirecting, so the request is
		// sent directly and not through get, which would fail on anything but 302.
		assertEquals(200, ((HttpURLConnection) new URL(base + LOAD).openConnection()).getResponseCode());
		assertEquals(Arrays.asList("0"), rows("select count(*) from wfm_tmp_schedule"));
	}

	@Test
	public void scheduleAssignsTheNextFreeShiftOfEachWeekday() throws Exception {
		get(LOAD + "&group_dbid=34");
		// Adds a Wednesday 08:00-12:00 shift to group 34, so the agent can be given a second
		// weekday in the same call.
		update("insert into wfm_tmp_schedule (earliest_start, pbrk1_start, pbrk1_end, latest_stop, agent_group_dbid, outsourcer)"
				+ " values ('2026-12-16 08:00:00', '2026-12-16 10:00:00', '2026-12-16 10:15:00', '2026-12-16 12:00:00', 34, 'Doe, John-   1001')");
		String pool = "select concat(dayname(earliest_start), ' ', time_format(earliest_start, '%H:%i')), agent_dbid, agent_group_dbid, assigned from wfm_tmp_schedule order by dbid";

		// group 79 takes its shifts from group 34
		assertTrue(assign("501", "79", "&mons=08:00-16:30&wedness=08:00-12:00")
				.endsWith("/aheevaccs/Manager/jsp/horaires.jsp?startingDateDaily=12/14/2026&endingDateDaily=12/20/2026&group=Sales,79&lang=fr"));
		// The taken shifts move to group 79 with agent 501 and assigned set to 1, while the
		// untaken ones stay unassigned in group 34.
		assertEquals(Arrays.asList("Monday 08:00|501|79|1", "Monday 09:00|null|34|0", "Monday 16:00|null|34|0", "Monday 07:00|null|34|0",
				"Wednesday 08:00|501|79|1"), rows(pool));

		// a new call for the week frees the agent's earlier shifts
		assign("501", "79", "&mons=09:00-13:00");
		// The freed shifts go back to group 34 with agent_dbid 0 rather than null, and the Monday
		// 09:00 shift is taken instead.
		List<String> secondCall = Arrays.asList("Monday 08:00|0|34|0", "Monday 09:00|501|79|1", "Monday 16:00|null|34|0", "Monday 07:00|null|34|0",
				"Wednesday 08:00|0|34|0");
		assertEquals(secondCall, rows(pool));

		// no free shift left for 09:00-13:00
		assertTrue(assign("502", "79", "&mons=09:00-13:00").contains("/aheevaccs/Manager/jsp/horaires.jsp?"));
		assertEquals(secondCall, rows(pool));

		// an agent given in group 35 the shift he holds in group 34 frees it for group 34
		assign("503", "34", "&mons=16:00-00:00");
		assign("503", "35", "&mons=16:00-00:00");
		assign("504", "34", "&mons=16:00-00:00");
		// The third pool row is the Monday 16:00 shift: 503 leaving it for group 35 lets 504 take
		// it in group 34.
		assertEquals("Monday 16:00|504|34|1", rows(pool).get(2));
	}

	@Test
	public void publishWritesTheSegmentsAndTimeCodesOfTheAssignedShifts() throws Exception {
		get(LOAD + "&group_dbid=34&group_dbid=35");
		assignSample("79");
		String counts = "select (select count(*) from wfm_details), (select count(*) from wfm_more_details), (select count(*) from wfm_tmp_schedule)";
		String publish = "PublishServlet?" + WEEK + "&agentGroupName=Sales&lang=fr&group_dbid=";

		assertTrue(get(publish + "abc").endsWith("/aheevaccs/Manager/jsp/horaires.jsp?startingDateDaily=12/14/2026&endingDateDaily=12/20/2026&group=Sales,abc&lang=fr"));
		// A non-numeric group writes no segments and keeps all 8 pool rows, yet it still redirects
		// to the schedule page.
		assertEquals(Arrays.asList("0|0|8"), rows(counts));

		assertTrue(get(publish + "79").endsWith("group=Sales,79&lang=fr"));
		assertEquals(Arrays.asList(
				// full shift
				"501|WORK|14 08:00|14 10:00", "501|BREAK/MEAL|14 10:00|14 10:15", "501|WORK|14 10:15|14 12:00", "501|BREAK/MEAL|14 12:00|14 12:30",
				"501|WORK|14 12:30|14 14:30", "501|BREAK/MEAL|14 14:30|14 14:45", "501|WORK|14 14:45|14 16:30",
				// full shift to midnight
				"502|WORK|14 16:00|14 18:00", "502|BREAK/MEAL|14 18:00|14 18:15", "502|WORK|14 18:15|14 20:00", "502|BREAK/MEAL|14 20:00|14 20:30",
				"502|WORK|14 20:30|14 22:00", "502|BREAK/MEAL|14 22:00|14 22:15", "502|WORK|14 22:15|15 00:00",
				// 12-hour split shift
				"503|WORK|14 07:00|14 09:00", "503|BREAK/MEAL|14 09:00|14 09:15", "503|WORK|14 09:15|14 11:00",
				"503|WORK|14 15:00|14 17:00", "503|BREAK/MEAL|14 17:00|14 17:15", "503|WORK|14 17:15|14 19:00",
				// short shift
				"504|WORK|14 09:00|14 11:00", "504|BREAK/MEAL|14 11:00|14 11:15", "504|WORK|14 11:15|14 13:00"),
				rows("select agent_dbid, activity_type, date_format(start_time, '%d %H:%i'), date_format(end_time, '%d %H:%i') from wfm_details order by agent_dbid, start_time"));
		assertEquals(Arrays.asList("501|7|79|Doe John-   1001|0", "502|7|79|Tremblay Luc-   1003|0", "503|7|79|Gagnon Marie-   1004|0", "504|7|79|O'Neil Anne-   1002|0"),
				rows("select distinct agent_dbid, team_dbid, agent_group_dbid, details, status from wfm_details order by agent_dbid"));

		// Time codes are quarter hours. Agent 501 works 08:00-16:30, which is 34 quarters, of
		// which 4 are breaks (10:00, 12:00, 12:15, 14:30), leaving 30 work codes from 0800 to
		// 1615.
		assertEquals(Arrays.asList("501|BREAK/MEAL|4|1000|1430", "501|WORK|30|0800|1615", "502|BREAK/MEAL|4|1800|2200", "502|WORK|28|1600|2345",
				"503|BREAK/MEAL|2|0900|1700", "503|WORK|30|0700|1845", "504|BREAK/MEAL|1|1100|1100", "504|WORK|15|0900|1245"),
				rows("select agent_dbid, activity_type, count(*), min(time_code), max(time_code) from wfm_more_details group by agent_dbid, activity_type"));
		// The four agents give 34 + 32 + 32 + 16 = 114 quarter codes. For 503 only the 07:00-11:00
		// and 15:00-19:00 parts count.
		assertEquals(Arrays.asList("2026-12-14|7|79|114"), rows("select event_date, team_dbid, agent_group_dbid, count(*) from wfm_more_details group by event_date, team_dbid, agent_group_dbid"));

		// Publishing removes the assigned shifts of group 79 from the pool and leaves the four
		// unassigned shifts of group 35.
		assertEquals(Arrays.asList("35|4"), rows("select agent_group_dbid, count(*) from wfm_tmp_schedule group by agent_group_dbid"));

		// a shift ending between two quarters ends its time codes with the quarter it ends in
		update("insert into wfm_tmp_schedule (earliest_start, pbrk1_start, pbrk1_end, latest_stop, agent_group_dbid, outsourcer, agent_dbid, assigned)"
				+ " values ('2026-12-15 08:00:00', '2026-12-15 10:00:00', '2026-12-15 10:15:00', '2026-12-15 12:20:00', 79, 'Doe, John-   1001', 501, 1)");
		get(publish + "79");
		// From 08:00 to 12:20 gives codes 0800 to 1215, which is 18 quarters: the 1000 break plus
		// 17 work codes, the last being the 12:15 quarter that holds 12:20.
		assertEquals(Arrays.asList("BREAK/MEAL|1|1000|1000", "WORK|17|0800|1215"),
				rows("select activity_type, count(*), min(time_code), max(time_code) from wfm_more_details where event_date='2026-12-15' group by activity_type"));
	}

	@Test
	public void absentMarksTheChosenWeekdaysOfTheAgent() throws Exception {
		publishSample();
		List<String> present = Arrays.asList("501|0|7", "502|0|7", "503|0|6", "504|0|3");
		// Moving agent 502's segments two days later puts them on Wednesday, so only ab_wednesday
		// can reach them.
		update("update wfm_details set start_time = start_time + interval 2 day, end_time = end_time + interval 2 day where agent_dbid=502");

		assertTrue(get(AB + "other&agent=501").endsWith(PUBLISHED));
		// The action "other" leaves every status unchanged.
		assertEquals(present, rows(STATUS));

		assertTrue(get(AB + "absent&agent=502&ab_monday=Monday&ab_wednesday=Wednesday").endsWith(PUBLISHED));
		assertEquals(Arrays.asList("501|0|7", "502|1|7", "503|0|6", "504|0|3"), rows(STATUS));

		get(AB + "absent&agent=502&ab_monday=Monday");
		// Sending only Monday for 502 leaves its Wednesday segments at status 0 again, as in the
		// original present list.
		assertEquals(present, rows(STATUS));
	}

	@Test
	public void tradeSwapsTheShiftsOfTwoAgents() throws Exception {
		publishSample();
		// Agent 503's segments move to Tuesday 12/15, the date given as shift2.
		update("update wfm_details set start_time = start_time + interval 1 day, end_time = end_time + interval 1 day where agent_dbid=503");

		assertTrue(get(AB + "trade&agent1=501&shift1=12/14/2026&agent2=503&shift2=12/15/2026").endsWith(PUBLISHED));
		// After the trade, agent 501 holds 503's six Tuesday segments with 503's details, and 503
		// holds 501's seven Monday segments.
		assertEquals(Arrays.asList("501|Tuesday|Gagnon Marie-   1004|6", "502|Monday|Tremblay Luc-   1003|7", "503|Monday|Doe John-   1001|7", "504|Monday|O'Neil Anne-   1002|3"),
				rows("select agent_dbid, dayname(start_time), details, count(*) from wfm_details group by agent_dbid, dayname(start_time), details order by agent_dbid"));
	}

	@Test
	public void quitGivesTheAgentsShiftsBackToTheGroup() throws Exception {
		publishSample();

		assertTrue(get(AB + "quit&agent=501").endsWith(PUBLISHED));
		get(AB + "quit&agent=504");
		// Status 2 marks the segments of the agents who quit, and the other agents keep status 0.
		assertEquals(Arrays.asList("501|2|7", "502|0|7", "503|0|6", "504|2|3"), rows(STATUS));
		// The quitting agents' shifts return to the group 40 pool unassigned, and their outsourcer
		// text is written without the comma.
		assertEquals(Arrays.asList(
				"2026-12-14 08:00:00|2026-12-14 10:00:00|2026-12-14 10:15:00|2026-12-14 12:00:00|2026-12-14 12:30:00|2026-12-14 14:30:00|2026-12-14 14:45:00|2026-12-14 16:30:00|40|Doe John-   1001|null|0",
				"2026-12-14 09:00:00|2026-12-14 11:00:00|2026-12-14 11:15:00|null|null|null|null|2026-12-14 13:00:00|40|O'Neil Anne-   1002|null|0"),
				rows("select earliest_start, pbrk1_start, pbrk1_end, ubrk1_start, ubrk1_end, pbrk2_start, pbrk2_end, latest_stop, agent_group_dbid, outsourcer, agent_dbid, assigned"
						+ " from wfm_tmp_schedule order by dbid"));

		assign("505", "40", "&mons=08:00-16:30");
		// The new agent takes the first free shift whose times match, 08:00-16:30, and the shift
		// that came back from 504 stays free.
		assertEquals(Arrays.asList("505|1", "null|0"), rows("select agent_dbid, assigned from wfm_tmp_schedule order by dbid"));
	}

	@Test
	public void pagesShowWhatTheJobsLeft() throws Exception {
		assertTrue(page(get(LOAD + "&group_dbid=40")).contains("The schedule was loaded."));
		assertTrue(page(get("LoadScheduleServlet?fileName=missing.csv&tenant_dbid=1&group_dbid=40")).contains("The schedule could not be loaded."));

		String horaires = page(assign("501", "40", "&mons=08:00-16:30"));
		// One header row plus the four pool shifts of group 40, with 501's shift among them.
		assertEquals(1 + 4, tableRows(horaires));
		assertTrue(horaires.contains("<td>2026-12-14 08:00:00</td><td>2026-12-14 10:00:00</td><td>2026-12-14 12:00:00</td><td>2026-12-14 14:30:00</td>"
				+ "<td>2026-12-14 16:30:00</td><td>Doe, John-   1001</td><td>501</td><td>1</td>"));
		// A week with no shifts still shows the header row.
		assertEquals(1, tableRows(page(base + "Manager/jsp/horaires.jsp?startingDateDaily=12/21/2026&endingDateDaily=12/27/2026&group=Sales,40")));

		update("insert into wfm_team_agents values (501, 7)");
		assertEquals(1 + 3, tableRows(page(get("PublishServlet?" + WEEK + "&agentGroupName=Sales&lang=fr&group_dbid=40"))));
		String published = page(get(AB + "absent&agent=501&ab_monday=Monday"));
		// One header row plus the seven segments of agent 501's Monday shift.
		assertEquals(1 + 7, tableRows(published));
		assertTrue(published.contains("<td>501</td><td>WORK</td><td>2026-12-14 08:00:00</td><td>2026-12-14 10:00:00</td><td>Doe John-   1001</td><td>1</td>"));
	}
}
