package com.cyvolio.cas;

import static com.cyvolio.cas.XLCasFilterTest.*;

import org.junit.Test;

/** Needs a JVM of its own (Surefire reuseForks=false): no CAS URL is set before it. */
public class XLCasFilterUnconfiguredTest {
	@Test
	public void reportsMissingCasUrlsAndAReplyThatIsNotXml() throws Exception {
		String cas = casUrl();
		assertError(EDU + "logoutUrl", filter(EDU + "serverName", SERVER), null);
		assertError(EDU + "loginUrl", filter(EDU + "logoutUrl", cas + "/logout", EDU + "serverName", SERVER), null);
		// a validate URL that answers plain text: the error carries the raw reply
		assertError("You are logged out.", filter(EDU + "validateUrl", cas + "/logout", EDU + "serverName", SERVER), "ST-1");
	}
}
