/*
 * Tests the job screens end to end. The send helper submits PDFs to the GatewayStub through the
 * app's own client, then MainActivity is started and its toolbar buttons and list rows are
 * clicked. Sub-activities that it starts for a result, namely the printer manager, job details and
 * the scanner, are built from the recorded intent, and their result is handed back. Assertions
 * read both the visible rows and the stub's own job records, whose status, printer and options
 * show what the app actually sent. A closing group tests plain rules: QR parsing, the history
 * status filter and favorite id storage.
 */
package com.fendabex.peltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupMenu;

import com.fendabex.peltevex.activity.JobDetailsActivity;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.activity.PrinterManagerActivity;
import com.fendabex.peltevex.activity.SubmitJobOutputOptionsActivity;
import com.fendabex.peltevex.factory.GatewayClientFactory;
import com.fendabex.peltevex.fragment.main.MyJobsFragment;
import com.fendabex.peltevex.util.QrCodeScanner;
import com.fendabex.peltevex.util.Statics;
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;
import com.peltevex.mobilegateway.connectivity.result.XmlResultJobs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import gateway.GatewayStub;

/** The jobs of My jobs and the printer manager, driven through MainActivity against the stand-in. */
public class MyJobsTest extends AppTest {

	/** Sends a PDF of the given pages to the stand-in for alice, as the app's client does; returns the reply's result. */
	private String send(String name, int pages) throws Exception {
		// The body is a header plus one page object per page, which is enough for the page count
		// shown later; ISO-8859-1 keeps each character one byte, so the length passed matches the
		// stream.
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		for (int i = 0; i < pages; i++)
			pdf.append("<< /Type /Page >>\n");
		byte[] bytes = pdf.toString().getBytes("ISO-8859-1");
		// The result string is returned because in release-code mode the caller queues it as the
		// job's code.
		return GatewayClientFactory.gwClientFromPrefs(prefs()).printDocument(name, "application/pdf", bytes.length,
				new ByteArrayInputStream(bytes), "alice", "", new PrintOutputOptions()).getResultString();
	}

	/**
	 * Looks a job up by name in the stub's records; returns null if none matches, and the first
	 * match if names repeat.
	 */
	private GatewayStub.Job job(String name) {
		for (GatewayStub.Job j : gateway.jobs())
			if (j.name.equals(name))
				return j;
		return null;
	}

	/**
	 * Taps OK on the newest dialog, which must be an AlertDialog, and waits for any work that
	 * starts.
	 */
	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String middle(MainActivity main) {
		return text(main, R.id.tlbMiddleButton);
	}

	@Test
	public void recentListsHeldJobsOfUserOrAlertsWithoutLogin() throws Exception {
		startGateway();
		send("report.pdf", 3);
		MainActivity main = startMain();
		// With no stored username the Recent button only alerts.
		click(main.findViewById(R.id.recentButton));
		assertEquals("Please log in first.", latestAlertMessage());

		login("alice");
		click(main.findViewById(R.id.recentButton));
		List<String> rows = rows(main, R.id.jobListView);
		assertEquals(1, rows.size());
		// The date part of the value line is left open because it depends on when the job was
		// sent.
		assertTrue(rows.get(0), rows.get(0).startsWith("report.pdf | Pages: 3, date: "));

		// The user leaves while the list is on its way: there is nothing to show it in.
		leaveBeforeReply(() -> main.findViewById(R.id.recentButton).performClick());
	}

	@Test
	public void recentInReleaseCodeModeListsJobsOfQueuedCodes() throws Exception {
		// In release-code mode jobs are listed by queued code instead of by user, so no login is
		// done here.
		startGateway("<printmode>privacy-authentication", "<printmode>privacy-releasecode");
		String code = send("mine.pdf", 1);
		send("other.pdf", 1);
		MainActivity main = startMain();
		click(main.findViewById(R.id.recentButton));
		// With an empty code queue the list is refused with an alert.
		assertEquals("No release codes. Add a release code first.", latestAlertMessage());

		// Queuing only the first job's code must list that job alone, not other.pdf.
		Statics.getReleaseCodeQueue(context()).pushReleaseCode(code);
		click(main.findViewById(R.id.recentButton));
		assertEquals("mine.pdf", rows(main, R.id.jobListView).get(0).split(" \\| ")[0]);
		assertEquals(1, rows(main, R.id.jobListView).size());
	}

