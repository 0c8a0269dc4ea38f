/*
 * Robolectric tests for the settings tab of MainActivity. Each test opens tab 2 through
 * openSettings, types a gateway address into the host field and clicks the settings buttons. It
 * then checks alerts, toasts, stored preferences and which fragment the account section shows.
 * Gateway replies come from a GatewayStub server on the loopback port held in the inherited port
 * field, and startGatewayNotSet clears the stored host and port so the app opens unconfigured.
 * Discovery tests call the NSD listeners the app registered through Robolectric's
 * ShadowNsdManager, and the quick-id test points CloudApiClientFactory.quickIdServiceUrl at a JDK
 * HttpServer, restoring the old URL afterwards.
 */
package com.fendabex.peltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.EditText;

import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.cloudapi.result.XmlCloudApiResult;
import com.fendabex.peltevex.factory.CloudApiClientFactory;
import com.fendabex.peltevex.factory.ResourceManagerFactory;
import com.fendabex.peltevex.factory.WelneTraFactory;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;
import com.fendabex.peltevex.fragment.main.ReleaseCodeFragment;
import com.fendabex.peltevex.util.ResourceManager;
import com.fendabex.peltevex.util.Statics;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import gateway.GatewayStub;

public class SettingsFragmentTest extends AppTest {

	/**
	 * Old and new printmode text used as a replace pair: reloadBringsChangedServerConfigIntoApp
	 * applies it with String.replace, and saveStoresGatewayAndSectionsFollowItsConfig passes both
	 * strings as replacements when starting the gateway. Keeping the closing tag makes the match
	 * hit only the printmode element's value.
	 */
	private static final String[] RELEASE_CODE_MODE = { "privacy-authentication</printmode>", "privacy-releasecode</printmode>" };

	/**
	 * Set by openSettings or startMain, so one of them must run before view or type is used.
	 */
	private MainActivity main;

