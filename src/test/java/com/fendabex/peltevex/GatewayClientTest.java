/*
 * Exercises the gateway client directly, with no screen involved. Each test starts the GatewayStub
 * from its data file, sometimes patched by text replacements. It then builds a client with
 * GatewayClientFactory.gwClientFromPrefs, reading the host, port and API key that the shared
 * preferences hold at that moment, and checks the parsed results. A client must therefore be built
 * after startGateway, and rebuilt after any preference change, as the API key test does. The tests
 * cover a mobile job from anonymous submission to a user's held jobs, API key refusal and error
 * codes, certificate trust, and two XML parsing edge cases.
 */
package com.fendabex.peltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fendabex.peltevex.factory.GatewayClientFactory;
import com.fendabex.peltevex.util.Statics;
import com.peltevex.mobilegateway.connectivity.IGatewayClient;
import com.peltevex.mobilegateway.connectivity.http.GatewayClient;
import com.peltevex.mobilegateway.connectivity.result.PendingJob;
import com.peltevex.mobilegateway.connectivity.result.Printer;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;
import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultPendingJobs;
import com.peltevex.mobilegateway.connectivity.result.XmlResultUserInfo;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The gateway client calls that no screen makes, through GatewayClientFactory, against the stand-in. */
public class GatewayClientTest extends AppTest {

	@Test
	public void pendingJobsAutoCreatedUserAndPrinterLists() throws Exception {
		// Switching the login creation method in the data file from manual to auto is what lets
		// createUser succeed further down; each replacement pair is applied to the file as plain
		// text.
		startGateway("<logincreatemethod>manual<", "<logincreatemethod>auto<");
		IGatewayClient gw = GatewayClientFactory.gwClientFromPrefs(prefs());

		// Sent with empty user and trailing string arguments, the document is expected to wait as
		// a pending job tied to the sender's address rather than in any user's list.
		byte[] doc = "hello".getBytes("UTF-8");
		long sent = System.currentTimeMillis();
		assertTrue(gw.printDocument("note.txt", "text/plain", doc.length, new ByteArrayInputStream(doc), "", "").isSuccess());
		List<PendingJob> pending = gw.pendingJobs().getPendingJobs();
		assertEquals(1, pending.size());
		assertEquals("127.0.0.1", pending.get(0).getSourceIp());
		// A window of ten seconds around the send checks that the parsed date reflects the
		// submission time, not a fixed value.
		assertTrue(Math.abs(pending.get(0).getDate().getTime() - sent) < 10000);

		// Authenticating claims the pending job from this address for alice: afterwards the
		// pending list is empty and the job appears among alice's held jobs under its original
		// name.
		assertTrue(gw.authenticateMobileJob("alice").isSuccess());
		assertTrue(gw.pendingJobs().getPendingJobs().isEmpty());
		List<PrintJob> held = gw.printJobsForUser("alice").getJobs();
		assertEquals(1, held.size());
		assertEquals("note.txt", held.get(0).getName());

		// createUser returns generated credentials; validating them straight away shows the
		// returned username and password are ones the gateway accepts.
		XmlResultUserInfo created = gw.createUser();
		assertFalse(created.isError());
		assertTrue(gw.validateUser(created.getUsername(), created.getPassword()).isSuccess());

		// The full list has five printers and the mobile list three of them, in the same order.
		assertEquals(List.of("101", "102", "103", "201", "202"), ids(gw.getAllPrinters().getPrinters()));
		assertEquals(List.of("101", "102", "201"), ids(gw.getPrintersForMobile().getPrinters()));
	}

	@Test
	public void storedApiKeyIsSentAndErrorsAreReported() throws Exception {
		// Replacing the empty apikey attribute makes the stub require key k1.
		startGateway("apikey=\"\"", "apikey=\"k1\"");
		prefs().edit().putString(Statics.PREFS_APIKEY, "wrong").commit();
		// With the wrong stored key the call does not throw; it returns an error result with code
		// 40.
		XmlResult refused = GatewayClientFactory.gwClientFromPrefs(prefs()).getAllPrinters();
		assertTrue(refused.isError());
		assertEquals(40, refused.getErrorCode());

		prefs().edit().putString(Statics.PREFS_APIKEY, "k1").commit();
		IGatewayClient gw = GatewayClientFactory.gwClientFromPrefs(prefs());
		assertEquals(5, gw.getAllPrinters().getPrinters().size());
		// No document was sent from this address, so there is nothing to claim, and the result
		// carries code 50 and a message naming the address.
		XmlResult none = gw.authenticateMobileJob("alice");
		assertFalse(none.isSuccess());
		assertEquals(50, none.getErrorCode());
		assertEquals("no pending job from 127.0.0.1", none.getErrorMessage());
	}

	@Test
	public void onlyTheAppsClientTrustsTheGatewaysOwnCertificate() throws Exception {
		startGateway();
		assertEquals(5, GatewayClientFactory.gwClientFromPrefs(prefs()).getAllPrinters().getPrinters().size());
		// Two plain GatewayClient instances, one built from a URL and one from host, port and a
		// flag; the anonymous subclasses only supply a client version.
		IGatewayClient[] defaults = {
				new GatewayClient(new URL("https://127.0.0.1:" + port + "/gateway/"), "") {
					@Override public String getClientVersion() { return "1"; } },
				new GatewayClient("127.0.0.1", port, true, "") {
					@Override public String getClientVersion() { return "1"; } } };
		// Each plain client must fail with an SSLException on its first call, while the
		// factory-built client above reached the same server.
		for (IGatewayClient client : defaults) {
			try {
				client.getAllPrinters();
				fail("self-signed certificate accepted");
			} catch (javax.net.ssl.SSLException expected) {
			}
		}
	}

	@Test
	public void jobWithoutTimestampIsAParseErrorAndUserInfoMayComeEscaped() throws Exception {
		// A job element that lacks its date must raise XmlResultParseException somewhere between
		// reading the string and listing the jobs.
		try {
			XmlResultPendingJobs.resultFromXmlString("<result><job><sourceIp>10.0.0.1</sourceIp></job></result>").getPendingJobs();
			fail("job without timestamp");
		} catch (XmlResultParseException expected) {
		}
		// User info whose inner elements arrive entity-escaped must still yield the username bob.
		assertEquals("bob", XmlResultUserInfo.resultFromXmlString("<result>&lt;username&gt;bob&lt;/username&gt;</result>").getUsername());
	}

	/**
	 * Reduces printers to their ids so that list order can be compared with List.of.
	 */
	private static List<String> ids(List<Printer> printers) {
		List<String> ids = new ArrayList<>();
		for (Printer p : printers)
			ids.add(p.getId());
		return ids;
	}
}
