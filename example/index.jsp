<%@ page contentType="text/html; charset=UTF-8" import="com.cyvolio.cas.XLCasFilter" %>
<html><body>
<p>User: <%= request.getRemoteUser() %></p>
<ul>
<li>Login: <%= XLCasFilter.getCasLogin() %></li>
<li>Logout: <a href="<%= XLCasFilter.getCasLogout() %>"><%= XLCasFilter.getCasLogout() %></a></li>
<li>Validate: <%= XLCasFilter.getCasValidate() %></li>
<li>Admin: <%= XLCasFilter.getCasAdminUrl() %></li>
</ul>
</body></html>
