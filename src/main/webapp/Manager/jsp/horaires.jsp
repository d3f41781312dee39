<%-- The group's shifts in wfm_tmp_schedule that start in the period --%>
<%
	String title = "Horaires";
	String sql = "select earliest_start as start, pbrk1_start as break1, ubrk1_start as lunch, pbrk2_start as break2, latest_stop as stop, outsourcer, agent_dbid as agent, assigned"
			+ " from wfm_tmp_schedule where agent_group_dbid=? and earliest_start >= str_to_date(?,'%m/%d/%Y')"
			+ " and earliest_start < str_to_date(?,'%m/%d/%Y') + interval 1 day order by earliest_start, dbid";
%>
<%@ include file="/WEB-INF/groupRows.jspf" %>
