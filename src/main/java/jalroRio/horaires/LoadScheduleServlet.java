/*
 * Loads an uploaded schedule file into wfm_tmp_schedule, inserting one row per employee line for
 * each selected group. It then redirects to the load page with msg=1 on success or msg=0 on any
 * exception. The file is read line by line: a Start line sets the schedule date and an ID line
 * opens a block of employee rows. A line starting with a comma, or a row whose first column is not
 * a number, closes the block. Each row's clock times are joined to the schedule date, fixed break
 * lengths are added, and the result is inserted with the group and an employee label bound as
 * parameters.
 */
package jalroRio.horaires;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class LoadScheduleServlet extends HttpServlet {

	/**
	 * Set once by init; if the lookup fails it stays null, so getConnection throws in doGet and
	 * the load reports msg=0.
	 */
	private DataSource m_ds = null;

	@Override
	public void init() throws ServletException {
		try {
			// Get the JNDI context, noting that its name is "java:comp/env".
			Context ctx = (Context) new InitialContext().lookup("java:comp/env");

			if (ctx == null)
				throw new Exception("Boom - No Context");

			// Look for our DataSource
			m_ds = (DataSource) ctx.lookup("jdbc/aheevaccs");

			
			if (m_ds != null)
				System.out.println("------LoadScheduleServlet: Got Context---------\n");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *   Validate Numbers
	 *  @param val
	 */
	boolean isANumber(String val) {
		// True only when the whole value parses as an int: null, blanks, decimals and values
		// beyond the int range all give false.
		boolean isANum = true;
		
		try {
			Integer.parseInt(val);
		} catch(Exception e) {
			isANum = false;
		}
					
		return isANum;
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String fileName = request.getParameter("fileName");
		// Files are read from the Manager/uploads folder of the web application.
		String realPath = request.getRealPath("Manager/uploads");
		String[] groups = request.getParameterValues("group_dbid");

		String tenantDbid = request.getParameter("tenant_dbid");
		System.out.println("------ tenantDbid: " + tenantDbid );
		// 1 means success; either catch sets 0, which selects msg=0 in the redirect.
		int err = 1;

		System.out.println("the file to load is :" + fileName);

		if (groups != null && groups.length > 0) {
			for ( int i=0;i<groups.length;i++) {
				System.out.println("------ groupId: " + groups[i] );
			}
		
		} else {
			System.out.println("------ no group" );
			// With no group_dbid value the method returns before any redirect, leaving the
			// response empty.
			return;
		}
		FileInputStream fis;
		String scheduleDate = "", theLine = "", employeeName = "", earliestStart = "",
				pbrk1Start = "", pbrk1End = "", ubrk1Start = "", ubrk1End = "", pbrk2Start = "", pbrk2End = "",
				sql = "";
		boolean isBlock = false;

		ResultSet rs = null;

		Connection conn = null;

		try {

			conn = m_ds.getConnection();

		
			if (conn == null)
				System.out.println("(dans le doget)conn null");
			else
				System.out.println("(dans le doget)conn not null");

			// only the name of the file is taken, so that it is read from the upload folder
			fis = new FileInputStream(realPath + "/" + new File(fileName).getName());

			DataInputStream in = new DataInputStream(fis);

			String strLine = "";

			Date pbrk1Time = null, shiftTime = null;

			String startTime = "";

			String outTime = "";

			SimpleDateFormat flatDateFormatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat teleopiFormatter = new SimpleDateFormat(
					"MM/dd/yy HH:mm");

			shiftTime = null;

			// DataInputStream.readLine turns each byte into one character, without a charset.
			while ((strLine = in.readLine()) != null) {

				theLine = strLine.trim();

				if (theLine.startsWith("Start")) {
					
					// Commas are removed and the text after the first colon becomes the date. A
					// Start line with no colon throws ArrayIndexOutOfBoundsException, which stops
					// the whole load with msg=0.
					theLine = theLine.replaceAll(",", "");
					String[] theSeries = theLine.split(":");
					if (theSeries != null)
						theLine = theSeries[1].trim();
					
					scheduleDate = theLine;

				}

				// a line starting with "ID" opens a block of schedule rows, a line starting with "," closes it
				if (theLine.startsWith("ID")) {

					isBlock = true;

					continue;

				}

				if (theLine.startsWith(",")) {

					isBlock = false;

					continue;

				}

				if (isBlock) {

					String[] theSeries = theLine.split(",");

					if (theSeries != null) {

						if (isANumber(theSeries[0].trim())) {
							// Builds the employee label from columns 2 and 3, with quotes turned
							// into spaces, followed by the ID. For example 123 in column 0 with
							// "A" and "B" in columns 2 and 3 gives A, B-   123.
							employeeName = theSeries[2]
									.replace('"', ' ').trim()
									+ ", "
									+ theSeries[3].replace('"', ' ')
											.trim() + "-   "
									+ theSeries[0].trim();
						} else {
							
							isBlock = false;
							
							continue;

						}

						// Column 8 is the shift start, 10 the first break, 12 lunch, 14 the second
						// break and 15 the stop. Each HH:mm time is joined to the date and parsed
						// as MM/dd/yy HH:mm. split drops trailing empty fields, so a row with
						// fewer than 16 fields throws and ends the load; rows already inserted are
						// left in place.
						startTime = scheduleDate.trim() + " "
								+ theSeries[8].trim();

						shiftTime = teleopiFormatter.parse(startTime);

						pbrk1Time = teleopiFormatter.parse(scheduleDate
								.trim()
								+ " " + theSeries[10].trim());

						earliestStart = flatDateFormatter
								.format(shiftTime);

						pbrk1Start = flatDateFormatter.format(pbrk1Time); // pbrk1_start

						// The first break is fixed at 15 minutes. Date setters are lenient, so
						// minutes roll over the hour and the day: a break at 23:50 ends at 00:05
						// the next day.
						pbrk1Time.setMinutes(pbrk1Time.getMinutes()+ 15);

						pbrk1End = flatDateFormatter.format(pbrk1Time); // pbrk1_end
																					// 15min

						ubrk1Start = "";
						ubrk1End = "";

						// split never yields null elements, so only the length test decides; an
						// empty column leaves the lunch fields empty. Lunch is fixed at 30
						// minutes.
						if (theSeries[12] != null
								&& theSeries[12].length() > 0) {

							System.out.println("lunch not null");

							shiftTime = teleopiFormatter.parse(scheduleDate
									.trim()
									+ " "
									+ theSeries[12].trim());

							ubrk1Start = flatDateFormatter
									.format(shiftTime); // ubrk1_start

							shiftTime.setMinutes(shiftTime.getMinutes() + 30);

							ubrk1End = flatDateFormatter.format(shiftTime); // ubrk1_end

						}

						pbrk2Start = "";
						pbrk2End = "";

						// The second break is fixed at 15 minutes and is left empty when its
						// column is blank.
						if (theSeries[14] != null
								&& theSeries[14].length() > 0) {

							System.out.println("break2 not null");

							shiftTime = teleopiFormatter.parse(scheduleDate
									.trim()
									+ " "
									+ theSeries[14].trim());

							pbrk2Start = flatDateFormatter
									.format(shiftTime); // pbrk2_start

							shiftTime.setMinutes(shiftTime.getMinutes()+ 15);

							pbrk2End = flatDateFormatter
									.format(shiftTime); // pbrk2_end

						}

						shiftTime = teleopiFormatter.parse(scheduleDate
								.trim()
								+ " "
								+ theSeries[15].trim());

						// A stop of 00:00 is read as the midnight that ends the shift, so 24 hours
						// are added and the stop falls at 00:00 of the next day.
						if (theSeries[15].equalsIgnoreCase("00:00")) {

							System.out.println("on a un stop a minuit...");

							shiftTime.setHours(shiftTime.getHours() + 24);

						}

						outTime = flatDateFormatter.format(shiftTime); // latest_stop

						sql = "";

						// The full column list is used only when both lunch and the second break
						// are present; otherwise only the first break is stored.
						if (ubrk1Start.length() > 0 && pbrk2Start.length() > 0) {

							sql = "";

							sql = "Insert into wfm_tmp_schedule (EARLIEST_START ,PBRK1_START, PBRK1_END, "
									+ "UBRK1_START,UBRK1_END,PBRK2_START,PBRK2_END,LATEST_STOP,AGENT_GROUP_DBID,OUTSOURCER) " +
									"values ('" + earliestStart;
							sql += "','" + pbrk1Start + "','" + pbrk1End
									+ "','" + ubrk1Start + "','" + ubrk1End
									+ "','" + pbrk2Start + "','" + pbrk2End
									+ "','" + outTime + "',?,?)";
						} else {

							sql = "";

							sql = "Insert into wfm_tmp_schedule (EARLIEST_START ,PBRK1_START, PBRK1_END,"
									+ "LATEST_STOP,AGENT_GROUP_DBID,OUTSOURCER) values ('"
									+ earliestStart;
							sql += "','" + pbrk1Start + "','" + pbrk1End
									+ "','" + outTime + "',?,?)";
						}

						// Each row is inserted once per selected group, with the group and the
						// employee label bound to the two ? marks.
						for (int i = 0; i < groups.length; i++) {
							System.out.println(sql + " " + groups[i] + " " + employeeName);

							PreparedStatement insert = conn.prepareStatement(sql);
							insert.setString(1, groups[i]);
							insert.setString(2, employeeName);
							insert.executeUpdate();
							insert.close();
						}
					} else {
						isBlock = false;
					}
					
				}

			}

			in.close();
			conn.close();
			// Set to null so the finally block does not close the connection again.
			conn = null;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			err = 0;
		} catch (Exception e) {
			err = 0;
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		String path = "";
		
		// err picks the message flag; tenant_dbid is passed back so the page can reload for the
		// same tenant.
		if ( err == 0 ) {
			path = "/aheevaccs/jalroRio/Resources_pages/LoadHoraire.jsp?msg=0&tenant_dbid="+tenantDbid;
			System.out.println("------ tenantDbidOK: " + tenantDbid );
		}

		if ( err == 1 ) {
			path = "/aheevaccs/jalroRio/Resources_pages/LoadHoraire.jsp?msg=1&tenant_dbid="+tenantDbid;
			System.out.println("------ tenantDbidNOOK: " + tenantDbid );
		}

		response.sendRedirect(path);
		System.out.println("-------- exit doGet --------------------");

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST is handled exactly as GET.
		doGet(request, response);
	}
}
