/*
 * Publishes a staged schedule for one agent group. Each assigned agent row in wfm_tmp_schedule for
 * the requested group is read as Unix timestamps and split into chained WORK and BREAK/MEAL
 * intervals. Each interval is written as one wfm_details row and as one wfm_more_details row per
 * quarter hour inside it. init must run first, because every database call goes through the
 * DataSource it stores in m_ds. doGet drives the run: it calls replaceDetails on its own
 * connection and insertMoreDetails, which opens fresh connections and uses extractDate,
 * extractTimeCode and nextTimeCode to turn timestamps into a date and HHMM codes. When all agents
 * are written, the staged rows are deleted and the browser is redirected to the schedule page,
 * which also happens after a failure because exceptions raised while publishing are caught and
 * printed.
 */
package jalroRio.horaires;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * One servlet instance serves every request, so m_ds is the only state shared between calls;
 * everything else lives in locals of each method call.
 */
public class PublishServlet extends HttpServlet {
  /**
   * Set once by init and stays null if either JNDI lookup fails, in which case each later
   * getConnection call throws a NullPointerException that the calling method's catch block prints.
   */
  private DataSource m_ds = null;

/**
 *  Invoked when this servlet is started. Looks up and saves
 *  a reference to the datasource.
 */
  public void init() throws ServletException {
    Context ctx = null;
    try {
      // Resolves the component's environment naming context first, because the datasource name
      // looked up below is relative to it.
      ctx = (Context) (new InitialContext()).lookup("java:comp/env");
      if (ctx == null) throw new Exception ("Boom - No Context");
      m_ds = (DataSource) ctx.lookup ("jdbc/aheevaccs");
      // A failed lookup is only printed, so the servlet still starts and requests fail later, when
      // m_ds is used.
      if (m_ds!=null) System.out.println("Got Context");
    } catch (Exception e) {e.printStackTrace();}
  }

  /**
   * Returns everything before the first space, i.e. the date part of a 'YYYY-MM-DD HH:MM:SS'
   * string produced by FROM_UNIXTIME. A string with no space makes indexOf return -1, and
   * substring then throws StringIndexOutOfBoundsException.
   */
  public String extractDate(String startTimeString){
     String date=""; 
	 date = startTimeString.substring(0,startTimeString.indexOf(" "));
     return date;	 	 
	}


  /**
   * Builds an HHMM code from the two characters right after the first space and the two after the
   * colon that follows, so '... 08:45:00' gives '0845'. Seconds are dropped, and the input needs
   * at least five characters after the space.
   */
  public String extractTimeCode(String startTimeString){
     String timeCode1=""; 
	 String timeCode2=""; 
     String timeCodeResult="";
     int beginIndexTimeCode=startTimeString.indexOf(" ");
	 timeCode1 = startTimeString.substring(beginIndexTimeCode+1,beginIndexTimeCode+3);
	 timeCode2 = startTimeString.substring(beginIndexTimeCode+4,beginIndexTimeCode+6);	 
     timeCodeResult=timeCode1.concat(timeCode2);
     return timeCodeResult;	 	 
	}

