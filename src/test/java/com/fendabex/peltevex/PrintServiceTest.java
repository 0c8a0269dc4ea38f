/*
 * Checks MyPrintService, the app's Android print service, by driving it through PrintFramework and
 * reading what it reports there. discover binds a new service, runs a printer discovery session
 * and waits for printers; queue then builds a job for one of those printers by name, hands it with
 * the PDF bytes to the framework, and waits until the service has set two job states. Tests
 * compare the discovered printers' capabilities, the state sequence, the error text and the job
 * recorded by the stub gateway. The last test calls DocumentPrinter directly to check release-code
 * reporting.
 */
package com.fendabex.peltevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import com.fendabex.peltevex.factory.GatewayClientFactory;
import com.fendabex.peltevex.nativeprint.MyPrintService;
import com.fendabex.peltevex.util.DocumentPrinter;
import com.fendabex.peltevex.util.Statics;
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import gateway.GatewayStub;

public class PrintServiceTest extends AppTest {

	/**
	 * Sent as the job data and compared byte for byte with what the gateway receives.
	 */
	private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n".getBytes();

	/**
	 * Set by discover; queue reads its printers and queues through it, so discover must run first
	 * in a test.
	 */
	private PrintFramework framework;

	/** The framework binds the service and lets its discovery session find the printers. */
	private PrintFramework discover() throws Exception {
		framework = new PrintFramework(Robolectric.buildService(MyPrintService.class).create().get());
		// A discovery session must exist before discovery starts; the empty list means no printers
		// are asked for first.
		framework.service.createPrinterDiscoverySession();
		framework.service.startPrinterDiscovery(new ArrayList<>());
		// Printers are added asynchronously, so this polls until the first batch arrives.
		waitFor(() -> !framework.printers.isEmpty());
		return framework;
	}

	private PrintJobInfo queue(String printerName, int copies, int colorMode) throws Exception {
		PrintJobInfo info = new PrintJobInfo();
		info.setId(new PrintJobId());
		info.setLabel("report");
		info.setState(PrintJobInfo.STATE_QUEUED);
		// Looks up the printer by its discovered name; findFirst().get() throws if no printer has
		// that name.
		info.setPrinterId(framework.printers.stream().filter(p -> p.getName().equals(printerName)).findFirst().get().getId());
		info.setCopies(copies);
		info.setAttributes(new PrintAttributes.Builder().setColorMode(colorMode).setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
		// The document is named "report.pdf" but the job label "report"; the gateway job name
		// asserted below is "report", the label.
		info.setDocumentInfo(new PrintDocumentInfo.Builder("report.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
		framework.queue(info, PDF);
		// The service handles a queued job a second later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Two states: started, then completed or failed.
		waitFor(() -> framework.states.size() > 1);
		return info;
	}

	@Test
	public void discoveryListsMobilePrintersWithCapabilities() throws Exception {
		startGateway();
		login("alice");
		discover();

		// The names and order of the gateway's three printers.
		assertEquals("[Office 1F Color, Office 1F Mono, Library Lobby]",
				framework.printers.stream().map(PrinterInfo::getName).collect(Collectors.toList()).toString());
		PrinterInfo printer = framework.printers.get(0);
		assertEquals("101", printer.getId().getLocalId());
		assertEquals(PrinterInfo.STATUS_IDLE, printer.getStatus());
		PrinterCapabilitiesInfo caps = printer.getCapabilities();
		assertEquals(PrintAttributes.MediaSize.ISO_A4, caps.getDefaults().getMediaSize());
		assertEquals(1, caps.getMediaSizes().size());
		assertEquals(360, caps.getDefaults().getResolution().getHorizontalDpi());
		// Both colour modes are offered as one bit mask, with colour as the default.
		assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
		assertEquals(PrintAttributes.COLOR_MODE_COLOR, caps.getDefaults().getColorMode());
	}

	@Test
	public void queuedJobReachesChosenPrinterAndCompletes() throws Exception {
		startGateway();
		login("alice");
		discover();
		// The mono printer maps to id 102; monochrome becomes greyscale on the job.
		queue("Office 1F Mono", 3, PrintAttributes.COLOR_MODE_MONOCHROME);

		assertEquals("[" + PrintJobInfo.STATE_STARTED + ", " + PrintJobInfo.STATE_COMPLETED + "]", framework.states.toString());
		GatewayStub.Job job = gateway.jobs().get(0);
		assertEquals("alice", job.user);
		assertEquals("102", job.printerId);
		assertEquals("report", job.name);
		assertEquals(Integer.valueOf(3), job.copies);
		assertTrue(job.greyscale);
		assertArrayEquals(PDF, job.data);
	}

	@Test
	public void errorFromGatewayFailsJob() throws Exception {
		startGateway();
		login("alice");
		discover();
		// The stored user is gone by the time the job is sent.
		login("mallory");
		queue("Library Lobby", 1, PrintAttributes.COLOR_MODE_COLOR);

		assertEquals("[" + PrintJobInfo.STATE_STARTED + ", " + PrintJobInfo.STATE_FAILED + "]", framework.states.toString());
		// The error text doubles as the assertion message so a mismatch shows it.
		assertTrue(framework.error, framework.error.contains("unknown user: mallory"));
		assertTrue(gateway.jobs().isEmpty());
	}

	@Test
	public void releaseCodeModeReportsSuccessOnceWithTheCode() throws Exception {
		startGateway("privacy-authentication", "privacy-releasecode");
		login("alice");
		// Copies the gateway's server config, which includes release-code mode, into Settings
		// before printing.
		Settings.get().setServerConfig(GatewayClientFactory.gwClientFromPrefs(prefs()).getServerConfig());
		List<String> reported = new ArrayList<>();
		// Collects every callback, errors marked by prefix, so the check below proves one success
		// and no error.
		new DocumentPrinter() {
			@Override
			public void onSuccess(String relCode) { reported.add(relCode); }
			@Override
			public void onError(String errMsg) { reported.add("error: " + errMsg); }
			@Override
			public SharedPreferences getPrefs() { return prefs(); }
		}.print("report", "application/pdf", PDF.length, new ByteArrayInputStream(PDF), "101", new PrintOutputOptions());
		waitFor(() -> !reported.isEmpty());

		String code = gateway.jobs().get(0).releaseCode;
		assertEquals(List.of(code), reported);
		// The reported code is also stored in the release code queue kept in the preferences.
		assertEquals(List.of(code), Statics.getReleaseCodeQueue(prefs()).releaseCodes());
	}
}
