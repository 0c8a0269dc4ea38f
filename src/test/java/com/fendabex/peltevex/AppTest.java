package com.fendabex.peltevex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.util.Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gateway.GatewayStub;

/**
 * Shared helpers: the gateway stand-in (stubs/) started for a test, the app's state reset, the
 * app started as the launcher does, and the main looper run until the background work is in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected GatewayStub gateway;
	protected int port;
	protected ActivityController<? extends Activity> controller;

	@Before
	public void resetAppState() throws Exception {
		Statics.restrictionsApplied = false;
		Statics.settingsRetrieved = false;
		Statics.isOpenInContext = false;
		// The device's management app: no managed configuration unless a test sets one.
		setManagedConfiguration(new Bundle());
		for (Object[] field : new Object[][] { { Statics.class, "releaseCodeQueue" }, { Settings.class, "instance" },
				{ com.fendabex.peltevex.event.EventHandler.class, "instance" } }) {
			Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	protected void setManagedConfiguration(Bundle config) {
		shadowOf((RestrictionsManager) context().getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(config);
	}

	@After
	public void stopGateway() {
		if (controller != null)
			controller.pause().stop().destroy();
		if (gateway != null)
			gateway.stop();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return Statics.getPrefs(context());
	}

	/**
	 * Starts the stand-in on a free port of this machine with its data file, each pair of
	 * arguments replacing a text in it, and points the app's gateway setting at it.
	 */
	protected void startGateway(String... replacements) throws Exception {
		String data = new String(Files.readAllBytes(Paths.get("stubs/gateway-data.xml")), "UTF-8");
		for (int i = 0; i < replacements.length; i += 2)
			data = data.replace(replacements[i], replacements[i + 1]);
		Path file = Files.createTempFile("gateway-data", ".xml");
		Files.write(file, data.getBytes("UTF-8"));
		gateway = new GatewayStub(file);
		port = gateway.start(0);
		prefs().edit().putString(Statics.PREFS_GATEWAY_HOST, "127.0.0.1").putInt(Statics.PREFS_GATEWAY_PORT, port).commit();
	}

	protected void login(String username) {
		prefs().edit().putString(Statics.PREFS_USERNAME, username).commit();
	}

	protected MainActivity startMain() {
		return startMain(new Intent(context(), MainActivity.class));
	}

	protected MainActivity startMain(Intent intent) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		controller = main;
		idle();
		return main.get();
	}

	/** Builds the activity the app started, with its intent, as the host would. */
	protected <T extends Activity> T startSub(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Hands a finished sub-activity's result back to the activity that started it. */
	protected void handBack(Activity parent, IntentForResult started, Activity sub) {
		assertTrue(sub.isFinishing());
		shadowOf(parent).receiveResult(started.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		idle();
	}

	/** Runs the main looper until the condition holds, while background threads talk to the stand-in. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs an action whose gateway call reaches a gateway that takes the connection and never
	 * answers, ends the screen meanwhile, then drops the connection so that the call fails, and
	 * runs what the failure posts back. Returns the dialogs shown after the screen ended.
	 */
	protected List<Dialog> failAfterScreenEnds(ActivityController<?> screen, Runnable action) throws Exception {
		Socket call;
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(15000);
			prefs().edit().putString(Statics.PREFS_GATEWAY_HOST, "127.0.0.1").putInt(Statics.PREFS_GATEWAY_PORT, silent.getLocalPort()).commit();
			action.run();
			call = silent.accept();
		}
		screen.pause().stop().destroy();
		if (screen == controller)
			controller = null;
		shadowOf(Looper.getMainLooper()).idle();
		int before = ShadowDialog.getShownDialogs().size();
		call.close();
		runWhatComesBack();
		return ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size());
	}

	/** Lets the work under way finish: no progress dialog left showing. */
	protected void idle() {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !(d instanceof android.app.ProgressDialog) || !d.isShowing();
		});
	}

	/**
	 * Runs the action, then ends the activity (the user leaves it) while the stand-in holds its reply
	 * back, and runs what the app makes of the reply that then comes.
	 */
	protected void leaveBeforeReply(Runnable action) throws InterruptedException {
		synchronized (gateway) {
			action.run();
			controller.pause().stop().destroy();
			controller = null;
			shadowOf(Looper.getMainLooper()).idle();
		}
		runWhatComesBack();
	}

	/** Waits until a background thread posts to the main looper, then runs what it posted. */
	private void runWhatComesBack() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(View view) {
		assertTrue("not shown: " + view, view.getVisibility() == View.VISIBLE);
		view.performClick();
		idle();
	}

	/** Shows an activity's section, as a tap on its tab does. */
	protected void openTab(Activity activity, int position) {
		click(((ViewGroup) activity.findViewById(R.id.sectionTabs)).getChildAt(position));
	}

	/** Opens a group in the printer manager's groups section. */
	protected void openGroup(Activity printerManager, String group) {
		openTab(printerManager, 1);
		click(rowLabelled(printerManager, R.id.printerGroupsList, group));
	}

	protected View row(Activity a, int listId, int i) {
		ListView list = a.findViewById(listId);
		return list.getAdapter().getView(i, null, list);
	}

	/** The labels of a list's rows: the job or printer name, then the job's value line if any. */
	protected List<String> rows(Activity a, int listId) {
		List<String> labels = new ArrayList<>();
		ListView list = a.findViewById(listId);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View v = row(a, listId, i);
			TextView value = v.findViewById(R.id.jobRowValue);
			labels.add(label(v) + (value == null ? "" : " | " + value.getText()));
		}
		return labels;
	}

	private String label(View row) {
		for (int id : new int[] { R.id.favoriteRowLabel, R.id.printerRowLabel, R.id.groupRowLabel })
			if (row.findViewById(id) != null)
				return ((TextView) row.findViewById(id)).getText().toString();
		return null;
	}

	protected View rowLabelled(Activity a, int listId, String text) {
		List<String> labels = rows(a, listId);
		for (int i = 0; i < labels.size(); i++)
			if (labels.get(i).split(" \\| ")[0].equals(text))
				return row(a, listId, i);
		throw new AssertionError(text + " not in " + labels);
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected String latestAlertMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	protected String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