  /**
   * Writes one interval with a prepared statement on the caller's connection, which stays open for
   * the caller. The timestamps are bound as decimal strings for FROM_UNIXTIME to convert. As a
   * MySQL REPLACE, a row clashing on a unique key is deleted and rewritten rather than rejected.
   */
  private void replaceDetails(Connection conn, String agentDbid, String teamDbid, String activityType, int startTmst, int endTmst, String groupDbid, String details) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement("replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(?,?,?,FROM_UNIXTIME(?),FROM_UNIXTIME(?),?,?)");
    try {
      pstmt.setString(1, agentDbid);
      pstmt.setString(2, teamDbid);
      pstmt.setString(3, activityType);
      pstmt.setString(4, Integer.toString(startTmst));
      pstmt.setString(5, Integer.toString(endTmst));
      pstmt.setString(6, groupDbid);
      pstmt.setString(7, details);
      pstmt.executeUpdate();
    } finally {
      // Closing in finally frees the statement even when executeUpdate throws; the SQLException
      // still propagates to doGet.
      pstmt.close();
    }
  }

	/**
	 * Expands one interval into quarter-hour rows of wfm_more_details. Both ends are rounded up to
	 * a quarter hour and turned into formatted timestamps by a query. Then one row is inserted per
	 * time code, from the start code up to but not including the stop code. Every row carries the
	 * start's date, even when the codes wrap past midnight, and equal start and stop codes insert
	 * nothing.
	 */
	public void insertMoreDetails(String agentDbId, String groupDbid, String teamDbid, String activityType, int startUnixTime, int stopUnixTime){

			//init
   	 	ResultSet rs = null;
		Connection conn = null;
    	Statement stmt = null;	 	  	 	
    	String sqlCmd = "";

     	String date = "";
     	String startTimeString = "";
     	String stopTimeString = "";     	
     	String startTimeCode = "";
     	String stopTimeCode = "";
     	String nextTimeCode = "";
     	
    	try {
			conn = m_ds.getConnection(); 
       		stmt = conn.createStatement();
     	
     		// time codes are quarter hours: a time between two quarters counts from the next one
     		sqlCmd = "SELECT FROM_UNIXTIME("+Integer.toString((startUnixTime + 899) / 900 * 900)+") as start_time";
     		sqlCmd += ",  FROM_UNIXTIME("+Integer.toString((stopUnixTime + 899) / 900 * 900)+") as end_time";
			// FROM_UNIXTIME formats in the database session's time zone, so the date and codes
			// follow that zone rather than the JVM's.
			rs = stmt.executeQuery(sqlCmd);

			// The query yields a single row. If it fails, both strings stay empty and extractDate
			// below throws; that exception reaches doGet's catch, which skips the remaining
			// intervals, agents and the final delete.
			while (rs.next()) {
           		   	startTimeString = rs.getString("start_time");
           			stopTimeString = rs.getString("end_time");        		
     		} // go through the FromUnix time table
		} 
    	 	 catch (SQLException e) {
                e.printStackTrace();
         	} 
         	 catch (Exception e){
         	 	e.printStackTrace();
         	 } 
         	 finally {
	 			 	// This first connection is released before the insert loop, which takes a new
	 			 	// one for each row.
	 			 	try {
                     if (stmt != null) stmt.close();
		 	     		if (rs != null) rs.close(); 
                     if (conn != null) conn.close();	

					}  catch (Exception e) {
   				 	e.printStackTrace();   				 
   				} 				
       }

     		//ok now we have the start_time and end_time in a timestamp format

     		//Need to extracts 1 date (common to all). Need to extract all timecodes in between
     		//ex: start_time = YYYY-MM-DD HH:MM:SS
     	
     		date=extractDate(startTimeString);
     		// Only the time codes of the two ends are used; the stop timestamp's date plays no
     		// part.
     		startTimeCode = extractTimeCode(startTimeString);
     		stopTimeCode = extractTimeCode(stopTimeString);
     
     		sqlCmd = "INSERT INTO wfm_more_details (AGENT_DBID, AGENT_GROUP_DBID, TEAM_DBID, ACTIVITY_TYPE, EVENT_DATE, TIME_CODE) VALUES (?, ?, ?, ?, ?, ?)";

     		nextTimeCode = startTimeCode;

			// The loop stops when the code equals the stop code, so the stop quarter is excluded:
			// start 0845 and stop 0930 give 0845, 0900 and 0915. A stop earlier in the day than
			// the start is reached by wrapping through 0000.
			while (nextTimeCode.compareTo(stopTimeCode)!=0){
	     		try {
	             	// Each time code takes its own connection and prepared statement, closed in
	             	// the finally below. A failed insert is printed and the loop goes on to the
	             	// next code.
	             	conn = m_ds.getConnection();
	             	PreparedStatement insertStmt = conn.prepareStatement(sqlCmd);
	             	// Keeping the prepared statement in stmt lets the finally block close it.
	             	stmt = insertStmt;
	             	insertStmt.setString(1, agentDbId);
	             	insertStmt.setString(2, groupDbid);
	             	insertStmt.setString(3, teamDbid);
	             	insertStmt.setString(4, activityType);
	             	insertStmt.setString(5, date);
	             	insertStmt.setString(6, nextTimeCode);
	          		insertStmt.executeUpdate();
         		} catch (SQLException ex) {
         			ex.printStackTrace();
    	     		} 
         	 	catch (Exception ex2){
         	 		ex2.printStackTrace();
         	 	}  
         	 	finally {
	 			 	try {
                     if (stmt != null) stmt.close();
		 	     		if (conn != null) conn.close();	
					} catch (Exception e) {e.printStackTrace();} 
					}
				// Advancing after the finally means a failed insert still moves to the next code
				// instead of retrying the same one.
				nextTimeCode = nextTimeCode(nextTimeCode);
    		}
			
   }

   /**
    * Adds fifteen minutes to an HHMM code: 0830 gives 0845, 0945 gives 1000, and 2345 gives 0000
    * through the 24 check. Only minutes 00, 15, 30 and 45 are handled; any other minute leaves
    * both parts empty and returns an empty string.
    */
   public String nextTimeCode(String timeCode){

    String hour = timeCode.substring(0,2);
    String minute = timeCode.substring(2);
    String newHour = "";
    String newMinute = "";
    String newTimeCode = ""; 

		// Each test checks the original minute, not newMinute, so at most one branch runs.
		if (minute.compareTo("00") == 0 ) {
			newMinute = "15";
			newHour = hour;
		}  
		if (minute.compareTo("15") == 0 ) {
			newMinute = "30";
			newHour = hour;
		}

		if (minute.compareTo("30") == 0 ) {
			newMinute = "45";
			newHour = hour;
		}
     
		if (minute.compareTo("45") == 0 ) {
			int intHour=0;
			try {
					// A non-numeric hour is printed and counted as 0, so it comes out as hour 01.
					intHour = Integer.parseInt(hour);
					} catch (NumberFormatException e) {e.printStackTrace();}
			intHour++;
			newMinute = "00";
			newHour = Integer.toString(intHour);
		}

		if (newHour.compareTo("24") == 0) 
			newHour = "00";

		// Only the 45 branch can produce a one-digit hour, because Integer.toString drops the
		// leading zero; it is padded back to two digits here.
		if (newHour.length() == 1) {
			newTimeCode = "0" + newHour+newMinute;
		} else {
			newTimeCode = newHour+newMinute;
		}
		return newTimeCode;	

    }


  /**
   * Publishes the group named by group_dbid and then redirects back to horaires.jsp with the
   * request's dates, group name and language. The layout for each agent is chosen from the
   * timestamps alone. All three break starts set means a standard day; a start-to-stop span of
   * exactly 12 hours means a split shift; anything else gets a single break.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException {

     //init
     ResultSet rs = null;
	 Connection conn = null;
     
     Statement stmt = null;
     Statement stmt1 = null;
     Statement stmt2 = null;
     Statement stmt3 = null;
     Statement stmt4 = null;
     Statement stmt5 = null;
     Statement stmt6 = null;
     Statement stmt7 = null;
     Statement stmt8 = null;
     Statement stmt9 = null;
     Statement stmt10 = null;
     Statement stmt11 = null;

     String groupDbid = "";
     String sqlCmd = "";
     String sqlCmd2 = "";     
     String sqlCmd3 = "";
     String sqlCmd4 = "";     
     String sqlCmd5 = "";
     String sqlCmd6 = "";
     String sqlCmd7 = "";     
     String agentGroupName = "";
     String lang = "";
     String startDate = "";
     String endDate = "";
     
     String agentDbid ="";
     String outsourcer = "";
     
     String teamDbid = "";

     // Missing parameters stay null. Only group_dbid is checked; the others flow into the redirect
     // as received, where a null becomes the text 'null'.
     startDate = req.getParameter("start_date");
     endDate = req.getParameter("end_date");
     groupDbid = req.getParameter("group_dbid");
     agentGroupName = req.getParameter("agentGroupName");
     lang = req.getParameter("lang");
     
   	 try {
			// group_dbid is put straight into the SQL below, so only a numeric id is accepted
			if (groupDbid == null || !groupDbid.matches("-?\\d+"))
			  throw new SQLException("invalid group_dbid");

			// This one connection serves the schedule query, every replaceDetails call and the
			// final delete; insertMoreDetails uses connections of its own.
			conn = m_ds.getConnection();
       		stmt = conn.createStatement();
			stmt1 = conn.createStatement();
       		stmt2 = conn.createStatement();
       		stmt3 = conn.createStatement();
       		stmt4 = conn.createStatement();
       		stmt5 = conn.createStatement();
       		stmt6 = conn.createStatement();
       		stmt7 = conn.createStatement();
       		stmt8 = conn.createStatement();
       		stmt9 = conn.createStatement();
       		stmt10 = conn.createStatement();
       		stmt11 = conn.createStatement();

			if (conn == null)
			  System.out.println("(dans le doget)conn null");
			else 
			  System.out.println("(dans le doget)conn not null");				
     
     // Returns one row per assigned agent of the group, joined to wfm_team_agents for the team.
     // Every time column comes back as Unix seconds, so it is read with getInt and shifted with
     // plain arithmetic below.
     sqlCmd2="select o.agent_dbid,w.team_dbid,unix_timestamp(earliest_start) as start,";
     sqlCmd2+="unix_timestamp(PBRK1_START) as break1,unix_timestamp(PBRK1_END) as break1_end ,";
     sqlCmd2+="unix_timestamp(UBRK1_START) as lunch,unix_timestamp(UBRK1_END) as lunch_end,";
     sqlCmd2+="unix_timestamp(PBRK2_START) as break2,unix_timestamp(PBRK2_END) as break2_end,unix_timestamp(LATEST_STOP) as stop, o.outsourcer as outsourcer ";
     sqlCmd2+=" from wfm_tmp_schedule o , wfm_team_agents w where o.agent_dbid=w.agent_dbid and assigned='1' and agent_group_dbid=";
  	 sqlCmd2+= "'";  
  	 // The id is concatenated into the SQL text, relying on the numeric check above.
  	 sqlCmd2+= groupDbid;
  	 sqlCmd2+= "'";
  	 sqlCmd2+= " and o.agent_dbid is not null";

  	 System.out.println(sqlCmd2);

     rs = stmt.executeQuery(sqlCmd2);

     while (rs.next()) {
     	
  		
  		agentDbid = rs.getString("agent_dbid");
     	teamDbid = rs.getString("team_dbid"); 
     	int startTmst = 0;
     	int breakOneStartTmst = 0;
     	int breakOneEndTmst = 0;
     	int lunchStartTmst = 0;
     	int lunchEndTmst = 0;
     	int breakTwoStartTmst = 0;
     	int breakTwoEndTmst = 0;
     	int endTmst = 0;
     
      	// A NULL column is read as 0, which the break tests below treat as an unset time.
      	startTmst=((rs.getString("start")==null)?0:rs.getInt("start"));
      	breakOneStartTmst=((rs.getString("break1")==null)?0:rs.getInt("break1"));
      	breakOneEndTmst=((rs.getString("break1_end")==null)?0:rs.getInt("break1_end"));
      	lunchStartTmst=((rs.getString("lunch")==null)?0:rs.getInt("lunch"));
      	lunchEndTmst=((rs.getString("lunch_end")==null)?0:rs.getInt("lunch_end"));
      	breakTwoStartTmst=((rs.getString("break2")==null)?0:rs.getInt("break2"));
      	breakTwoEndTmst=((rs.getString("break2_end")==null)?0:rs.getInt("break2_end"));
      	endTmst=((rs.getString("stop")==null)?0:rs.getInt("stop"));
      	// Commas are stripped from the outsourcer value and NULL becomes an empty string before it
      	// is stored as the details column.
      	outsourcer = ((rs.getString("outsourcer")==null)?"":rs.getString("outsourcer").replaceAll(",",""));
      	
        // A standard day needs all three break starts to be positive. The break and lunch ends are
        // not tested, so a missing end is passed on as 0.
        if (breakOneStartTmst > 0 && lunchStartTmst > 0 && breakTwoStartTmst > 0)
        {
     
   	 	//Work (first activity)
     	sqlCmd = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     	sqlCmd += "'" + agentDbid;
     	sqlCmd += "'";
     	sqlCmd +=",";
     	sqlCmd +="'" + teamDbid;
     	sqlCmd +="'";     		     	
     	sqlCmd += ",'WORK'";
     	sqlCmd += ",FROM_UNIXTIME('" + startTmst;     	
     	sqlCmd +=	"'), FROM_UNIXTIME('" + breakOneStartTmst;
     	sqlCmd += "'),'" + groupDbid;
     	sqlCmd +="'";
     	sqlCmd += ",'" + outsourcer;
     	sqlCmd +="'";    	
     	sqlCmd += ")";
     	
     	
     	//Break 1

     	sqlCmd2 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     	sqlCmd2 += "'" + agentDbid;
     	sqlCmd2 += "'";
     	sqlCmd2 +=",";
     	sqlCmd2 +="'" + teamDbid;
     	sqlCmd2 +="'";     		     	
     	sqlCmd2 += ",'BREAK/MEAL'";
     	sqlCmd2 +=	",FROM_UNIXTIME('" + breakOneStartTmst;     	
     	sqlCmd2 +=	"'), FROM_UNIXTIME('" + breakOneEndTmst;
     	sqlCmd2 += "'),'" + groupDbid;
     	sqlCmd2 +="'";
     	sqlCmd2 += ",'" + outsourcer;
     	sqlCmd2 +="'";
     	sqlCmd2 += ")";

     	sqlCmd3 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     	sqlCmd3 += "'" + agentDbid;
     	sqlCmd3 += "'";
     	sqlCmd3 +=",";
     	sqlCmd3 +="'" + teamDbid;
     	sqlCmd3 +="'";     		     	
     	sqlCmd3 += ",'WORK'";
     	sqlCmd3 +=	",FROM_UNIXTIME('" + breakOneEndTmst;     	
     	sqlCmd3 +=	"'), FROM_UNIXTIME('" + lunchStartTmst;
     	sqlCmd3 += "'),'" + groupDbid;
     	sqlCmd3 +="'";
     	sqlCmd3 += ",'" + outsourcer;
     	sqlCmd3 +="'";
     	sqlCmd3 += ")";

     	//Lunch

     	sqlCmd4 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     	sqlCmd4 += "'" + agentDbid;
     	sqlCmd4 += "'";
     	sqlCmd4 +=",";
     	sqlCmd4 +="'" + teamDbid;
     	sqlCmd4 +="'";     		     	
     	sqlCmd4 += ",'BREAK/MEAL'";
     	sqlCmd4 +=	",FROM_UNIXTIME('" + lunchStartTmst;     	
     	sqlCmd4 +=	"'), FROM_UNIXTIME('" + lunchEndTmst;
     	sqlCmd4 += "'),'" + groupDbid;
     	sqlCmd4 +="'";
     	sqlCmd4 += " , '" + outsourcer;
     	sqlCmd4 += "'";
     	sqlCmd4 += ")";

     	sqlCmd5 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     	sqlCmd5 += "'" + agentDbid;
     	sqlCmd5 += "'";
     	sqlCmd5 +=",";
     	sqlCmd5 +="'" + teamDbid;
     	sqlCmd5 +="'";     		     	
     	sqlCmd5 += ",'WORK'";
     	sqlCmd5 +=	",FROM_UNIXTIME('" + lunchEndTmst;     	
     	sqlCmd5 +=	"'), FROM_UNIXTIME('" + breakTwoStartTmst;
     	sqlCmd5 += "'),'" + groupDbid;
     	sqlCmd5 +="'";
     	sqlCmd5 += " , '" + outsourcer;
     	sqlCmd5 +="'";
     	sqlCmd5 += ")";

     	//Break 2

     	sqlCmd6 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     	sqlCmd6 += "'" + agentDbid;
     	sqlCmd6 += "'";
     	sqlCmd6 +=",";
     	sqlCmd6 +="'" + teamDbid;
     	sqlCmd6 +="'";     		     	
     	sqlCmd6 += ",'BREAK/MEAL'";
     	sqlCmd6 +=	",FROM_UNIXTIME('" + breakTwoStartTmst;     	
     	sqlCmd6 +=	"'), FROM_UNIXTIME('" + breakTwoEndTmst;
     	sqlCmd6 += "'),'" + groupDbid;
     	sqlCmd6 +="'";
     	sqlCmd6 += " , '" + outsourcer;
     	sqlCmd6 +="'";
     	sqlCmd6 += ")";
     
     	// The work in the afternoon
	   	sqlCmd7 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     	sqlCmd7 += "'" + agentDbid;
     	sqlCmd7 += "'";
     	sqlCmd7 +=",";
     	sqlCmd7 +="'" + teamDbid;
     	sqlCmd7 +="'";     		     	
     	sqlCmd7 += ",'WORK'";
     	sqlCmd7 +=	",FROM_UNIXTIME('" + breakTwoEndTmst;     	
     	sqlCmd7 +=	"'), FROM_UNIXTIME('" + endTmst;
     	sqlCmd7 += "'),'" + groupDbid;
     	sqlCmd7 +="'";
     	sqlCmd7 += " , '" + outsourcer;
     	sqlCmd7 +="'";
     	sqlCmd7 += ")";
     
     	// Prints each interval's statement text with the current time, as a trace of the intervals
     	// that replaceDetails writes below.
     	System.out.println(new java.util.Date().toString() +" sqlCmd1 = " + sqlCmd);
     	System.out.println(new java.util.Date().toString() +" sqlCmd2 = " + sqlCmd2);
     	System.out.println(new java.util.Date().toString() +" sqlCmd3 = " + sqlCmd3);
     	System.out.println(new java.util.Date().toString() +" sqlCmd4 = " + sqlCmd4);
     	System.out.println(new java.util.Date().toString() +" sqlCmd5 = " + sqlCmd5);
     	System.out.println(new java.util.Date().toString() +" sqlCmd6 = " + sqlCmd6);
     	System.out.println(new java.util.Date().toString() +" sqlCmd7 = " + sqlCmd7);

     	// Each interval is written twice in the same order: first as one wfm_details row, then as
     	// quarter-hour rows. The seven intervals chain end to start: work, first break, work,
     	// lunch, work, second break, work.
     	replaceDetails(conn, agentDbid, teamDbid, "WORK", startTmst, breakOneStartTmst, groupDbid, outsourcer);
     	insertMoreDetails(agentDbid, groupDbid, teamDbid,"WORK",startTmst, breakOneStartTmst);
     	replaceDetails(conn, agentDbid, teamDbid, "BREAK/MEAL", breakOneStartTmst, breakOneEndTmst, groupDbid, outsourcer);
     	insertMoreDetails(agentDbid,groupDbid,teamDbid,"BREAK/MEAL", breakOneStartTmst, breakOneEndTmst);
     	replaceDetails(conn, agentDbid, teamDbid, "WORK", breakOneEndTmst, lunchStartTmst, groupDbid, outsourcer);
     	insertMoreDetails(agentDbid,groupDbid,teamDbid,"WORK",breakOneEndTmst,lunchStartTmst);
     	replaceDetails(conn, agentDbid, teamDbid, "BREAK/MEAL", lunchStartTmst, lunchEndTmst, groupDbid, outsourcer);
     	insertMoreDetails(agentDbid,groupDbid,teamDbid,"BREAK/MEAL",lunchStartTmst,lunchEndTmst);
     	replaceDetails(conn, agentDbid, teamDbid, "WORK", lunchEndTmst, breakTwoStartTmst, groupDbid, outsourcer);
     	insertMoreDetails(agentDbid,groupDbid,teamDbid,"WORK",lunchEndTmst,breakTwoStartTmst);
     	replaceDetails(conn, agentDbid, teamDbid, "BREAK/MEAL", breakTwoStartTmst, breakTwoEndTmst, groupDbid, outsourcer);
     	insertMoreDetails(agentDbid,groupDbid,teamDbid,"BREAK/MEAL",breakTwoStartTmst,breakTwoEndTmst);
     	replaceDetails(conn, agentDbid, teamDbid, "WORK", breakTwoEndTmst, endTmst, groupDbid, outsourcer);
     	insertMoreDetails(agentDbid,groupDbid,teamDbid,"WORK",breakTwoEndTmst, endTmst);
     	System.out.println("standard shift for agent :"+agentDbid);
    		
       	}

      	else 

      	{

	     	// Reached only when some break start is 0. Exactly 43200 seconds, or 12 hours, from
	     	// start to stop marks a split shift; it is laid out with fixed offsets from the first
	     	// break's end, and the lunch and second-break values are ignored.
	     	if ((endTmst - startTmst) == 43200){

	     		//we do have a split shift
	     		System.out.println("We do have a split shift");

	  	 		sqlCmd = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
	  		 	sqlCmd += "'" + agentDbid;
	  		 	sqlCmd += "'";
	  		 	sqlCmd +=",";
	  		 	sqlCmd +="'" + teamDbid;
	  		 	sqlCmd +="'";     		     	
	  		 	sqlCmd += ",'WORK'";
	  		 	sqlCmd +=	",FROM_UNIXTIME('" + startTmst;     	
	  		 	sqlCmd +=	"'), FROM_UNIXTIME('" + breakOneStartTmst;
	  		 	sqlCmd += "'),'" + groupDbid;
	 			sqlCmd +="'";
	 			sqlCmd += " , '" + outsourcer;
	 			sqlCmd +="'";
	  	 		sqlCmd += ")";
  		 


  		 		sqlCmd2 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
  		 		sqlCmd2 += "'" + agentDbid;
  		 		sqlCmd2 += "'";
  		 		sqlCmd2 +=",";
  		 		sqlCmd2 +="'" + teamDbid;
  		 		sqlCmd2 +="'";     		     	
  		 		sqlCmd2 += ",'BREAK/MEAL'";
  		 		sqlCmd2 +=	",FROM_UNIXTIME('" + breakOneStartTmst;     	
  		 		sqlCmd2 +=	"'), FROM_UNIXTIME('" + breakOneEndTmst;
  		 		sqlCmd2 += "'),'" + groupDbid;
 		 		sqlCmd2 +="' , '" + outsourcer;
 		 		sqlCmd2 +="'";
 		 		sqlCmd2 += ")";


 		 		sqlCmd3 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
 		 		sqlCmd3 += "'" + agentDbid;
 		 		sqlCmd3 += "'";
 		 		sqlCmd3 +=",";
 		 		sqlCmd3 +="'" + teamDbid;
 		 		sqlCmd3 +="'";     		     	
 		 		sqlCmd3 += ",'WORK'";
 		 		sqlCmd3 +=	",FROM_UNIXTIME('" + breakOneEndTmst;     	
 		 		sqlCmd3 +=	"'), FROM_UNIXTIME('" + (breakOneEndTmst+6300);
 		 		sqlCmd3 += "'),'" + groupDbid;
 		 		sqlCmd3 +="' , '" + outsourcer;
 		 		sqlCmd3 +="'";
 		 		sqlCmd3 += ")";

     
     // The work in the afternoon
			sqlCmd4 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
    	 	sqlCmd4 += "'" + agentDbid;
     		sqlCmd4 += "'";
     		sqlCmd4 +=",";
     		sqlCmd4 +="'" + teamDbid;
     		sqlCmd4 +="'";     		     	
     		sqlCmd4 += ",'WORK'";
     		sqlCmd4 +=	",FROM_UNIXTIME('" + (breakOneEndTmst+20700);     	
     		sqlCmd4 +=	"'), FROM_UNIXTIME('" + (breakOneEndTmst+27900);
     		sqlCmd4 += "'),'" + groupDbid;
     		sqlCmd4 +="' , '" + outsourcer;
     		sqlCmd4 +="'";
     		sqlCmd4 += ")";

     //15 minute break
     		sqlCmd5 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     		sqlCmd5 += "'" + agentDbid;
     		sqlCmd5 += "'";
     		sqlCmd5 +=",";
     		sqlCmd5 +="'" + teamDbid;
     		sqlCmd5 +="'";     		     	
     		sqlCmd5 += ",'BREAK/MEAL'";
     		sqlCmd5 +=	",FROM_UNIXTIME('" + (breakOneEndTmst+27900);     	
     		sqlCmd5 +=	"'), FROM_UNIXTIME('" + (breakOneEndTmst+28800);
     		sqlCmd5 += "'),'" + groupDbid;
     		sqlCmd5 +="' , '" + outsourcer;
     		sqlCmd5 +="'";
     		sqlCmd5 += ")";

     		sqlCmd6 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     		sqlCmd6 += "'" + agentDbid;
     		sqlCmd6 += "'";
     		sqlCmd6 +=",";
     		sqlCmd6 +="'" + teamDbid;
     		sqlCmd6 +="'";     		     	
     		sqlCmd6 += ",'WORK'";
     		sqlCmd6 +=	",FROM_UNIXTIME('" + (breakOneEndTmst+28800);     	
     		sqlCmd6 +=	"'), FROM_UNIXTIME('" + endTmst;
     		sqlCmd6 += "'),'" + groupDbid;
     		sqlCmd6 +="' , '" + outsourcer;
     		sqlCmd6 +="'";
     		sqlCmd6 += ")";


	     
    	    System.out.println(new java.util.Date().toString() +" sqlCmd1 = " + sqlCmd);
     		System.out.println(new java.util.Date().toString() +" sqlCmd2 = " + sqlCmd2);
     		System.out.println(new java.util.Date().toString() +" sqlCmd3 = " + sqlCmd3);
     		System.out.println(new java.util.Date().toString() +" sqlCmd4 = " + sqlCmd4);
     		System.out.println(new java.util.Date().toString() +" sqlCmd5 = " + sqlCmd5);
     		System.out.println(new java.util.Date().toString() +" sqlCmd6 = " + sqlCmd6);
     		
     		replaceDetails(conn, agentDbid, teamDbid, "WORK", startTmst, breakOneStartTmst, groupDbid, outsourcer);
     		insertMoreDetails(agentDbid, groupDbid, teamDbid,"WORK",startTmst, breakOneStartTmst);
     		replaceDetails(conn, agentDbid, teamDbid, "BREAK/MEAL", breakOneStartTmst, breakOneEndTmst, groupDbid, outsourcer);
     		insertMoreDetails(agentDbid, groupDbid, teamDbid,"BREAK/MEAL",breakOneStartTmst, breakOneEndTmst);
     		// Offsets are in seconds from the first break's end: work for 6300, no row until
     		// 20700, work to 27900, a break to 28800, then work until stop. With the break ending
     		// at 10:15, that gives work 10:15-12:00, a gap to 16:00, work 16:00-18:00, break
     		// 18:00-18:15 and work from 18:15 to stop.
     		replaceDetails(conn, agentDbid, teamDbid, "WORK", breakOneEndTmst, (breakOneEndTmst+6300), groupDbid, outsourcer);
     		insertMoreDetails(agentDbid, groupDbid, teamDbid,"WORK",breakOneEndTmst,(breakOneEndTmst+6300));
     		replaceDetails(conn, agentDbid, teamDbid, "WORK", (breakOneEndTmst+20700), (breakOneEndTmst+27900), groupDbid, outsourcer);
     		insertMoreDetails(agentDbid, groupDbid, teamDbid,"WORK",(breakOneEndTmst+20700),(breakOneEndTmst+27900));
     		replaceDetails(conn, agentDbid, teamDbid, "BREAK/MEAL", (breakOneEndTmst+27900), (breakOneEndTmst+28800), groupDbid, outsourcer);
     		insertMoreDetails(agentDbid,groupDbid,teamDbid,"BREAK/MEAL",(breakOneEndTmst+27900),(breakOneEndTmst+28800));
     		replaceDetails(conn, agentDbid, teamDbid, "WORK", (breakOneEndTmst+28800), endTmst, groupDbid, outsourcer);
     		insertMoreDetails(agentDbid,groupDbid,teamDbid,"WORK",(breakOneEndTmst+28800),endTmst);

     	}

     	else {

     		// Every other shape is treated as a single break: work up to the first break, the
     		// break itself, then work until stop. A zero break time is passed through unchanged.
     		sqlCmd = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     		sqlCmd += "'" + agentDbid;
     		sqlCmd += "'";
     		sqlCmd +=",";
     		sqlCmd +="'" + teamDbid;
     		sqlCmd +="'";     		     	
     		sqlCmd += ",'WORK'";
     		sqlCmd +=	",FROM_UNIXTIME('" + startTmst;     	
     		sqlCmd +=	"'), FROM_UNIXTIME('" + breakOneStartTmst;
     		sqlCmd += "'),'" + groupDbid;
     		sqlCmd +="' , '" + outsourcer;
     		sqlCmd +="'";
     		sqlCmd += ")";


     		sqlCmd2 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     		sqlCmd2 += "'" + agentDbid;
     		sqlCmd2 += "'";
     		sqlCmd2 +=",";
     		sqlCmd2 +="'" + teamDbid;
     		sqlCmd2 +="'";     		     	
     		sqlCmd2 += ",'BREAK/MEAL'";
     		sqlCmd2 +=	",FROM_UNIXTIME('" + breakOneStartTmst;     	
     		sqlCmd2 +=	"'), FROM_UNIXTIME('" + breakOneEndTmst;
     		sqlCmd2 += "'),'" + groupDbid;
     		sqlCmd2 +="' , '" + outsourcer;
     		sqlCmd2 +="'";
     		sqlCmd2 += ")";
     
     // The work in the afternoon
		   	sqlCmd3 = "replace into wfm_details (agent_dbid,team_dbid,activity_type,start_time,end_time,agent_group_dbid,details) values(";
     		sqlCmd3 += "'" + agentDbid;
     		sqlCmd3 += "'";
     		sqlCmd3 +=",";
     		sqlCmd3 +="'" + teamDbid;
     		sqlCmd3 +="'";     		     	
     		sqlCmd3 += ",'WORK'";
     		sqlCmd3 +=	",FROM_UNIXTIME('" + breakOneEndTmst;     	
     		sqlCmd3 +=	"'), FROM_UNIXTIME('" + endTmst;
     		sqlCmd3 += "'),'" + groupDbid;
     		sqlCmd3 +="' , '" + outsourcer;
     		sqlCmd3 +="'";
     		sqlCmd3 += ")";
     
     		System.out.println(new java.util.Date().toString() +" sqlCmd1 = " + sqlCmd);
     		System.out.println(new java.util.Date().toString() +" sqlCmd2 = " + sqlCmd2);
     		System.out.println(new java.util.Date().toString() +" sqlCmd3 = " + sqlCmd3);
     

     
     		replaceDetails(conn, agentDbid, teamDbid, "WORK", startTmst, breakOneStartTmst, groupDbid, outsourcer);
     		insertMoreDetails(agentDbid, groupDbid, teamDbid,"WORK",startTmst, breakOneStartTmst);
     		replaceDetails(conn, agentDbid, teamDbid, "BREAK/MEAL", breakOneStartTmst, breakOneEndTmst, groupDbid, outsourcer);
     		insertMoreDetails(agentDbid, groupDbid, teamDbid,"BREAK/MEAL",breakOneStartTmst, breakOneEndTmst);
     		replaceDetails(conn, agentDbid, teamDbid, "WORK", breakOneEndTmst, endTmst, groupDbid, outsourcer);
     		insertMoreDetails(agentDbid, groupDbid, teamDbid,"WORK",breakOneEndTmst, endTmst);

     	}
     }  
   
         	 
     }

    
         
     //ok remove the published schedule from wfm_tmp_schedule
     // for every agent of this agent group

     sqlCmd = "delete from wfm_tmp_schedule where assigned='1' and agent_dbid is not null and agent_group_dbid=";
  	 sqlCmd+= "'";  
  	 sqlCmd+= groupDbid;
  	 sqlCmd+= "'";
     
     System.out.println("sqlDelete = "+sqlCmd);
	 // Runs only after every agent has been written. Any exception in the loop jumps to the catch,
	 // and the staged rows stay in wfm_tmp_schedule.
	 stmt11.executeUpdate(sqlCmd);

     // Nulling rs and conn after closing keeps the finally block from closing them a second time;
     // stmt is left for the finally to close.
     rs.close();
     rs = null;
     stmt1.close();
     stmt1 = null;
     stmt2.close();
     stmt2 = null;
     stmt3.close();
     stmt3 = null;
     stmt4.close();
     stmt4 = null;
     stmt5.close();
     stmt5 = null;
     stmt6.close();
     stmt6 = null;
     stmt7.close();
     stmt7 = null;
     stmt8.close();
     stmt8 = null;
     stmt9.close();
     stmt9 = null;
     stmt10.close();
     stmt10 = null;
     stmt11.close();
     stmt11 = null;
     conn.close();
     conn = null;

     	  
     } catch (SQLException e) {
         	e.printStackTrace();
    	 } catch (Exception ex) {
    	ex.printStackTrace();
       
     } finally {
 			 	try {
                    // Runs on both paths: after success only stmt is still set, while after a
                    // failure rs and conn are closed here as well.
                    if (stmt != null) stmt.close();
		 	     	if (rs != null) rs.close();
               		if (conn != null) conn.close();	 	     	

				} catch (Exception e) {e.printStackTrace();}     
     }
		
		// The group parameter is rebuilt as name, a comma, then the dbid; all values are appended
		// exactly as they arrived.
		String retPage = "";
		retPage ="/aheevaccs/Manager/jsp/horaires.jsp?startingDateDaily=";
		retPage +=startDate;
		retPage +="&endingDateDaily=";
		retPage +=endDate;
		retPage +="&group=";
		retPage +=agentGroupName;
		retPage +=",";
		retPage +=groupDbid;
		retPage +="&lang=";
		retPage +=lang;
		System.out.println(retPage);		
		// The redirect is sent whether or not publishing succeeded, because failures above were
		// only printed.
		res.sendRedirect(retPage);
	
	}
  
  /**
   * Form posts are handled exactly like GET requests.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException { 			        		
    doGet(req,res);
  }
}
