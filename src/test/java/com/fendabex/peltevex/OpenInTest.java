/*
 * Checks that MainActivity, opened with a VIEW or SEND intent that carries a content stream, a
 * file URI or a link, has the user log in and pick a printer in PrinterManagerActivity (request
 * 100), then the output options screen (request 200), and sends the job to the stub gateway. Each
 * test builds the intent with openIn and starts MainActivity. It then plays the sub-activities by
 * taking each one started for a result with started and feeding its result back. Assertions read
 * the job the gateway recorded, the latest toast or alert, and whether MainActivity is finishing.
 */
package com.fendabex.peltevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.activity.PrinterManagerActivity;
import com.fendabex.peltevex.activity.SubmitJobOutputOptionsActivity;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import gateway.GatewayStub;

public class OpenInTest extends AppTest {

	/**
	 * Two gateway settings passed to startGateway, once as the whole array and once as single
	 * arguments. Tests that pass them expect the job to go out right after the printer result,
	 * with no request-200 screen in between.
	 */
	private static final String[] NO_OPTIONS_SCREEN = { "<mobileshowadvoptionsonsubmit>true", "<mobileshowadvoptionsonsubmit>false" };

	/** The app that shares a document: its provider gives the document's name and bytes. */
	public static class SharingApp extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the test must set it
		 * before the share reaches openFile.
		 */
		static File doc;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Ignores the URI and requested columns: every query yields one row naming the
			// document "report.pdf", which the app takes as the job name.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "report.pdf" });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves whichever file doc points at, whatever the URI, opened read-only.
			return ParcelFileDescriptor.open(doc, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * The remaining abstract methods do nothing; only query and openFile take part in a share.
		 */
		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private Intent openIn(String action) {
		// Explicit intent to MainActivity; callers add the data, type or extras that carry the
		// document.
		return new Intent(context(), MainActivity.class).setAction(action);
	}

	/** The sub-activity that the app started for a result, checked to be of that class and request. */
	private IntentForResult started(MainActivity main, Class<?> activity, int requestCode) {
		// Each call consumes one entry from the shadow's queue of activities started for a result,
		// so calls must follow the order the app starts them in.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(activity.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	@Test
	public void sharedDocumentIsPrintedOnChosenPrinterWithChosenOptions() throws Exception {
		startGateway();
		login("alice");
		// Only the bytes matter: the job data is compared with them byte for byte.
		byte[] pdf = "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF\n".getBytes();
		SharingApp.doc = Files.write(Files.createTempFile("shared", ".pdf"), pdf).toFile();
		// The authority matches the one in the EXTRA_STREAM URI below, so the app's resolver
		// reaches SharingApp.
		Robolectric.setupContentProvider(SharingApp.class, "com.example.files");
		Intent share = openIn(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/doc/7"));

		// A first share is backed out of in the printer manager: that MainActivity ends, and the next share runs whole.
		MainActivity first = startMain(share);
		IntentForResult backedOut = started(first, PrinterManagerActivity.class, 100);
		// The cancel result arrives while the first MainActivity is stopped, as it would be behind
		// the printer manager.
		controller.pause().stop();
		shadowOf(first).receiveResult(backedOut.intent, Activity.RESULT_CANCELED, null);
		assertTrue(first.isFinishing());
		// Destroying the first activity lets the second startMain with the same intent show that
		// the backed-out run leaves nothing behind that blocks a full run.
		controller.destroy();

		MainActivity main = startMain(share);

		IntentForResult choice = started(main, PrinterManagerActivity.class, 100);
		// In this flow the printer manager is opened in the mode flagged by parameter_context.
		assertTrue(choice.intent.getBooleanExtra("parameter_context", false));
		// Runs the real printer manager: the "Office 1F Color" row under group "Office" yields
		// printer id 101, asserted on the job below.
		PrinterManagerActivity printers = startSub(PrinterManagerActivity.class, choice.intent);
		openGroup(printers, "Office");
		click(rowLabelled(printers, R.id.printerGroupsList, "Office 1F Color"));
		handBack(main, choice, printers);

		IntentForResult options = started(main, SubmitJobOutputOptionsActivity.class, 200);
		SubmitJobOutputOptionsActivity screen = startSub(SubmitJobOutputOptionsActivity.class, options.intent);
		// One click up gives the 2 copies asserted below; the greyscale button makes job.greyscale
		// true.
		click(screen.findViewById(R.id.jobDetailsCopiesUpButton));
		click(screen.findViewById(R.id.jobDetailsGreyscaleButton));
		click(screen.findViewById(R.id.printJobButton));
		handBack(main, options, screen);

		assertEquals(context().getString(R.string.info_document_print_ok), latestToast());
		assertTrue(main.isFinishing());
		GatewayStub.Job job = gateway.jobs().get(0);
		assertEquals("alice", job.user);
		assertEquals("101", job.printerId);
		assertEquals("report.pdf", job.name);
		assertEquals(Integer.valueOf(2), job.copies);
		assertTrue(job.greyscale);
		assertArrayEquals(pdf, job.data);
	}

	@Test
	public void sharedLinkIsPrintedByUrlAndItsReleaseCodeShownAndQueued() throws Exception {
		// Release-code privacy mode; no login call comes before startMain in this test.
		startGateway("privacy-authentication", "privacy-releasecode", NO_OPTIONS_SCREEN[0], NO_OPTIONS_SCREEN[1]);
		String link = "https://example.com/docs/report.html";
		MainActivity main = startMain(openIn(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));

		IntentForResult choice = started(main, PrinterManagerActivity.class, 100);
		// The printer manager is not run: only the parameter_printerid extra it would return is
		// delivered.
		shadowOf(main).receiveResult(choice.intent, Activity.RESULT_OK, new Intent().putExtra("parameter_printerid", "201"));
		// Lets the queued printing work run so the job reaches the gateway before the assertions.
		idle();

		GatewayStub.Job job = gateway.jobs().get(0);
		assertEquals(link, job.url);
		// The job is named after the URL's last path segment, "report.html" here.
		assertEquals("report.html", job.name);
		assertEquals("201", job.printerId);
		assertEquals(context().getString(R.string.info_document_print_ok), latestToast());
		assertEquals("Your release code: " + job.releaseCode, latestAlertMessage());
		// The queue holds exactly the one code just issued.
		assertEquals("[" + job.releaseCode + "]", Statics.getReleaseCodeQueue(context()).releaseCodes().toString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void loginDialogWantsBothFieldsRejectsWrongPasswordAndStoresRightUser() throws Exception {
		startGateway();
		// With no login stored beforehand, the login dialog is the latest dialog once MainActivity
		// starts.
		MainActivity main = startMain(openIn(Intent.ACTION_VIEW).setData(Uri.parse("https://example.com/a.pdf")));
		Dialog login = ShadowDialog.getLatestDialog();
		EditText username = login.findViewById(R.id.txtUsername);
		EditText password = login.findViewById(R.id.txtPassword);

		// Both fields empty: only a toast, no request to the gateway.
		click(login.findViewById(R.id.btnLogin));
		assertEquals(context().getString(R.string.alert_login_fill_fields), latestToast());

		username.setText("alice");
		password.setText("wrong");
		click(login.findViewById(R.id.btnLogin));
		assertEquals("wrong password", latestAlertMessage());
		// A rejected login starts no printer manager and stores no user, so the username
		// preference stays empty.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals("", Statics.getPrefsUsername(prefs()));

		password.setText("alice123");
		click(login.findViewById(R.id.btnLogin));
		// The right password closes the dialog and only then is the printer manager started.
		assertFalse(login.isShowing());
		assertEquals("alice", Statics.getPrefsUsername(prefs()));

		// Leaving the printer manager without a choice ends the flow.
		IntentForResult choice = started(main, PrinterManagerActivity.class, 100);
		// A cancel result with no data ends the activity without sending a job.
		shadowOf(main).receiveResult(choice.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		assertTrue(gateway.jobs().isEmpty());
	}

	@Test
	public void cancelInLoginDialogEndsFlow() throws Exception {
		startGateway();
		MainActivity main = startMain(openIn(Intent.ACTION_VIEW).setData(Uri.parse("https://example.com/a.pdf")));
		// Cancel in the dialog finishes MainActivity before any sub-activity is started.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel));
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void fileInAppDataFolderIsRefused() throws Exception {
		startGateway(NO_OPTIONS_SCREEN);
		login("alice");
		// Reached through a sibling folder and "..", so only the canonical path shows where it lies.
		File dataDir = new File(context().getApplicationInfo().dataDir);
		// Resolves to the app's own preferences file: for a data dir /data/data/app the path is
		// /data/data/x/../app/shared_prefs/<PREFS_NAME>.xml.
		Uri prefsFile = Uri.fromFile(new File(dataDir.getParentFile(), "x/../" + dataDir.getName() + "/shared_prefs/" + Statics.PREFS_NAME + ".xml"));
		MainActivity main = startMain(openIn(Intent.ACTION_VIEW).setDataAndType(prefsFile, "text/xml"));

		IntentForResult choice = started(main, PrinterManagerActivity.class, 100);
		shadowOf(main).receiveResult(choice.intent, Activity.RESULT_OK, new Intent().putExtra("parameter_printerid", "101"));
		idle();

		// The alert names the URI as given; MainActivity stays open so the alert is seen, and no
		// job is sent.
		assertEquals("Cannot open " + prefsFile, latestAlertMessage());
		assertTrue(gateway.jobs().isEmpty());
		assertFalse(main.isFinishing());
	}

	@Test
	public void viewWithoutDocumentAlertsTheFailure() throws Exception {
		startGateway(NO_OPTIONS_SCREEN);
		login("alice");
		// VIEW with no data, so there is no document to read once a printer is chosen.
		MainActivity main = startMain(openIn(Intent.ACTION_VIEW));

		IntentForResult choice = started(main, PrinterManagerActivity.class, 100);
		shadowOf(main).receiveResult(choice.intent, Activity.RESULT_OK, new Intent().putExtra("parameter_printerid", "101"));
		idle();

		// The alert shows the exception's toString, which is just the class name when it has no
		// message.
		assertEquals("java.lang.NullPointerException", latestAlertMessage());
		assertTrue(gateway.jobs().isEmpty());
	}

	@Test
	public void failureAfterTheScreenEndedShowsNoAlert() throws Exception {
		startGateway(NO_OPTIONS_SCREEN);
		login("alice");
		MainActivity main = startMain(openIn(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/a.pdf"));
		IntentForResult choice = started(main, PrinterManagerActivity.class, 100);
		// failAfterScreenEnds gets the activity's controller and the step that delivers the
		// printer choice; an empty list is expected back, so nothing is reported once the screen
		// has ended.
		assertEquals(List.of(), failAfterScreenEnds(controller,
				() -> shadowOf(main).receiveResult(choice.intent, Activity.RESULT_OK, new Intent().putExtra("parameter_printerid", "101"))));
	}
}