	private void openSettings() {
		main = startMain();
		// Index 2 is the tab these tests treat as settings; every view lookup below depends on it
		// having been opened.
		openTab(main, 2);
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	/**
	 * Replaces the whole host field text with host:port; saveWithoutValidPortStoresDefaultPort
	 * also feeds it a bare host and a non-numeric port.
	 */
	private void type(String text) {
		((EditText) view(R.id.gatewayHostTextField)).setText(text);
	}

	/** The stand-in runs, but the app has no gateway set. */
	private void startGatewayNotSet(String... replacements) throws Exception {
		startGateway(replacements);
		// Removing both keys after startGateway makes the app open with an empty host field, as
		// the first test asserts; commit writes synchronously, so the activity started next sees
		// the change.
		prefs().edit().remove(Statics.PREFS_GATEWAY_HOST).remove(Statics.PREFS_GATEWAY_PORT).commit();
	}

	private static int closedPort() throws Exception {
		// Binds an ephemeral loopback port and closes the socket on leaving the try, so the
		// returned port most likely has no listener and a connection to it is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@Test
	public void testConnectionOffersSaveOnlyWhenGatewayAnswers() throws Exception {
		startGatewayNotSet();
		openSettings();
		assertEquals("", text(main, R.id.gatewayHostTextField));

		// A port with nothing listening must end in the parse-error alert and keep Save hidden.
		type("127.0.0.1:" + closedPort());
		click(view(R.id.testConnectionButton));
		assertEquals(main.getString(R.string.alert_gw_test_parse_error), latestAlertMessage());
		assertFalse(view(R.id.saveButton).isShown());

		// The same host with the running gateway's port gives the ok toast and shows Save, so Save
		// is offered only after a passing test.
		type("127.0.0.1:" + port);
		click(view(R.id.testConnectionButton));
		assertEquals(main.getString(R.string.info_gw_test_ok), latestToast());
		assertTrue(view(R.id.saveButton).isShown());
	}

	@Test
	public void saveStoresGatewayAndSectionsFollowItsConfig() throws Exception {
		startGatewayNotSet(RELEASE_CODE_MODE);
		openSettings();
		// With no gateway stored, the account section is the login fragment and the middle toolbar
		// button offers printer scanning.
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
		assertEquals(main.getString(R.string.button_label_scan_printer), text(main, R.id.tlbMiddleButton));

		type("127.0.0.1:" + port);
		click(view(R.id.testConnectionButton));
		click(view(R.id.saveButton));
		assertEquals(main.getString(R.string.info_gw_save_ok), latestToast());
		assertEquals("127.0.0.1", Statics.getPrefsGatewayHost(prefs()));
		assertEquals(port, Statics.getPrefsGatewayPort(prefs()));
		assertEquals(null, latestAlertMessage());
		// print mode privacy-releasecode, mobileenableqr false
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof ReleaseCodeFragment);
		// Once the release-code config is saved, the account section switches fragments and the
		// toolbar button shows a job count instead of the scan label.
		assertEquals("Showing 0 jobs", text(main, R.id.tlbMiddleButton));
		// the next config needs another test before saving
		assertFalse(view(R.id.saveButton).isShown());
	}

	@Test
	public void saveWithoutValidPortStoresDefaultPort() throws Exception {
		startGatewayNotSet();
		openSettings();
		type("127.0.0.1:" + port);
		click(view(R.id.testConnectionButton));

		// Both a bare host and a port that is not a number must store 9444; the stored port is
		// reset to the gateway port each round, so 9444 can only come from the save itself and not
		// from the previous round.
		for (String typed : new String[] { "127.0.0.1", "127.0.0.1:abc" }) {
			prefs().edit().putInt(Statics.PREFS_GATEWAY_PORT, port).commit();
			type(typed);
			click(view(R.id.saveButton));
			assertEquals("127.0.0.1", Statics.getPrefsGatewayHost(prefs()));
			// The typed text is the assertion message, so a failure names which input stored the
			// wrong port.
			assertEquals(typed, 9444, Statics.getPrefsGatewayPort(prefs()));
		}
	}

	@Test
	public void reloadBringsChangedServerConfigIntoApp() throws Exception {
		startGateway();
		openSettings();
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);

		// the gateway's config changes: same address, new data
		gateway.stop();
		// Reads stubs/gateway-data.xml and writes a temp copy with printmode switched to release
		// code; the earlier stop frees the port so the new GatewayStub can bind it again.
		String data = new String(Files.readAllBytes(Paths.get("stubs/gateway-data.xml")), "UTF-8");
		Path file = Files.createTempFile("gateway-data", ".xml");
		Files.write(file, data.replace(RELEASE_CODE_MODE[0], RELEASE_CODE_MODE[1]).getBytes("UTF-8"));
		gateway = new GatewayStub(file);
		// Same port as before, so the address the app already stored reaches the new server with
		// its changed config.
		gateway.start(port);

		// Reload must fetch the new config and switch the account section to the release-code
		// fragment without raising an alert.
		click(view(R.id.reloadServerConfigButton));
		assertEquals(null, latestAlertMessage());
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof ReleaseCodeFragment);
	}

	private ShadowNsdManager nsd() {
		// Robolectric's shadow of the NSD service, through which the test sees the listeners the
		// app registered and calls them as the network would.
		return Shadow.extract(context().getSystemService(Context.NSD_SERVICE));
	}

	/** NsdDiscoverer registers on its own thread: until then the shadow has no list (null). */
	private boolean discoveryStarted() {
		// Only listeners registered for _http._tcp. count, so discovery of any other type leaves
		// this false and waitFor keeps waiting.
		List<NsdManager.DiscoveryListener> listeners = nsd().getDiscoveryListeners("_http._tcp.");
		return listeners != null && !listeners.isEmpty();
	}

	private NsdServiceInfo service(String name) {
		// An unresolved service of the discovered type carrying only a name, as onServiceFound
		// delivers it.
		NsdServiceInfo info = new NsdServiceInfo();
		info.setServiceName(name);
		info.setServiceType("_http._tcp.");
		return info;
	}

	@Test
	public void discoverFindsGatewayOverNsdAndStoresIt() throws Exception {
		openSettings();
		view(R.id.discoverButton).performClick();
		// The network: the gateway announces itself and resolves to this machine.
		waitFor(this::discoveryStarted);
		// The name comes from WelneTraFactory's Bonjour name, so this service matches the gateway
		// and the app must ask to resolve it.
		NsdServiceInfo found = service(WelneTraFactory.get().getBonjourServiceName());
		nsd().getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(found);
		// get(0) fails here unless the app registered a resolve listener for exactly this found
		// service.
		NsdManager.ResolveListener resolver = nsd().getResolveListeners(found).get(0);
		NsdServiceInfo resolved = service(found.getServiceName());
		// getByAddress attaches the name "gateway" without any lookup; the address used is
		// 127.0.0.1.
		resolved.setHost(InetAddress.getByAddress("gateway", new byte[] { 127, 0, 0, 1 }));
		resolved.setPort(9555);
		// Resolution is delivered on a separate thread, away from the test thread; idle then runs
		// what the app posted to the main looper before the asserts read the field.
		new Thread(() -> resolver.onServiceResolved(resolved)).start();
		idle();

		// The resolved host and port fill the field as host:port and are stored straight away,
		// without pressing Save.
		assertEquals("127.0.0.1:9555", text(main, R.id.gatewayHostTextField));
		assertEquals(main.getString(R.string.info_gw_discover_ok), latestToast());
		assertEquals("127.0.0.1", Statics.getPrefsGatewayHost(prefs()));
		assertEquals(9555, Statics.getPrefsGatewayPort(prefs()));
		// Discovery ends once the gateway is resolved.
		assertNull(nsd().getDiscoveryListeners("_http._tcp."));
	}

	@Test
	public void discoverFallsBackToDnsAndAlertsOnceWhenNothingFound() throws Exception {
		// The JDK resolves from src/test/hosts only (pom.xml), and dnsjava asks a loopback port
		// where nothing answers: no lookup leaves this machine.
		assertNotNull(System.getProperty("jdk.net.hosts.file"));
		int dnsPort;
		// Binds a free UDP loopback port and releases it, so dnsjava's queries to it get no reply.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			dnsPort = s.getLocalPort();
		}
		// dnsjava's ResolverConfig reads the dns.server property; refresh and
		// Lookup.refreshDefault make the already loaded defaults pick up this server.
		System.setProperty("dns.server", "127.0.0.1:" + dnsPort);
		try {
			ResolverConfig.refresh();
			Lookup.refreshDefault();
			openSettings();
			view(R.id.discoverButton).performClick();
			// Another service of the same type is not the gateway: not resolved.
			waitFor(this::discoveryStarted);
			NsdServiceInfo other = service("Office Printer");
			nsd().getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(other);
			// Office Printer has the right type but not the gateway's name, so the app must not
			// ask to resolve it, and the shadow holds no resolve listener for it.
			assertEquals(null, nsd().getResolveListeners(other));

			// NSD stops after 5 s, DNS SRV finds nothing; then past DnsDiscoverer's own 6 s time-out.
			idle();
			// Real time must pass, because the 6 s time-out is not driven by the looper; 6.5 s
			// clears it by half a second, and the idle calls around the sleep run what the
			// discovery work posted to the main looper.
			Thread.sleep(6500);
			idle();
			// Counts every shown alert carrying the not-found message, so an alert from both NSD
			// and DNS would give 2; exactly one must appear, and no gateway details may be stored.
			long alerts = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
					&& main.getString(R.string.info_gw_discover_nok).equals(shadowOf((AlertDialog) d).getMessage().toString())).count();
			assertEquals(1, alerts);
			assertFalse(Statics.hasGatewayDetails(prefs()));
		} finally {
			System.clearProperty("dns.server");
		}
	}

	@Test
	public void quickIdButtonStaysHiddenAndItsLookupIsJoined() throws Exception {
		startGateway("<mobileshowquickid>false", "<mobileshowquickid>true");
		openSettings();
		// The replacement pair turns mobileshowquickid on in the served config, and the button
		// must still be hidden.
		assertTrue(Settings.get().getServerConfig().isMobileShowQuickId());
		assertFalse(view(R.id.quickIdButton).isShown());

		// the default data stored at first start reads back
		ResourceManager rm = ResourceManagerFactory.get();
		assertEquals("", rm.getGatewayHost());
		assertEquals(9444, rm.getGatewayPort());
		assertEquals(main.getString(R.string.default_app_name), rm.getAppName());
		assertEquals("logo.png", rm.getLogoImageName());

		// The hidden button's own code, run through its listener, against a quick-id service on
		// this machine.
		HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		String base = "http://127.0.0.1:" + service.getAddress().getPort();
		byte[] logo = Files.readAllBytes(Paths.get("src/main/assets/logo.png"));
		String reply = "<quickid><returnvalue>true</returnvalue><data><logo>" + base + "/img/acme.png</logo><host>127.0.0.1</host>"
				+ "<appname>Acme Print</appname><port>" + port + "</port></data></quickid>";
		service.createContext("/", exchange -> {
			// Only the exact lookup URI, with the typed code "AB 12" form-encoded as AB+12, gets
			// the XML reply; every other request, such as the logo URL the reply names, gets the
			// logo.png bytes.
			boolean lookup = exchange.getRequestURI().toString().equals("/quickid?quickid=AB+12");
			byte[] body = lookup ? reply.getBytes("UTF-8") : logo;
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		service.start();
		// The factory URL is static, so it is saved here and restored in finally for the tests
		// that follow.
		String serviceUrl = CloudApiClientFactory.quickIdServiceUrl;
		CloudApiClientFactory.quickIdServiceUrl = base + "/quickid";
		try {
			// Removing the stored host makes the quick-id reply the only source of the host
			// asserted below.
			prefs().edit().remove(Statics.PREFS_GATEWAY_HOST).commit();
			view(R.id.quickIdButton).performClick();
			// The button opens an input dialog whose view is the EditText for the code; its
			// positive button starts the lookup.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText("AB 12");
			dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
			// Idling inside the try lets the lookup and logo download finish before the service is
			// stopped.
			idle();
		} finally {
			service.stop(0);
			CloudApiClientFactory.quickIdServiceUrl = serviceUrl;
		}
		// Host and port from the reply fill the field, the host is stored, and the reply's app
		// name and downloaded logo replace the defaults read above.
		assertEquals("127.0.0.1:" + port, text(main, R.id.gatewayHostTextField));
		assertEquals("127.0.0.1", Statics.getPrefsGatewayHost(prefs()));
		assertEquals("Acme Print", rm.getAppName());
		assertNotNull(rm.getLogoImage());
	}

	@Test
	public void failedQuickIdLookupCarriesServiceError() throws Exception {
		// Parses a failure reply without any network: returnvalue false gives isSuccess false, and
		// the error element's text becomes the message.
		XmlCloudApiResult result = XmlCloudApiResult.resultFromXmlString("<quickid><returnvalue>false</returnvalue><error>Unknown id</error></quickid>");
		assertFalse(result.isSuccess());
		assertEquals("Unknown id", result.getErrorMessage());
	}

	@Test
	public void myJobsWithoutGatewayShowsSettingsMissingMessage() {
		// No gateway is started and the settings tab is not opened; tapping the recent jobs button
		// must raise the no-gateway, no-quick-id alert.
		main = startMain();
		click(view(R.id.recentButton));
		assertEquals(main.getString(R.string.info_txt_NoGW_NoQuickId), latestAlertMessage());
	}
}
