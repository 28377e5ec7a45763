package com.cyvolio.cas;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** The filter as the container calls it, against the stand-in CAS server of stubs/. */
public class XLCasFilterTest {
	static final String EDU = "edu.yale.its.tp.cas.client.filter.";
	static final String SERVER = "localhost:8080";
	static final String PAGE = "http://localhost:8080/app/page";
	private static String cas;

	@BeforeClass
	public static void configure() throws Exception {
		xl("CasAdminURL", casUrl() + "/admin");
	}

	/** The stand-in's CAS URL; the first call starts it on a free port and trusts its certificate. */
	static synchronized String casUrl() throws Exception {
		if (cas == null) {
			int port;
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			System.setProperty("javax.net.ssl.trustStore", "stubs/cas.p12");
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			Class.forName("CasServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"" + port});
			cas = "https://localhost:" + port + "/cas";
		}
		return cas;
	}

	/** A ticket for PAGE from the stand-in's login form. */
	static String ticket(String user, String proxy) throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL(cas + "/login").openConnection();
		login.setInstanceFollowRedirects(false);
		login.setDoOutput(true);
		login.getOutputStream().write(("service=" + enc(PAGE) + "&username=" + user + "&proxy=" + enc(proxy)).getBytes("UTF-8"));
		return login.getHeaderField("Location").replaceFirst(".*ticket=", "");
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** A filter initialised from these init-param names and values. */
	static XLCasFilter filter(String... params) throws ServletException {
		Map<String, String> values = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) values.put(params[i], params[i + 1]);
		FilterConfig config = mock(FilterConfig.class);
		when(config.getInitParameter(anyString())).thenAnswer(a -> values.get(a.getArgument(0)));
		XLCasFilter filter = new XLCasFilter();
		filter.init(config);
		return filter;
	}

	/** A filter set up by the short names, as in example/, and these init-params. */
	static XLCasFilter xl(String... more) throws ServletException {
		String[] params = {"CasURL", cas, "ServerName", SERVER, "FormerLoginURI", "index.jsp", EDU + "wrapRequest", "true"};
		return filter(Stream.concat(Stream.of(params), Stream.of(more)).toArray(String[]::new));
	}

