/*
 * Servlet that rebuilds one agent's weekly shift assignments in the wfm_tmp_schedule table for a
 * date range, then redirects the browser to a schedule page. The request carries MM/dd/yyyy start
 * and end dates, agent and group ids, and one parameter per weekday holding "/"-separated shift
 * labels of the form HH:mm-HH:mm. doGet first unassigns every row the agent holds in that group
 * and range. Then, for each label on each weekday, it frees any matching row the agent still
 * holds, finds the lowest-dbid free row with that label, and claims it. All database work goes
 * through the DataSource that init stores in m_ds, and each helper opens and closes its own
 * connection, so the steps do not share a transaction. Exceptions inside the try blocks are
 * printed and swallowed, so a request that gets that far is still redirected.
 */
package jalroRio.horaires;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class ScheduleServlet extends HttpServlet
{

    /**
     * Stays null when the JNDI lookup in init fails; every later getConnection call then throws a
     * NullPointerException, which each method's catch-all handler prints.
     */
    private DataSource m_ds = null;


    /**
     * Runs once per servlet instance, before any request, and resolves the container-managed pool
     * under java:comp/env; no failure here stops the servlet from being put in service.
     */
    public void init() throws ServletException
    {
        try
        {
            Context initialContext = new InitialContext();
            Context envContext = (Context)initialContext.lookup("java:comp/env");
            if(envContext == null)
            {
                // Thrown only to reach the catch below, which prints it; init still returns
                // normally.
                throw new Exception("Boom - No Context");
            }
            m_ds = (DataSource)envContext.lookup("jdbc/aheevaccs");
            if(m_ds != null)
                System.out.println("Got Context");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Returns the dbid, as a string, of the free row (assigned = '0') whose start-stop label
     * equals currentShift, whose earliest_start lies in the inclusive range, whose weekday name
     * equals day and whose group equals groupDbid; it returns "" when nothing matches or on any
     * error. Example: free Monday rows with dbid 12 and 15, both labelled 08:00-16:00, give "12"
     * because of min(dbid).
     */
    public String getNextAvailableShift(String currentShift, String startDate, String endDate, String groupDbid, String day)
    {
        String sqlCmd = "";
        String returnShiftDbid = "";

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            conn = m_ds.getConnection();

            // The label is HH:mm of earliest_start, a dash, and HH:mm of latest_stop in 24-hour
            // form with leading zeros, so request tokens must use exactly that text to match.
            sqlCmd = " select min(dbid) as dbid, CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) AS shift ";
            sqlCmd += " from wfm_tmp_schedule where ";
            sqlCmd += " CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) =?";
            // The bounds are the "yyyy-MM-dd HH:mm:ss" strings built in doGet and are compared
            // against the earliest_start column.
            sqlCmd += " and earliest_start >=?";
            sqlCmd += " and earliest_start <=?";
            // MySQL DAYNAME returns weekday names in the session's lc_time_names locale, which is
            // English by default, and doGet passes matching English literals such as "Monday".
            sqlCmd += " and  DAYNAME(earliest_start)=?";
            sqlCmd += "  and agent_group_dbid=?";
            // Every row that passes the WHERE clause has the same label, so group by shift yields
            // at most one row; with no match it yields none.
            sqlCmd += " and assigned='0' group by shift";

            stmt = conn.prepareStatement(sqlCmd);
            stmt.setString(1, currentShift);
            stmt.setString(2, startDate);
            stmt.setString(3, endDate);
            stmt.setString(4, day);
            stmt.setString(5, groupDbid);

            java.util.Date date = new java.util.Date();
            // Logs only the SQL text with its placeholders, not the bound values.
            System.out.println(date.toString()+" sqlCmd = "+sqlCmd);
            rs = stmt.executeQuery();
            // At most one row is expected, so the loop keeps the single dbid or leaves ""
            // unchanged.
            while(rs.next())
            {
                returnShiftDbid = rs.getString("dbid");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stmt  != null) stmt.close();
                if (rs != null) rs.close();
                if (conn != null) conn.close();
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
        }

        // doGet passes this value straight to assignShiftToAgent as the dbid to claim.
        return returnShiftDbid;

    }

    /**
     * Counts rows owned by the agent that have the given label, day and range, and returns true
     * when the count is above zero. There is no filter on group or on the assigned flag, so rows
     * the agent holds in any group are counted. It returns false when an error occurs.
     */
    public Boolean agentHasAlreadyThisShift(String shift, String agent_dbid, String startDate, String endDate, String day)
    {
        boolean isAssigned = false;
        int totalShift = 0;
        String sqlCmd = "";

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            conn = m_ds.getConnection();

            sqlCmd = "select count(*) as nb_shifts from wfm_tmp_schedule where AGENT_DBID = ?";
            sqlCmd += " AND CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) =?";
            sqlCmd += " and earliest_start >=?";
            sqlCmd += " and earliest_start <=?";
            sqlCmd += " and  DAYNAME(earliest_start)=?";
            sqlCmd += " ";

            stmt = conn.prepareStatement(sqlCmd);
            stmt.setString(1, agent_dbid);
            stmt.setString(2, shift);
            stmt.setString(3, startDate);
            stmt.setString(4, endDate);
            stmt.setString(5, day);

            java.util.Date date = new java.util.Date();
            System.out.println(date.toString()+" sqlCmd = "+sqlCmd);
            rs = stmt.executeQuery();
            // count(*) always returns exactly one row, so totalShift is set once, to 0 when
            // nothing matches.
            while(rs.next())
            {
                totalShift = rs.getInt("nb_shifts");
            }

            if(totalShift > 0)
            {
                isAssigned = true;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stmt  != null) stmt.close();
                if (rs != null) rs.close();
                if (conn != null) conn.close();
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
        }

        return isAssigned;
    }


    /**
     * Frees every row that matches the agent, label, day and range by setting agent_dbid and
     * assigned to 0. agent_group_dbid is left as it was, so the freed row can be picked by
     * getNextAvailableShift only if its group equals the lookup group.
     */
    public void removeExistingShiftForAgent(String shift, String agent_dbid, String startDate, String endDate, String day)
    {
        String sqlCmd = "";

        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = m_ds.getConnection();

            sqlCmd = "UPDATE wfm_tmp_schedule set AGENT_DBID = 0, assigned = 0 where AGENT_DBID = ?";
            sqlCmd += " AND CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) =?";
            sqlCmd += " and earliest_start >=?";
            sqlCmd += " and earliest_start <=?";
            sqlCmd += " and  DAYNAME(earliest_start)=?";
            sqlCmd += " ";

            stmt = conn.prepareStatement(sqlCmd);
            stmt.setString(1, agent_dbid);
            stmt.setString(2, shift);
            stmt.setString(3, startDate);
            stmt.setString(4, endDate);
            stmt.setString(5, day);

            java.util.Date date = new java.util.Date();
            System.out.println(date.toString()+" sqlCmd = "+sqlCmd);
            // The number of rows changed is ignored; zero matches is not treated as an error.
            stmt.executeUpdate();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stmt  != null) stmt.close();
                if (conn != null) conn.close();
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
        }


    }


    /**
     * Claims a single row by dbid for the agent and stamps it with group_dbid. The assigned='0'
     * condition makes the update a no-op if the row is already taken, for example by a concurrent
     * request, or if shift_dbid matches no row; the caller gets no signal in either case.
     */
    public void assignShiftToAgent(String agent_dbid, String group_dbid, String shift_dbid)
    {
         String sqlCmd = "";

        Connection conn = null;
        PreparedStatement stmt = null;

        try
        {
            conn = m_ds.getConnection();

            sqlCmd = "update wfm_tmp_schedule set agent_dbid=?";
            sqlCmd += " , assigned='1',agent_group_dbid=?";
            sqlCmd += " where dbid = ?";
            sqlCmd += " and assigned='0' ";

            stmt = conn.prepareStatement(sqlCmd);
            stmt.setString(1, agent_dbid);
            stmt.setString(2, group_dbid);
            stmt.setString(3, shift_dbid);

            java.util.Date date = new java.util.Date();
            System.out.println(date.toString()+" sqlCmd = "+sqlCmd);
            stmt.executeUpdate();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stmt  != null) stmt.close();
                if (conn != null) conn.close();
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
        }
    }

   /**
    * Parameters are read as strings without validation; the original MM/dd/yyyy dates are kept for
    * the redirect query.
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response)
              throws IOException, ServletException {
      String sqlCmd2 = "";

      String startingDate = request.getParameter("start_date");
      String endingDate = request.getParameter("end_date");
      String agentDbid = request.getParameter("agent_dbid");
      String groupDbid = request.getParameter("group_dbid");
      String agentGroupName = request.getParameter("agentGroupName");

      String monShift = request.getParameter("mons");
      String tueShift = request.getParameter("tuess");
      String wedShift = request.getParameter("wedness");
      String thurShift = request.getParameter("thurss");
      String friShift = request.getParameter("fris");
      String satShift = request.getParameter("saturs");
      String sunShift = request.getParameter("suns");

      String strLang = request.getParameter("lang");

      String startingDateDaily = startingDate;
      String endingDateDaily = endingDate;
      String compDbid;



      // Some groups take their schedule from another group id
      if (groupDbid.equalsIgnoreCase("79") || groupDbid.equalsIgnoreCase("166")) {
          // compDbid is the group whose free rows are searched and the group that reset rows are
          // returned to, while groupDbid is written on assignment. Example: group "166" searches
          // free rows of group "34", claimed rows get agent_group_dbid "166", and the reset later
          // matches "166" and writes "34" back.
          compDbid = "34";
      }
      else if (groupDbid.equalsIgnoreCase("222")) {
          compDbid = "32";
      } else {
          compDbid = groupDbid;
      }




      Statement stmt = null;
      PreparedStatement stmt2 = null;
      ResultSet rs = null;

       Connection conn = null;

       // Created for each request because SimpleDateFormat instances are not thread-safe when
       // shared between servlet threads.
       SimpleDateFormat day_fmt1 = new SimpleDateFormat("MM/dd/yyyy");
       SimpleDateFormat day_fmt2 = new SimpleDateFormat("yyyy-MM-dd");

       Date tmp_dt;


       try {

            // A start of MM/dd/yyyy becomes yyyy-MM-dd 00:00:00, and the end becomes yyyy-MM-dd
            // 23:59:59 so the whole last day is included. An unparseable date throws
            // ParseException, which the generic catch prints, so no row is changed but the
            // redirect still happens.
            tmp_dt = day_fmt1.parse(startingDate);
            startingDate = day_fmt2.format(tmp_dt)+" 00:00:00";

            tmp_dt = day_fmt1.parse(endingDate);
            endingDate = day_fmt2.format(tmp_dt)+" 23:59:59";


           conn = m_ds.getConnection();
           stmt = conn.createStatement();



               // Reset Schedule for given interval and Agent

               sqlCmd2 = "update wfm_tmp_schedule set assigned='0' ,agent_dbid='0' ";
               // Rows assigned to the agent in groupDbid within the range are unassigned and
               // handed back to compDbid. Because this runs before the day loops, any weekday that
               // is missing or empty in the request ends up with no assignment for the agent in
               // that group.
               sqlCmd2 += ", agent_group_dbid=?";
               sqlCmd2 += " where earliest_start >=?";
               sqlCmd2 += " and earliest_start <=?";
               sqlCmd2 += " and assigned='1' and agent_dbid=?";
               sqlCmd2 += " and agent_group_dbid=?";

            // Each helper below opens its own connection while this one stays open, so a request
            // holds up to two pooled connections at a time.
            stmt2 = conn.prepareStatement(sqlCmd2);
            stmt2.setString(1, compDbid);
            stmt2.setString(2, startingDate);
            stmt2.setString(3, endingDate);
            stmt2.setString(4, agentDbid);
            stmt2.setString(5, groupDbid);

            java.util.Date date1 = new java.util.Date();
            System.out.println(date1.toString()+" sqlCmd = "+sqlCmd2);
            stmt2.executeUpdate();


            // Begin to assign agent to given shift day per day

            if(monShift != null && monShift.length()>1){
                StringTokenizer monSes = new StringTokenizer(monShift, "/");
                int nbMon = monSes.countTokens();

                String shift = "";
                for(int j = 0; j < nbMon; j++)
                {
                    shift = monSes.nextToken();
                    // Check if shift already assigned for this day, if yes remove it
                    if(agentHasAlreadyThisShift(shift, agentDbid, startingDate, endingDate, "Monday"))
                    {
                        // After the reset this mainly finds rows the agent holds in other groups,
                        // because agentHasAlreadyThisShift does not filter by group; freeing them
                        // first keeps the agent from holding the same label twice on that day.
                        removeExistingShiftForAgent(shift, agentDbid, startingDate, endingDate, "Monday");
                    }

                    // Assign shift to agent
                    assignShiftToAgent(agentDbid,groupDbid,getNextAvailableShift(shift, startingDate, endingDate, compDbid, "Monday"));
                }
            }
            // The Tuesday block repeats the Monday logic and differs only in the parameter and the
            // weekday literal passed to the helpers.
            if(tueShift != null && tueShift.length()>1){
                StringTokenizer tueSes = new StringTokenizer(tueShift, "/");
                int nbTue = tueSes.countTokens();

                String shift = "";
                for(int j = 0; j < nbTue; j++)
                {
                    shift = tueSes.nextToken();
                    // Check if shift already assigned for this day, if yes remove it
                    if(agentHasAlreadyThisShift(shift, agentDbid, startingDate, endingDate, "Tuesday"))
                    {
                        removeExistingShiftForAgent(shift, agentDbid, startingDate, endingDate, "Tuesday");
                    }

                    // Assign shift to agent
                    assignShiftToAgent(agentDbid,groupDbid,getNextAvailableShift(shift, startingDate, endingDate, compDbid, "Tuesday"));
                }
            }
            // Wednesday block, identical in shape; the weekday literal must match DAYNAME output
            // exactly, including case under the column's collation.
            if(wedShift != null && wedShift.length()>1){
                StringTokenizer wedSes = new StringTokenizer(wedShift, "/");
                int nbWed = wedSes.countTokens();

                String shift = "";
                for(int j = 0; j < nbWed; j++)
                {
                    shift = wedSes.nextToken();
                    // Check if shift already assigned for this day, if yes remove it
                    if(agentHasAlreadyThisShift(shift, agentDbid, startingDate, endingDate, "Wednesday"))
                    {
                        removeExistingShiftForAgent(shift, agentDbid, startingDate, endingDate, "Wednesday");
                    }

                    // Assign shift to agent
                    assignShiftToAgent(agentDbid,groupDbid,getNextAvailableShift(shift, startingDate, endingDate, compDbid, "Wednesday"));
                }
            }
            // Thursday block; each token triggers up to three queries and one update, each on a
            // fresh connection.
            if(thurShift != null && thurShift.length()>1){
                StringTokenizer thurSes = new StringTokenizer(thurShift, "/");
                int nbThur = thurSes.countTokens();

                String shift = "";
                for(int j = 0; j < nbThur; j++)
                {
                    shift = thurSes.nextToken();
                    // Check if shift already assigned for this day, if yes remove it
                    if(agentHasAlreadyThisShift(shift, agentDbid, startingDate, endingDate, "Thursday"))
                    {
                        removeExistingShiftForAgent(shift, agentDbid, startingDate, endingDate, "Thursday");
                    }

                    // Assign shift to agent
                    assignShiftToAgent(agentDbid,groupDbid,getNextAvailableShift(shift, startingDate, endingDate, compDbid, "Thursday"));
                }
            }
            // Friday block; when no free row exists for a label, getNextAvailableShift returns ""
            // and the assignment update is still issued with that value.
            if(friShift != null && friShift.length()>1){
                StringTokenizer friSes = new StringTokenizer(friShift, "/");
                int nbFri = friSes.countTokens();

                String shift = "";
                for(int j = 0; j < nbFri; j++)
                {
                    shift = friSes.nextToken();
                    // Check if shift already assigned for this day, if yes remove it
                    if(agentHasAlreadyThisShift(shift, agentDbid, startingDate, endingDate, "Friday"))
                    {
                        removeExistingShiftForAgent(shift, agentDbid, startingDate, endingDate, "Friday");
                    }

                    // Assign shift to agent
                    assignShiftToAgent(agentDbid,groupDbid,getNextAvailableShift(shift, startingDate, endingDate, compDbid, "Friday"));
                }
            }
            // Saturday block, following the same check, free and claim sequence per token.
            if(satShift != null && satShift.length()>1){
            StringTokenizer satSes = new StringTokenizer(satShift, "/");
                int nbSat = satSes.countTokens();

                String shift = "";
                for(int j = 0; j < nbSat; j++)
                {
                    shift = satSes.nextToken();
                    // Check if shift already assigned for this day, if yes remove it
                    if(agentHasAlreadyThisShift(shift, agentDbid, startingDate, endingDate, "Saturday"))
                    {
                        removeExistingShiftForAgent(shift, agentDbid, startingDate, endingDate, "Saturday");
                    }

                    // Assign shift to agent
                    assignShiftToAgent(agentDbid,groupDbid,getNextAvailableShift(shift, startingDate, endingDate, compDbid, "Saturday"));
                }
            }
            if(sunShift != null && sunShift.length()>1){
                // The Sunday block also logs the raw parameter before splitting it.
                System.out.println("le sunday received in servlet "+sunShift);
                StringTokenizer sunSes = new StringTokenizer(sunShift, "/");
                int nbSun = sunSes.countTokens();

                String shift = "";
                for(int j = 0; j < nbSun; j++)
                {
                    shift = sunSes.nextToken();
                    // Check if shift already assigned for this day, if yes remove it
                    if(agentHasAlreadyThisShift(shift, agentDbid, startingDate, endingDate, "Sunday"))
                    {
                        removeExistingShiftForAgent(shift, agentDbid, startingDate, endingDate, "Sunday");
                    }

                    // Assign shift to agent
                    assignShiftToAgent(agentDbid,groupDbid,getNextAvailableShift(shift, startingDate, endingDate, compDbid, "Sunday"));
                }
            }

       } catch (SQLException e) {
            // A database failure partway through leaves earlier updates in place, because no
            // transaction wraps the reset and the per-day assignments.
            e.printStackTrace();
       } catch (Exception e) {
           e.printStackTrace();
       } finally {
           try {
               // Only the objects created in doGet are closed here; each helper closes its own
               // statement and connection.
               if (stmt  != null) stmt.close();
               if (rs  != null) rs.close();
               if (conn != null) conn.close();
           } catch (Exception e) {
              e.printStackTrace();
           }
       }




       // The redirect carries the original MM/dd/yyyy dates, the group name and id joined by a
       // comma, and the language code, so the target page can redisplay the same range and group.
       sqlCmd2 = "/aheevaccs/Manager/jsp/horaires.jsp?startingDateDaily=";
       sqlCmd2 += startingDateDaily;
       sqlCmd2 += "&endingDateDaily=";
       sqlCmd2 += endingDateDaily;
       sqlCmd2 += "&group=";
       sqlCmd2 += agentGroupName;
       sqlCmd2 += ",";
       sqlCmd2 += groupDbid;
       sqlCmd2 += "&lang=";
       sqlCmd2 += strLang;

       // sendRedirect sends a 302 response; a location starting with "/" is resolved against the
       // server root, not against this servlet's context path.
       response.sendRedirect(sqlCmd2);

     }



    /**
     * POST is handled exactly like GET, so both verbs accept the same parameters and trigger the
     * same updates.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
               throws ServletException, IOException {

       doGet(request,response);

    }
}