	@Test
	public void historyListsPrintedJobsButNotDeletedOnes() throws Exception {
		startGateway();
		login("alice");
		send("printed.pdf", 1);
		send("deleted.pdf", 1);
		send("held.pdf", 1);
		// One job is printed and one deleted through the client before the app starts, leaving
		// three jobs in three different states for the history.
		GatewayClientFactory.gwClientFromPrefs(prefs()).printJobToPrinter(job("printed.pdf").id, "101");
		GatewayClientFactory.gwClientFromPrefs(prefs()).deletePrintJob(job("deleted.pdf").id);
		MainActivity main = startMain();
		click(main.findViewById(R.id.historyButton));
		List<String> rows = rows(main, R.id.jobListView);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("printed.pdf | "));
		assertEquals("Showing 1 jobs", middle(main));
		// History rows keep the details button but hide it, so job details cannot be opened from
		// history.
		assertEquals(View.INVISIBLE, row(main, R.id.jobListView, 0).findViewById(R.id.detailsRowButton).getVisibility());
	}

	@Test
	public void tappingRowsSelectsAndUnselectsThemAndSelectAllSelectsEvery() throws Exception {
		startGateway();
		login("alice");
		send("a.pdf", 1);
		send("b.pdf", 1);
		MainActivity main = startMain();
		click(main.findViewById(R.id.recentButton));
		// The right button, which deletes, stays hidden until a row is selected.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tlbRightBtn).getVisibility());

		// row() builds a fresh view from the adapter each time, so the selected state read
		// afterwards comes from the adapter's data, not from a view kept earlier.
		click(row(main, R.id.jobListView, 1));
		assertTrue(row(main, R.id.jobListView, 1).isSelected());
		assertFalse(row(main, R.id.jobListView, 0).isSelected());
		// With a selection the middle button reads Print.
		assertEquals("Print", middle(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tlbRightBtn).getVisibility());

		click(row(main, R.id.jobListView, 1));
		assertFalse(row(main, R.id.jobListView, 1).isSelected());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tlbRightBtn).getVisibility());

		// The left button selects every row.
		click(main.findViewById(R.id.tlbLeftButton));
		assertTrue(row(main, R.id.jobListView, 0).isSelected() && row(main, R.id.jobListView, 1).isSelected());
		assertEquals("Print", middle(main));
	}

	@Test
	public void deleteRemovesSelectedJobsAfterConfirmation() throws Exception {
		startGateway();
		login("alice");
		send("a.pdf", 1);
		send("b.pdf", 1);
		MainActivity main = startMain();
		click(main.findViewById(R.id.recentButton));
		click(row(main, R.id.jobListView, 0));
		click(main.findViewById(R.id.tlbRightBtn));
		// The confirmation counts the selected jobs.
		assertEquals("Delete 1 job(s)?", latestAlertMessage());
		confirm();
		// Deletion runs in the background; the list is polled until one row remains.
		waitFor(() -> rows(main, R.id.jobListView).size() == 1);
		assertTrue(rows(main, R.id.jobListView).get(0).startsWith("b.pdf"));
		assertEquals(GatewayStub.STATUS_DELETED, job("a.pdf").status);
		assertEquals(GatewayStub.STATUS_HELD, job("b.pdf").status);
	}

	@Test
	public void deleteAlertsForJobsNoLongerHeldAndDeletesTheOthers() throws Exception {
		startGateway();
		login("alice");
		for (String name : new String[] { "a.pdf", "b.pdf", "c.pdf" })
			send(name, 1);
		MainActivity main = startMain();
		click(main.findViewById(R.id.recentButton));
		click(main.findViewById(R.id.tlbLeftButton));
		// All three jobs are selected in the app, then a and c are printed through the client, so
		// the app's delete request names jobs the stub no longer holds.
		GatewayClientFactory.gwClientFromPrefs(prefs()).printJobToPrinter(job("a.pdf").id, "101");
		GatewayClientFactory.gwClientFromPrefs(prefs()).printJobToPrinter(job("c.pdf").id, "101");
		click(main.findViewById(R.id.tlbRightBtn));
		confirm();
		// The alert being waited for is the stub's refusal for c; b, still held, must be deleted
		// regardless.
		waitFor(() -> ("unknown or not held job: " + job("c.pdf").id).equals(latestAlertMessage()));
		// No progress dialog may stay showing after the refusals.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals(GatewayStub.STATUS_DELETED, job("b.pdf").status);
	}

	/** Selects every held job, prints, confirms, and returns the printer manager started for it. */
	private IntentForResult printAll(MainActivity main) {
		// The printer manager is not run here: the shadow only records its intent, and callers
		// build it with startSub.
		click(main.findViewById(R.id.recentButton));
		click(main.findViewById(R.id.tlbLeftButton));
		click(main.findViewById(R.id.tlbMiddleButton));
		confirm();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	@Test
	public void printSendsSelectedJobsToPrinterPickedInPrinterManager() throws Exception {
		startGateway();
		login("alice");
		send("a.pdf", 1);
		send("b.pdf", 1);
		MainActivity main = startMain();
		IntentForResult started = printAll(main);
		// The printer manager is requested with code 100, which handBack passes back with its
		// result.
		assertEquals(100, started.requestCode);
		// startSub builds the printer manager from the recorded intent, as the system would.
		PrinterManagerActivity pm = startSub(PrinterManagerActivity.class, started.intent);
		openGroup(pm, "Library");
		// Tapping a printer in an open group picks it and finishes the manager.
		click(rowLabelled(pm, R.id.printerGroupsList, "Library Lobby"));
		assertTrue(pm.isFinishing());
		// handBack delivers the manager's result to main, which then prints both jobs to the
		// picked printer.
		handBack(main, started, pm);
		waitFor(() -> rows(main, R.id.jobListView).isEmpty());
		for (String name : new String[] { "a.pdf", "b.pdf" }) {
			// Library Lobby has id 201, as the scan test also shows, so both jobs must carry that
			// printer and the printed status.
			assertEquals("201", job(name).printerId);
			assertEquals(GatewayStub.STATUS_PRINTED, job(name).status);
		}
	}

	@Test
	public void printerManagerKeepsFavoritesAndReturnsTappedPrinter() throws Exception {
		startGateway();
		login("alice");
		send("a.pdf", 1);
		MainActivity main = startMain();
		Intent intent = printAll(main).intent;
		PrinterManagerActivity pm = startSub(PrinterManagerActivity.class, intent);
		// A new manager starts with no favorites.
		assertTrue(rows(pm, R.id.printerFavsList).isEmpty());
		openGroup(pm, "Office");
		assertEquals(List.of("Office 1F Color", "Office 1F Mono", "Office 2F Plotter"), rows(pm, R.id.printerGroupsList));
		// Starring a printer hides its star button in the group list.
		click(rowLabelled(pm, R.id.printerGroupsList, "Office 1F Mono").findViewById(R.id.setFavButton));
		assertEquals(View.INVISIBLE, rowLabelled(pm, R.id.printerGroupsList, "Office 1F Mono").findViewById(R.id.setFavButton).getVisibility());
		openTab(pm, 0);
		assertEquals(List.of("Office 1F Mono"), rows(pm, R.id.printerFavsList));

		// A second manager reads the favorites again, so the starred printer must persist across
		// instances.
		pm = startSub(PrinterManagerActivity.class, intent);
		assertEquals(List.of("Office 1F Mono"), rows(pm, R.id.printerFavsList));
		// Tapping a favorite finishes with RESULT_OK and the printer's id, 102, under
		// parameter_printerid.
		click(rowLabelled(pm, R.id.printerFavsList, "Office 1F Mono"));
		assertEquals(Activity.RESULT_OK, shadowOf(pm).getResultCode());
		assertEquals("102", shadowOf(pm).getResultIntent().getStringExtra("parameter_printerid"));

		pm = startSub(PrinterManagerActivity.class, intent);
		// Removing the favorite empties the list both in this manager and in a fresh one.
		click(rowLabelled(pm, R.id.printerFavsList, "Office 1F Mono").findViewById(R.id.removePrinterFavButton));
		assertTrue(rows(pm, R.id.printerFavsList).isEmpty());
		assertTrue(rows(startSub(PrinterManagerActivity.class, intent), R.id.printerFavsList).isEmpty());
	}

	@Test
	public void jobDetailsDeletesOrPrintsJobWithChosenOptions() throws Exception {
		startGateway();
		login("alice");
		send("gone.pdf", 1);
		send("report.pdf", 4);
		MainActivity main = startMain();
		click(main.findViewById(R.id.recentButton));
		// The row's details button starts JobDetailsActivity with request code 110.
		click(rowLabelled(main, R.id.jobListView, "gone.pdf").findViewById(R.id.detailsRowButton));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(110, started.requestCode);
		JobDetailsActivity details = startSub(JobDetailsActivity.class, started.intent);
		// Delete in the details screen finishes it; main then asks for the same confirmation as a
		// toolbar delete.
		click(details.findViewById(R.id.deleteJobButton));
		handBack(main, started, details);
		assertEquals("Delete 1 job(s)?", latestAlertMessage());
		confirm();
		waitFor(() -> rows(main, R.id.jobListView).size() == 1);
		assertEquals(GatewayStub.STATUS_DELETED, job("gone.pdf").status);

		click(rowLabelled(main, R.id.jobListView, "report.pdf").findViewById(R.id.detailsRowButton));
		started = shadowOf(main).getNextStartedActivityForResult();
		details = startSub(JobDetailsActivity.class, started.intent);
		assertEquals("report.pdf", text(details, R.id.jobDetailTitleLabel));
		assertEquals("4", text(details, R.id.jobDetailPagesLabel));
		assertFalse(text(details, R.id.jobDetailDateLabel).isEmpty());
		View down = details.findViewById(R.id.jobDetailsCopiesDownButton);
		// Copies start at one, so the down button starts disabled; up twice and down once leaves
		// two and enables it.
		assertFalse(down.isEnabled());
		click(details.findViewById(R.id.jobDetailsCopiesUpButton));
		click(details.findViewById(R.id.jobDetailsCopiesUpButton));
		click(down);
		assertEquals("2", text(details, R.id.jobDetailsCopiesLabel));
		assertTrue(down.isEnabled());
		click(details.findViewById(R.id.jobDetailsDuplexSelectionButton));
		PopupMenu duplex = ShadowPopupMenu.getLatestPopupMenu();
		// The second duplex item is chosen by calling the popup's listener directly.
		shadowOf(duplex).getOnMenuItemClickListener().onMenuItemClick(duplex.getMenu().getItem(1));
		click(details.findViewById(R.id.jobDetailsGreyscaleButton));
		click(details.findViewById(R.id.jobDetailsPageRangeButton));
		// The page range picker opens as a popup window; its two pickers are set to 2 and 3 before
		// OK.
		View range = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((NumberPicker) range.findViewById(R.id.pageRangeFrom)).setValue(2);
		((NumberPicker) range.findViewById(R.id.pageRangeTo)).setValue(3);
		click(range.findViewById(R.id.pageRangeOkButton));
		assertEquals("2 - 3", text(details, R.id.jobDetailsPageRangeButton));
		click(details.findViewById(R.id.printJobButton));
		// Print in the details screen finishes it; main confirms and then starts the printer
		// manager, as for a toolbar print.
		handBack(main, started, details);
		assertEquals("Print 1 job(s)?", latestAlertMessage());
		confirm();
		started = shadowOf(main).getNextStartedActivityForResult();
		PrinterManagerActivity pm = startSub(PrinterManagerActivity.class, started.intent);
		openGroup(pm, "Office");
		click(rowLabelled(pm, R.id.printerGroupsList, "Office 2F Plotter"));
		handBack(main, started, pm);
		waitFor(() -> rows(main, R.id.jobListView).isEmpty());
		GatewayStub.Job printed = job("report.pdf");
		assertEquals("103", printed.printerId);
		// The options chosen in the details screen must reach the gateway with the print: two
		// copies, duplex 2 for the second item, and pages 2 to 3.
		assertEquals(List.of(2, 2, 2, 3), List.of(printed.copies, printed.duplex, printed.pageFrom, printed.pageTo));
		assertTrue(printed.greyscale);
	}

	@Test
	public void jobScreensKeepTheirJobWhenRecreated() throws Exception {
		// A job parsed from XML is passed to the details screen as the printjob extra.
		PrintJob job = XmlResultJobs.resultFromXmlString("<result><job><id>7</id><name>r.pdf</name><pages>4</pages>"
				+ "<date>2024-01-02 03:04:05</date></job></result>").getJobs().get(0);
		// Rotated: the system re-creates the screens' fragments through their empty constructors.
		Activity details = Robolectric.buildActivity(JobDetailsActivity.class,
				new Intent(context(), JobDetailsActivity.class).putExtra("printjob", job)).setup().recreate().get();
		// After recreate the title and the full default range of 1 - 4 must still show, so the
		// re-created fragment has its job back.
		assertEquals("r.pdf", text(details, R.id.jobDetailTitleLabel));
		assertEquals("1 - 4", text(details, R.id.jobDetailsPageRangeButton));
		// The submit options screen, re-created without extras, must still hide the page range row
		// in each of its fragments.
		Activity submit = Robolectric.buildActivity(SubmitJobOutputOptionsActivity.class).setup().recreate().get();
		for (Fragment f : submit.getFragmentManager().getFragments())
			assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.jobOptionsRowPageRange).getVisibility());
	}

	/** Taps the middle button, which starts the scanner app, and hands back what it scanned. */
	private void scan(MainActivity main, String code) {
		// With QR enabled and no printer scanned, the middle button starts the scanner instead of
		// printing.
		click(main.findViewById(R.id.tlbMiddleButton));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The scan intent must carry the ZXing scan action and request code 234; the reply then
		// arrives with the code under SCAN_RESULT.
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		assertEquals(234, started.requestCode);
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		idle();
	}

	@Test
	public void scannedPrinterTakesPrintWithoutPrinterManager() throws Exception {
		// Enabling QR in the data file makes the middle button offer a scan.
		startGateway("<mobileenableqr>false", "<mobileenableqr>true");
		login("alice");
		send("a.pdf", 1);
		MainActivity main = startMain();
		click(main.findViewById(R.id.recentButton));
		assertEquals("Scan printer", middle(main));
		scan(main, "eop://communication/eop/gateway/301/eop?pid=201");
		// The scanned printer's name replaces the label.
		assertEquals("Scanned: Library Lobby", middle(main));

		click(row(main, R.id.jobListView, 0));
		click(main.findViewById(R.id.tlbMiddleButton));
		confirm();
		// With a scanned printer the print goes straight to the gateway, so no printer manager is
		// started.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		waitFor(() -> rows(main, R.id.jobListView).isEmpty());
		assertEquals("201", job("a.pdf").printerId);
		// After the print the scanned printer is cleared, so the next print needs a new scan.
		assertEquals("Scan printer", middle(main));

		// The user leaves while the print's answer, an error as the job was deleted elsewhere in the
		// meantime, is on its way: there is nothing to show it in.
		send("c.pdf", 1);
		click(main.findViewById(R.id.recentButton));
		scan(main, "eop://communication/eop/gateway/301/eop?pid=201");
		click(row(main, R.id.jobListView, 0));
		click(main.findViewById(R.id.tlbMiddleButton));
		// The job is deleted through the client so that the app's print request gets an error
		// reply.
		GatewayClientFactory.gwClientFromPrefs(prefs()).deletePrintJob(job("c.pdf").id);
		leaveBeforeReply(() -> {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});
		// Both print requests must have reached the stub, the second one even though the screen
		// ended before its reply.
		assertEquals(2, java.util.Collections.frequency(gateway.actions(), "printjobtoprinter"));
	}

	@Test
	public void printerManagerReturnsScannedPrinter() throws Exception {
		startGateway("<mobileenableqr>false", "<mobileenableqr>true");
		login("alice");
		send("a.pdf", 1);
		MainActivity main = startMain();
		PrinterManagerActivity pm = startSub(PrinterManagerActivity.class, printAll(main).intent);
		// The printer manager has its own scan button, and its result goes straight back to the
		// manager.
		click(pm.findViewById(R.id.scanPrinterButton));
		IntentForResult started = shadowOf(pm).getNextStartedActivityForResult();
		// A plain numeric scan is taken as a printer id.
		shadowOf(pm).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "103"));
		// The manager does not finish within the handback, so the test polls the looper until it
		// does.
		waitFor(pm::isFinishing);
		assertEquals("103", shadowOf(pm).getResultIntent().getStringExtra("parameter_printerid"));
	}

	@Test
	public void scanAlertsOnUnreadableCodeOrUnknownPrinter() throws Exception {
		startGateway("<mobileenableqr>false", "<mobileenableqr>true");
		login("alice");
		MainActivity main = startMain();
		// A link without a pid parameter cannot be read and gives an alert.
		scan(main, "eop://communication/eop/gateway/301/eop");
		assertEquals("The QR code could not be read.", latestAlertMessage());
		// A plain id is read, but the stub knows no printer 999 and its message is shown.
		scan(main, "999");
		assertEquals("unknown printer: 999", latestAlertMessage());
		// After failed scans the button still offers a scan.
		assertEquals("Scan printer", middle(main));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void parsePrinterIdFromScanTakesPidOrKeepsHandlerCodesOrPlainIds() throws Throwable {
		// The shared prefix of printer QR links; only the query part varies below.
		String base = "eop://communication/eop/gateway/301/eop?";
		assertEquals("101", QrCodeScanner.INSTANCE.parsePrinterIdFromScan(base + "pid=101"));
		// pid is taken even after other parameters.
		assertEquals("7", QrCodeScanner.INSTANCE.parsePrinterIdFromScan(base + "ipid=a&pid=7"));
		// Links with only ipid or opid and no pid come back unchanged.
		assertEquals(base + "ipid=a&opid=b", QrCodeScanner.INSTANCE.parsePrinterIdFromScan(base + "ipid=a&opid=b"));
		assertEquals(base + "opid=b", QrCodeScanner.INSTANCE.parsePrinterIdFromScan(base + "opid=b"));
		// A string without the link prefix is taken as an id as it is.
		assertEquals("101", QrCodeScanner.INSTANCE.parsePrinterIdFromScan("101"));
		// A pid key with no value, an unrelated parameter, or no query at all must each throw.
		for (String bad : new String[] { base + "pid", base + "x=1", "eop://communication/eop" }) {
			try {
				QrCodeScanner.INSTANCE.parsePrinterIdFromScan(bad);
				throw new AssertionError("parsed: " + bad);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void historyFilterDropsStatuses50And55And95() throws Exception {
		StringBuilder xml = new StringBuilder("<result>");
		for (int status : new int[] { 10, 40, 50, 55, 60, 95 })
			xml.append("<job><id>").append(status).append("</id><name>n</name><pages>1</pages><date>2024-01-02 03:04:05</date><status>")
					.append(status).append("</status><type>0</type></job>");
		// The filter is private, so it is invoked by reflection on a fresh fragment.
		Method filter = MyJobsFragment.class.getDeclaredMethod("filteredHistoryJobs", List.class);
		filter.setAccessible(true);
		List<String> kept = new ArrayList<>();
		for (PrintJob j : (List<PrintJob>) filter.invoke(new MyJobsFragment(), XmlResultJobs.resultFromXmlString(xml + "</result>").getJobs()))
			kept.add(j.getId());
		// Each job's id equals its status, so the kept ids show that only statuses 10, 40 and 60
		// pass.
		assertEquals(List.of("10", "40", "60"), kept);
	}

	@Test
	public void favoriteIdsAreAddedInOrderAndRemovedOneAtATime() {
		// An empty store reads as a list holding one empty string, and reads the same again once
		// every id is removed.
		assertEquals(List.of(""), Statics.getFavoritePrinterIds(prefs()));
		for (String id : new String[] { "101", "201", "101" })
			Statics.addFavoritePrinterId(prefs(), id);
		assertEquals(List.of("101", "201", "101"), Statics.getFavoritePrinterIds(prefs()));
		// Removing 101 drops only its first occurrence.
		Statics.removeFavoritePrinterId(prefs(), "101");
		assertEquals(List.of("201", "101"), Statics.getFavoritePrinterIds(prefs()));
		// Removing an id that is not stored changes nothing.
		Statics.removeFavoritePrinterId(prefs(), "999");
		Statics.removeFavoritePrinterId(prefs(), "201");
		Statics.removeFavoritePrinterId(prefs(), "101");
		assertEquals(List.of(""), Statics.getFavoritePrinterIds(prefs()));
	}
}
