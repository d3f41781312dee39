/*
 * Updates agent schedule rows in wfm_details as the fct request parameter asks, then redirects to
 * the published schedule page. An absent request sets the agent's rows in a date range to status
 * 0, then sets the chosen weekdays to status 1. A trade swaps two agents' rows between two dates
 * by first parking one side under agent 0. A quit request copies each day's shift and breaks into
 * wfm_tmp_schedule, then marks the range as status 2. Each branch runs some statements at once and
 * leaves its last UPDATE in sql and values, and the shared tail of doGet runs that UPDATE.
 */
package jalroRio.horaires;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class AbServlet extends HttpServlet {

	/**
	 * Set once by init and shared by every request; if the lookup fails it stays null, so
	 * getConnection in doGet throws and the generic catch prints it before the redirect.
	 */
	private DataSource m_ds = null;

	/**
	 * Looks up the DataSource under the container's java:comp/env naming context; any failure is
	 * only printed, so the servlet still starts without a data source.
	 */
	public void init() throws ServletException {
		try {
			// Get the JNDI context, noting that its name is "java:comp/env".
			Context ctx = (Context) new InitialContext().lookup("java:comp/env");

			if (ctx == null)
				throw new Exception("Boom - No Context");

			// Look for our DataSource
			m_ds = (DataSource) ctx.lookup("jdbc/aheevaccs");

			if (m_ds != null)
				System.out.println("Got Context");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  Prepares the statement with the given values in place of its ?
	 */
	private PreparedStatement prepare(Connection conn, String sql, String... values) throws SQLException {
		// Values are bound as strings in order, the first to placeholder 1; a caller must pass
		// exactly as many values as the SQL has ? marks, and must close the returned statement.
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setString(i + 1, values[i]);
		return ps;
	}

	/**
	 * Every outcome ends in the same redirect, including an exception or an unrecognised fct;
	 * errors are only printed.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// sql and values carry the UPDATE that each branch leaves for the shared tail of the try
		// block.
		String sql = "", earliestStart = "",
		pbrk1Start = "", pbrk1End = "", ubrk1Start = "", ubrk1End = "", pbrk2Start = "", pbrk2End = "",
				lastStop = "";
		PreparedStatement stmnt = null, s = null;
		PreparedStatement insertstmt = null;
		// Empty by default, so an fct that matches no branch reaches the final prepare with an
		// empty sql and no parameters.
		String[] values = {};
		ResultSet rs = null, rs_daystart = null;

		Connection conn = null;

		String startingDate = request.getParameter("start_date");
		String endingDateDaily = request.getParameter("end_date");

		// Dates arrive as MM/dd/yyyy and are rewritten as yyyy-MM-dd. Each range runs from
		// 00:00:00 of the start day to 23:59:59 of the end day, so both end days are included
		// whole.
		SimpleDateFormat requestDateFormatter = new SimpleDateFormat(
				"MM/dd/yyyy");
		SimpleDateFormat sqlDateFormatter = new SimpleDateFormat(
				"yyyy-MM-dd");


		String agent = request.getParameter("agent");
		String groupName = request.getParameter("groupName");
		String group = request.getParameter("group");
		String fct = request.getParameter("fct");
		String agent1 = request.getParameter("agent1");
		String agent2 = request.getParameter("agent2");
		String date1 = request.getParameter("shift1");
		String date2 = request.getParameter("shift2");
		String sunday = request.getParameter("ab_sunday");
		String monday = request.getParameter("ab_monday");
		String tuesday = request.getParameter("ab_tuesday");
		String wednesday = request.getParameter("ab_wednesday");
		String thursday = request.getParameter("ab_thursday");
		String friday = request.getParameter("ab_friday");
		String saturday = request.getParameter("ab_saturday");
		String lang = request.getParameter("lang");
		String sel = request.getParameter("sel");

		try {

			conn = m_ds.getConnection();

		
			if (conn == null)
				System.out.println("conn null");
			else
				System.out.println("conn not null");
			// fct is not null-checked: a missing parameter throws NullPointerException here, and
			// the generic catch prints it before the redirect.
			if (fct.equalsIgnoreCase("absent")) {
				sql = "update wfm_details set status='0' where agent_dbid=?";
				sql += " and start_time >='";
				sql += sqlDateFormatter.format(requestDateFormatter.parse(startingDate))
						+ " 00:00:00' and start_time <='";
				sql += sqlDateFormatter.format(requestDateFormatter.parse(endingDateDaily))
						+ " 23:59:59' ";
				s = prepare(conn, sql, agent);
				s.executeUpdate();
				s.close();
				s = null;
				sql = "";
				// This second UPDATE is only prepared here and runs in the shared tail, after the
				// reset to 0 above. Only rows whose dayname matches one of the seven ab_*
				// parameters go back to status 1.
				sql = "update wfm_details set status='1' where agent_dbid=?";
				sql += " and start_time >='";
				sql += sqlDateFormatter.format(requestDateFormatter.parse(startingDate))
						+ " 00:00:00' and start_time <='";
				sql += sqlDateFormatter.format(requestDateFormatter.parse(endingDateDaily))
						+ " 23:59:59' and dayname(start_time) in (?,?,?,?,?,?,?)";
				// The agent fills the first ?, then the seven day names fill the seven ? of the IN
				// list in order.
				values = new String[] { agent, sunday, monday, tuesday, wednesday, thursday, friday, saturday };
			} else if (fct.equalsIgnoreCase("trade")) {
				// Step one of the swap parks agent1's shift1 rows under agent 0, so step two can
				// move agent2's shift2 rows to agent1 without mixing them in. Dates are compared
				// through date_format as MM/dd/YYYY, so shift1 and shift2 must use that form with
				// leading zeros.
				sql = "update wfm_details set agent_dbid='0'";
				sql += " where date_format(start_time,'%m/%d/%Y')=?";
				sql += " and agent_dbid=?";
				s = prepare(conn, sql, date1, agent1);
				s.executeUpdate();
				sql = "";
				sql = "update wfm_details set agent_dbid=? ";
				sql += "where date_format(start_time,'%m/%d/%Y')=?";
				sql += " and agent_dbid=?";
				insertstmt = prepare(conn, sql, agent1, date2, agent2);
				insertstmt.executeUpdate();
				sql = "";
				// Step three runs in the shared tail: every row on shift1 still under agent 0 goes
				// to agent2.
				sql = "update wfm_details set agent_dbid=? ";
				sql += "where date_format(start_time,'%m/%d/%Y')=?";
				sql += " and agent_dbid='0'";
				values = new String[] { agent2, date1 };
				s.close();
				s = null;
				insertstmt.close();
				insertstmt = null;
			} else if (fct.equalsIgnoreCase("quit")) {
				PreparedStatement s2 = null;
				System.out.println("dans le quit");
				String insertSql = "";

				sql = "";
				sql = "update wfm_details set status='2' where agent_dbid=?";
				sql += " and start_time >='";
				sql += sqlDateFormatter.format(requestDateFormatter.parse(startingDate))
						+ " 00:00:00' and start_time <='";
				sql += sqlDateFormatter.format(requestDateFormatter.parse(endingDateDaily))
						+ " 23:59:59' ";
				values = new String[] { agent };

				insertSql = "";

				// separate query string so the status update above is still executed at the end
				String daySql = "";
				// Groups the agent's rows by day name and details. Both arms of each if return the
				// same column, so earliest_start is the plain minimum start_time and latest_stop
				// the maximum end_time over every activity in the group. Status 4 rows are left
				// out.
				daySql = "select dayname(start_time) as theDay , min(if(activity_type='WORK', start_time,start_time)) as earliest_start, "
						+ " max(if(activity_type='WORK', end_time,end_time)) as  latest_stop,activity_type,details from wfm_details ";
				daySql += " where start_time >='";
				daySql += sqlDateFormatter.format(requestDateFormatter.parse(startingDate))
						+ " 00:00:00' and start_time <='";
				daySql += sqlDateFormatter.format(requestDateFormatter.parse(endingDateDaily))
						+ " 23:59:59' and agent_dbid=? and status!='4' group by dayname(start_time),details ";
				System.out.println("[To get min/max shift] " + daySql);
				rs_daystart = null;
				s = prepare(conn, daySql, agent);
				rs_daystart = s.executeQuery();
				while (rs_daystart.next()) {
					String theDay = rs_daystart.getString("theDay");
					// The trimmed details value becomes the OUTSOURCER column and also limits the
					// break query to the same group.
					String outsourcer = rs_daystart.getString("details").trim();
					earliestStart = rs_daystart.getString("earliest_start");
					lastStop = rs_daystart.getString("latest_stop");
					System.out.println("For outsourcer : " + outsourcer);
					// break times belong to the current day only
					pbrk1Start = "";
					pbrk1End = "";
					ubrk1Start = "";
					ubrk1End = "";
					pbrk2Start = "";
					pbrk2End = "";
					// cnt counts every break row returned, matched or not, so a slot is filled
					// only when a row sits at that position and its length fits.
					int cnt = 0;
					String breakSql = "";
					breakSql = " select start_time,end_time,agent_dbid,agent_group_dbid,details, ";
					breakSql += " (UNIX_TIMESTAMP(end_time)-UNIX_TIMESTAMP(start_time)) as duration from wfm_details ";
					breakSql += " where activity_type='BREAK/MEAL' and start_time >='";
					breakSql += sqlDateFormatter.format(requestDateFormatter
							.parse(startingDate)) + " 00:00:00' and start_time <='";
					breakSql += sqlDateFormatter.format(requestDateFormatter
							.parse(endingDateDaily)) + " 23:59:59' and agent_dbid=?"
							+ " and agent_group_dbid=?"
							+ " and dayname(start_time)=?"
							+ " and details=?";
					rs=null;
					System.out.println("[To Get the breaks ] " + breakSql);
					s2 = prepare(conn, breakSql, agent, group, theDay, outsourcer);
					rs = s2.executeQuery();
					// first short break, then the long (unpaid) break, then the second short break
					while (rs.next()) {
						// Duration is in seconds, and 900 is 15 minutes. Rows of 900, 1800 and 900
						// seconds fill pbrk1, ubrk1 and pbrk2. If the first row lasts 1200
						// seconds, pbrk1 stays empty but cnt still advances, so an 1800-second
						// second row still fills ubrk1.
						long duration = rs.getLong("duration");
						if (cnt == 0 && duration <= 900) {
							pbrk1Start = rs.getString("start_time");
							pbrk1End = rs.getString("end_time");
						} else if (cnt == 1 && duration > 900) {
							ubrk1Start = rs.getString("start_time");
							ubrk1End = rs.getString("end_time");
						} else if (cnt == 2 && duration <= 900) {
							pbrk2Start = rs.getString("start_time");
							pbrk2End = rs.getString("end_time");
						}
						++cnt;
					}  
					
					System.out.println("cnt =" + cnt);
					
					
					// The ten-column row is written only when both the unpaid break and the second
					// short break were found. Otherwise the short form keeps only the first short
					// break, which may be empty strings, and drops any unpaid break.
					if (ubrk1Start.length() > 0 && pbrk2Start.length() > 0) {

						insertSql = "";

						insertSql = "Insert into wfm_tmp_schedule (EARLIEST_START ,PBRK1_START, PBRK1_END, "
								+ "UBRK1_START,UBRK1_END,PBRK2_START,PBRK2_END,LATEST_STOP,AGENT_GROUP_DBID,OUTSOURCER) " +
								"values (?,?,?,?,?,?,?,?,?,?)";
						// group is the request's group parameter, the same value used to filter
						// the breaks.
						insertstmt = prepare(conn, insertSql, earliestStart, pbrk1Start, pbrk1End, ubrk1Start, ubrk1End,
								pbrk2Start, pbrk2End, lastStop, group, outsourcer);
					} else {
						insertSql = "";

						insertSql = "Insert into wfm_tmp_schedule (EARLIEST_START ,PBRK1_START, PBRK1_END,"
								+ "LATEST_STOP,AGENT_GROUP_DBID,OUTSOURCER) values (?,?,?,?,?,?)";
						insertstmt = prepare(conn, insertSql, earliestStart, pbrk1Start, pbrk1End, lastStop, group, outsourcer);
					}

					System.out.println(insertSql);
					// One insert runs for each day-and-details group, as soon as it is built.
					insertstmt.executeUpdate();
				}
				s.close();
				s = null;
				if (insertstmt != null)
					insertstmt.close();
				insertstmt = null;
			}

			// Runs the UPDATE each branch left: status 1 on the chosen weekdays for absent, the
			// move from agent 0 to agent2 for trade, status 2 for quit.
			stmnt = prepare(conn, sql, values);
			stmnt.executeUpdate();
			stmnt.close();
			stmnt = null;
			// Closed resources are set to null so the finally block does not close them again.
			conn.close();
			conn = null;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes whatever an exception left open; errors while closing are only printed.
			try {
				if (stmnt != null)
					stmnt.close();
				if (s != null)
					s.close();
				if (insertstmt != null)
					insertstmt.close();
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		String path = "";

		// The page's group parameter joins groupName and group with a comma; the other request
		// values are passed back unchanged.
		path = "/aheevaccs/Manager/jsp/publishedHoraires.jsp?startingDateDaily="+startingDate+ "&endingDateDaily=";
		path+=endingDateDaily+"&group="+groupName+","+group+	"&lang="+lang+ "&sel="+sel;
		response.sendRedirect(path);

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST is handled exactly as GET.
		doGet(request, response);
	}

}
