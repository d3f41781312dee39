<%-- The result of LoadScheduleServlet: msg=1 loaded, msg=0 failed --%>
<html>
<head><title>Load schedule</title></head>
<body>
<p><%= "1".equals(request.getParameter("msg")) ? "The schedule was loaded." : "The schedule could not be loaded." %></p>
</body>
</html>
