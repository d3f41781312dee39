<%-- The group's published shifts in wfm_details that start in the period --%>
<%
	String title = "Published horaires";
	String sql = "select agent_dbid as agent, activity_type as activity, start_time as start, end_time as end, details, status"
			+ " from wfm_details where agent_group_dbid=? and start_time >= str_to_date(?,'%m/%d/%Y')"
			+ " and start_time < str_to_date(?,'%m/%d/%Y') + interval 1 day order by agent_dbid, start_time";
%>
<%@ include file="/WEB-INF/groupRows.jspf" %>