	static HttpSession session() {
		Map<String, Object> attributes = new HashMap<>();
		HttpSession session = mock(HttpSession.class);
		doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1))).when(session).setAttribute(anyString(), any());
		when(session.getAttribute(anyString())).thenAnswer(a -> attributes.get(a.getArgument(0)));
		return session;
	}

	/** A request for PAGE, in context /app, with this ticket or none. */
	static HttpServletRequest request(String ticket, HttpSession session) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getContextPath()).thenReturn("/app");
		when(request.getRequestURI()).thenReturn("/app/page");
		when(request.getQueryString()).thenReturn(ticket == null ? null : "ticket=" + ticket);
		when(request.getParameter("ticket")).thenReturn(ticket);
		when(request.getSession()).thenReturn(session);
		return request;
	}

	/** Where the filter sends a visitor with no login and no ticket. */
	static String redirect(XLCasFilter filter) throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		filter.doFilter(request(null, session()), response, mock(FilterChain.class));
		ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
		verify(response).sendRedirect(location.capture());
		return location.getValue();
	}

	/** The request that the filter hands on to the page. */
	static HttpServletRequest pass(XLCasFilter filter, String ticket, HttpSession session) throws Exception {
		FilterChain chain = mock(FilterChain.class);
		filter.doFilter(request(ticket, session), mock(HttpServletResponse.class), chain);
		ArgumentCaptor<ServletRequest> passed = ArgumentCaptor.forClass(ServletRequest.class);
		verify(chain).doFilter(passed.capture(), any());
		return (HttpServletRequest) passed.getValue();
	}

	static void assertError(String part, XLCasFilter filter, String ticket) {
		ServletException e = assertThrows(ServletException.class,
				() -> filter.doFilter(request(ticket, session()), mock(HttpServletResponse.class), mock(FilterChain.class)));
		assertTrue(e.getMessage(), e.getMessage().contains(part));
	}

	@Test
	public void givesPagesTheCasUrlsFromWebXml() {
		assertEquals(cas + "/login", XLCasFilter.getCasLogin());
		assertEquals(cas + "/logout", XLCasFilter.getCasLogout());
		assertEquals(cas + "/serviceValidate", XLCasFilter.getCasValidate());
		assertEquals(cas + "/admin", XLCasFilter.getCasAdminUrl());
	}

	@Test
	public void sendsAVisitorWithoutALoginToCas() throws Exception {
		assertEquals(cas + "/login?service=" + enc(PAGE) + "&serverlogin=" + enc("http://localhost:8080/app/index.jsp"), redirect(xl()));
	}

	@Test
	public void redirectFollowsEachNamingSchemeRenewAndServiceUrl() throws Exception {
		// a short name before a long one; a long one when the short one is missing
		assertEquals(cas + "/login?service=" + enc(PAGE) + "&serverlogin=" + enc("http://localhost:8080/app/in.jsp"),
				redirect(xl("com.cyvolio.cas.ServerName", "other:1", "FormerLoginURI", null, "com.cyvolio.cas.FormerLoginURI", "/in.jsp")));
		// one of the three missing: the edu.yale.its.tp.cas.client.filter.* names alone
		assertEquals(cas + "/login?service=" + enc(PAGE) + "&renew=true&serverlogin=" + enc("http://localhost:8080/app/edu.jsp"),
				redirect(xl("ServerName", null, EDU + "serverName", SERVER, EDU + "serverLoginURI", "edu.jsp", EDU + "renew", "true")));
		// the configured service URL before the server name
		assertEquals(cas + "/login?service=" + enc("http://other/x"), redirect(filter(EDU + "serviceUrl", "http://other/x", EDU + "serverName", SERVER)));
	}

	@Test
	public void logsAVisitorInWithATicket() throws Exception {
		XLCasFilter filter = xl();
		HttpSession session = session();
		assertEquals("alice", pass(filter, ticket("alice", ""), session).getRemoteUser());
		assertEquals("alice", pass(filter, null, session).getRemoteUser());
	}

	@Test
	public void checksProxiedTickets() throws Exception {
		assertError("this page does not accept proxied tickets", xl(), ticket("alice", "https://proxy/cb"));
		assertError("unauthorized top-level proxy: 'https://proxy/cb'",
				xl(EDU + "authorizedProxy", "https://a/cb https://proxy/cb/x"), ticket("alice", "https://proxy/cb"));
		assertEquals("alice", pass(xl(EDU + "authorizedProxy", "https://a/cb https://proxy/cb"), ticket("alice", "https://proxy/cb"), session()).getRemoteUser());
	}

	@Test
	public void reportsErrors() throws Exception {
		assertError(EDU + "serviceUrl", filter(), null);
		assertError("CAS authentication error: INVALID_TICKET: ", xl(), "ST-unknown");
		ServletException e = assertThrows(ServletException.class, () -> xl().doFilter(mock(ServletRequest.class), mock(ServletResponse.class), mock(FilterChain.class)));
		assertEquals("CASFilter protects only HTTP resources", e.getMessage());
	}

	@Test
	public void buildsALoginPagesAbsoluteUrl() throws Exception {
		HttpServletRequest request = request(null, null);
		assertEquals(enc("http://host:1/app/login.jsp"), XLCasFilter.getLoginURIService(request, "host:1", "login.jsp"));
		when(request.isSecure()).thenReturn(true);
		assertEquals(enc("https://host:1/app/login.jsp"), XLCasFilter.getLoginURIService(request, "host:1", "/login.jsp"));
		assertThrows(IllegalArgumentException.class, () -> XLCasFilter.getLoginURIService(request, null, "login.jsp"));
		assertThrows(IllegalArgumentException.class, () -> XLCasFilter.getLoginURIService(request, "host:1", null));
	}
}
