package com.cyvolio.cas;

import edu.yale.its.tp.cas.client.ProxyTicketValidator;
import edu.yale.its.tp.cas.client.Util;
import edu.yale.its.tp.cas.client.filter.CASFilterRequestWrapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XLCasFilter implements Filter 
{
	/** user session */
	public static final String CAS_FILTER_USER			= "edu.yale.its.tp.cas.client.filter.user";
	
	/** cas filter 配置文件路径定义前缀 */
	public final static String initparam_xl = "com.cyvolio.cas";

	/** 客户端前置登录页面配置参数(简写) */
	public final static String initparam_xlFormerLoginURI_S = "FormerLoginURI";
	/** 定义cas服务器路径(简写) */
	public final static String initparam_xlCasURL_S = "CasURL";
	/** 定义服务器名称(简写) */
	public final static String initparam_xlServerName_S = "ServerName";
	/** 定义cas服务器管理控制台路径(简写) */
	public final static String initparam_xlCasAdminURL_S = "CasAdminURL";
	
	
	/** 客户端前置登录页面配置参数 */
	public final static String initparam_xlFormerLoginURI = initparam_xl + "." + initparam_xlFormerLoginURI_S;
	/** 定义cas服务器路径 */
	public final static String initparam_xlCasURL = initparam_xl + "." + initparam_xlCasURL_S;
	/** 定义服务器名称 */
	public final static String initparam_xlServerName = initparam_xl + "." + initparam_xlServerName_S;
	
	/**
	 * <b>Filter Parameter:</b> <code>edu.yale.its.tp.cas.client.filter.serverLoginURI</code>
	 * <p>
	 * Optional login page of this application, passed to the CAS server
	 * as the <code>serverlogin</code> parameter.
	 */
	public static final String initparam_casServerLoginURI = "edu.yale.its.tp.cas.client.filter.serverLoginURI";	
	/**
	 * <b>Filter Parameter:</b> <code>edu.yale.its.tp.cas.client.filter.loginUrl</code>
	 * <p>
	 * The uri sent to clients for requesting a login.
	 */
	public static final String initparam_casLogin = "edu.yale.its.tp.cas.client.filter.loginUrl";	
	/**
	 * <b>Filter Parameter:</b> <code>edu.yale.its.tp.cas.client.filter.logoutUrl</code>
	 * <p>
	 * The uri sent to clients to discard the ticket-granting cookie.
	 */
	public static final String initparam_casLogout = "edu.yale.its.tp.cas.client.filter.logoutUrl";	
	/**
	 * <b>Filter Parameter:</b> <code>edu.yale.its.tp.cas.client.filter.validateUrl</code>
	 * <p>
	 * The uri that this filter will use to validate tickets.
	 */
	public static final String initparam_casValidate = "edu.yale.its.tp.cas.client.filter.validateUrl";	
	/**
	 * <b>Filter Parameter:</b> <code>edu.yale.its.tp.cas.client.filter.serverName</code>
	 * <p>
	 * The DNS-style name of this server, and optional port, for 
	 * building URIs.
	 */
	public static final String initparam_casServerName = "edu.yale.its.tp.cas.client.filter.serverName";	
	/**
	 * <b>Filter Parameter:</b> <code>edu.yale.its.tp.cas.client.filter.renew</code>
	 * <p>
	 * Boolean. If true, user must renew login.
	 */
	public static final String initparam_casRenew = "edu.yale.its.tp.cas.client.filter.renew";	
	/**
	 * <b>Filter Parameter:</b> <code>edu.yale.its.tp.cas.client.filter.authorizedProxy</code>
	 * <p>
	 * A space-delimited list of those trusted proxies which we will allow.
	 * If not specified, and a proxied ticket is recieved, then
	 * authentication fails.
	 */
	public static final String initparam_casAuthorizedProxy = "edu.yale.its.tp.cas.client.filter.authorizedProxy";	
	/**
	 * <b>Filter Parameter:</b> <code>edu.yale.its.tp.cas.client.filter.serviceUrl</code>
	 * <p>
	 * <i>Optional</i> specific <code>service</code> parameter to use.
	 * Overrides anything returned by Util.getService(request, serverName).
	 */
	public static final String initparam_casServiceUrl = "edu.yale.its.tp.cas.client.filter.serviceUrl";	
	/**
	 * <b>Filter Parameter:</b> <code>edu.yale.its.tp.cas.client.filter.wrapRequest</code>
	 * <p>
	 * Whether the Filter should wrap requests.
	 */
	public static final String initparam_wrapRequest = "edu.yale.its.tp.cas.client.filter.wrapRequest";
	
	
	private String casServerLoginURI;
	private String casAuthorizedProxy;
	private String casServiceUrl;
	private String casRenew;
	private String casServerName;
	private boolean wrapRequest;

	/**
	 * These four are static, so every instance of this filter in the application shares them. The
	 * first init() that sets one wins, and later instances keep that value whatever they are
	 * configured with.
	 */
	private static String casLogin;
	private static String casLogout;
	private static String casValidate;
	private static String casAdminUrl;
	
	/** cas管理控制台路径 */
	public static String getCasAdminUrl() {
		return casAdminUrl;
	}
	/** cas登录页面 */
	public static String getCasLogin() {
		return casLogin;
	}
	/** cas注销页面 */
	public static String getCasLogout() {
		return casLogout;
	}
	
	/** cas验证服务器路径 */
	public static String getCasValidate() {
		return casValidate;
	}

	
	
	
	public void init(FilterConfig config) throws ServletException {
	    String xlFormerLoginURI = config.getInitParameter(initparam_xlFormerLoginURI_S) ;
	    String xlCasURL= config.getInitParameter(initparam_xlCasURL_S);
	    String xlServerName = config.getInitParameter(initparam_xlServerName_S);
	    // The short parameter names are looked up first. The "com.cyvolio.cas."-prefixed names are
	    // used only when a short name is absent.
	    xlFormerLoginURI = (xlFormerLoginURI != null) ? xlFormerLoginURI: config.getInitParameter(initparam_xlFormerLoginURI);
	    xlCasURL =  (xlCasURL != null) ? xlCasURL: config.getInitParameter(initparam_xlCasURL);
	    xlServerName =  (xlServerName != null) ? xlServerName: config.getInitParameter(initparam_xlServerName);
	    // The xl settings are used only when all three are present. If any one is missing, init()
	    // falls back entirely to the edu.yale.its.tp.cas.client.filter.* parameters.
	    if(xlFormerLoginURI != null && xlCasURL != null && xlServerName != null){
	    	this.casServerName = xlServerName;
	    	this.casServerLoginURI = xlFormerLoginURI;
	    	// The trailing slash lets the endpoint names be appended directly. For example, a
	    	// CasURL ending in "/cas" gives ".../cas/login", ".../cas/logout" and
	    	// ".../cas/serviceValidate".
	    	if(!xlCasURL.endsWith("/")){
	    		xlCasURL = xlCasURL+"/";
	    	}
	    	
	    	// The admin console URL is read only in this branch. Under the fallback configuration
	    	// it stays null unless another instance has set it.
	    	if(casAdminUrl == null){
	    		casAdminUrl = config.getInitParameter(initparam_xlCasAdminURL_S);
	    	}
	    	if(casLogin ==null){
	    		casLogin = xlCasURL+"login";
	    	}
	    	if(casLogout ==null){
	    		casLogout = xlCasURL+"logout";
	    	}
	    	if(casValidate ==null){
	    		casValidate = xlCasURL+"serviceValidate";
	    	}
	    }else{
			this.casServerLoginURI =  config.getInitParameter(initparam_casServerLoginURI);
	    	if(casLogin ==null){
	    		casLogin =  config.getInitParameter(initparam_casLogin);
	    	}
	    	if(casLogout ==null){
	    		casLogout = config.getInitParameter(initparam_casLogout);
	    	}
	    	if(casValidate ==null){
	    		casValidate = config.getInitParameter(initparam_casValidate);
	    	}
	    	this.casServerName = config.getInitParameter(initparam_casServerName);
	    }

		casRenew = config.getInitParameter(initparam_casRenew);
		casAuthorizedProxy = config.getInitParameter(initparam_casAuthorizedProxy);
		casServiceUrl = config.getInitParameter(initparam_casServiceUrl);
		// Boolean.valueOf yields true only for "true" in any case. A missing or other value
		// disables wrapping.
		wrapRequest = Boolean.valueOf(config.getInitParameter(initparam_wrapRequest));
	}

	public void destroy() {
		//nothing to clean up
	}

	public void doFilter(
			ServletRequest pRequest, 
			ServletResponse pResponse, 
			FilterChain chain) throws ServletException, IOException 
	{
		if ( pRequest instanceof HttpServletRequest && pResponse instanceof HttpServletResponse )
		{
			
			ServletRequest req = pRequest;
			if ( wrapRequest ) req = new CASFilterRequestWrapper( (HttpServletRequest) req);
			// getSession() with no argument creates a session when none exists. An unauthenticated
			// visitor therefore gets one before being redirected.
			HttpSession session = ((HttpServletRequest)req).getSession();
			if ( (session != null) && 
					(session.getAttribute( CAS_FILTER_USER ) != null) ) {
				chain.doFilter(req, pResponse);
			} else {
				String ticket =  req.getParameter("ticket");
				// This configuration check runs on every request that has no user in the session,
				// before the ticket is examined.
				if(casLogout ==null){
					throw new ServletException("需要在web.xml中配置以下过滤器参数(init-param): "+initparam_xlCasURL+" 或者 "+initparam_casLogout);
				}
				// An empty ticket parameter is treated the same as a missing one.
				if ( ticket == null || ticket.equals("") ) {
					if(casLogin ==null){
						throw new ServletException("当CASFilter主页未接收到'ticket'参数时,需要一个 "+initparam_casLogin+" 过滤器参数(init-param)");
					}
				    ((HttpServletResponse)pResponse)
				                .sendRedirect(casLogin + 
						"?service="	+ getService((HttpServletRequest)req) +
						((casRenew == null || casRenew.equals("")) ? "" : 
						"&renew=" + casRenew ) +
						((casServerLoginURI == null || casServerLoginURI.equals("")) ? "" : 
						"&serverlogin=" + getLoginURIService((HttpServletRequest)req, casServerName, casServerLoginURI ) ) 
					);
				} else {
					String user = getAuthenticatedUser((HttpServletRequest)req);
					if ( user == null )
						throw new ServletException("Unexpected CAS authentication error" );
					// The user is stored in the session, so later requests skip ticket validation
					// and pass straight through.
					if ( session != null )
						session.setAttribute(CAS_FILTER_USER, user);
					chain.doFilter(req, pResponse);
				}
			}
		} else {
			throw new ServletException( "CASFilter protects only HTTP resources" );
		}
	}

	/**
	 * Validates the ticket of the request against the CAS server and
	 * checks any proxy against the authorized proxies.
	 * 
	 * @return user - the user's identifier
	 */
	private String getAuthenticatedUser(HttpServletRequest request)
			throws ServletException 
	{
		String user;
		ProxyTicketValidator pv = null;
		try{
			pv = new ProxyTicketValidator();
			pv.setCasValidateUrl(casValidate);
			pv.setServiceTicket(request.getParameter("ticket"));
			pv.setService(getService(request));
			// The validator's renew flag is true only when the configured value is "true",
			// ignoring case. The redirect, however, sends any non-empty renew value.
			pv.setRenew(Boolean.valueOf(casRenew).booleanValue());
			pv.validate();
			if ( ! pv.isAuthenticationSuccesful() )
				throw new ServletException("CAS authentication error: " 
						+ pv.getErrorCode() 
						+ ": " + pv.getErrorMessage() );
			// An empty proxy list means the ticket was issued directly to this service. Only the
			// first entry of a non-empty list is checked.
			if ( pv.getProxyList().size() != 0 ) {
				if ( casAuthorizedProxy == null )
					throw new ServletException("this page does not accept proxied tickets");
				else {
					boolean authorized = false;
					String proxy = (String)pv.getProxyList().get(0);
					// The authorized proxies are separated by whitespace and compared for exact
					// equality. Matching is not by prefix or case-insensitive.
					StringTokenizer casProxies = new StringTokenizer(casAuthorizedProxy);
					while ( casProxies.hasMoreTokens() ) {
						if ( proxy.equals( casProxies.nextToken() ) ) {
							authorized = true;
							break;
						}
					}
					if ( ! authorized )
						throw new ServletException("unauthorized top-level proxy: '" 
								+ pv.getProxyList().get(0) 
								+ "'" );
				}
			}
			user = pv.getUser();
		} catch (SAXException ex){
			// The raw CAS response text, when available, is added to the error so the unparsable
			// reply can be seen.
			String xmlResponse = "";
			if (pv != null){
				xmlResponse = pv.getResponse();
			}
			throw new ServletException( ex +" "+xmlResponse);
		}catch ( ParserConfigurationException ex ) {
			throw new ServletException( ex );
		} catch ( IOException ex ) {
			throw new ServletException( ex );

		}
		return user;
	}


	/**
	 * Returns the URL-encoded service of this request: the configured
	 * service URL if there is one, otherwise one built from the request
	 * and the configured server name.
	 *
	 * @param  request HttpServletRequest
	 */
	private String getService( HttpServletRequest request )  throws ServletException {
		if ( casServerName == null && casServiceUrl == null)
			throw new ServletException("需要在web.xml中配置以下参数(init-param): "+initparam_xlCasURL+" 或者 "+initparam_casServiceUrl+" 或者 "+initparam_casServerName);
		
		// A configured serviceUrl takes precedence over the server name.
		if ( casServiceUrl != null) {
			return URLEncoder.encode(casServiceUrl );
		}else{
			return Util.getService(request, casServerName); 
		}


	}
	
	/**
	 * Builds the URL-encoded absolute URL of the given login URI
	 * under the server name and context path of this application.
	 */
	public static String getLoginURIService( HttpServletRequest request, String casServerName, String loginURI) throws ServletException {

		if (loginURI == null ){
			throw new IllegalArgumentException("loginURI of server is required");
		}
		if (casServerName == null ){
			throw new IllegalArgumentException("name of server is required");
		}
		
		StringBuffer buffer = new StringBuffer();
		// The scheme follows the incoming request, not the server name setting.
		if (request.isSecure()) {
			buffer.append("https://");
		} else {
			buffer.append("http://");
		}
		buffer.append(casServerName);
		buffer.append(request.getContextPath());
		// A slash is inserted only when loginURI does not start with one. For example, context
		// "/app" with "login.jsp" or "/login.jsp" both end in "/app/login.jsp".
		if (loginURI.indexOf("/") != 0 ){
			buffer.append("/");
		}
		buffer.append(loginURI);

		return URLEncoder.encode(buffer.toString());
	}
}
