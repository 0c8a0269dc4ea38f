/*
 * Drives MainActivity's Account section against a test gateway. It covers login with a wrong and
 * then a right password, guest accounts named by the user or created from an e-mail only, logout,
 * and the balance. It also covers config switches that hide parts, and release codes in
 * privacy-releasecode mode. Several tests restart the activity and check what was kept in the
 * preferences. Others end a screen before an answer arrives and check that nothing breaks or
 * shows.
 */
package com.fendabex.peltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fendabex.peltevex.activity.CreateGuestUserActivity;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.fragment.main.AccountLoggedInFragment;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;
import com.fendabex.peltevex.fragment.main.ReleaseCodeFragment;
import com.fendabex.peltevex.util.GuestUserCreator;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

public class AccountTest extends AppTest {

	/**
	 * The Account section is position 1 among MainActivity's sections.
	 */
	private MainActivity openAccount() {
		MainActivity main = startMain();
		openTab(main, 1);
		return main;
	}

	private void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void restart() {
		// Takes the activity through pause, stop and destroy, so whatever the next openAccount
		// shows has to come from stored state.
		controller.pause().stop().destroy();
		controller = null;
	}

	@Test
	public void logsInAndStaysLoggedInAfterRestart() throws Exception {
		startGateway();
		MainActivity main = openAccount();
		type(main, R.id.usernameTextField, "alice");
		// The login button stays hidden while only the username is typed.
		assertTrue(!shown(main, R.id.loginButton));
		type(main, R.id.passwordTextField, "wrong");
		click(main.findViewById(R.id.loginButton));
		assertEquals("wrong password", latestAlertMessage());
		// A failed login leaves the login section in place.
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);

		type(main, R.id.passwordTextField, "alice123");
		click(main.findViewById(R.id.loginButton));
		assertEquals(main.getString(R.string.info_registration_successful), latestToast());
		// A successful login stores the username and swaps the section for the logged-in one.
		assertEquals("alice", Statics.getPrefsUsername(prefs()));
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoggedInFragment);
		assertEquals("alice", text(main, R.id.usernameLabel));

		restart();
		main = openAccount();
		// After the restart, the logged-in section is chosen from the stored registration.
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoggedInFragment);
		assertEquals("alice", text(main, R.id.usernameLabel));
	}

	/** Clicks the login screen's guest button and builds the activity the app asked for. */
	private Activity openGuestForm(MainActivity main, Intent[] request) {
		click(main.findViewById(R.id.createUserAccountButton));
		// The guest form is started for a result; its intent is kept so the result can be handed
		// back against the same request.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CreateGuestUserActivity.class.getName(), started.intent.getComponent().getClassName());
		request[0] = started.intent;
		// Built by hand from the app's intent, since Robolectric records a started activity
		// without launching it.
		return Robolectric.buildActivity(CreateGuestUserActivity.class, started.intent).setup().get();
	}

	/** Hands the guest form's result back to the app and checks it logged in with the new user. */
	private void returnAndCheckLoggedIn(MainActivity main, Activity guest, Intent request, String username) {
		assertTrue(guest.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(guest).getResultCode());
		// Delivers the form's result code and intent to MainActivity as if the form had returned;
		// idle then runs the queued work before the checks.
		shadowOf(main).receiveResult(request, shadowOf(guest).getResultCode(), shadowOf(guest).getResultIntent());
		idle();
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoggedInFragment);
		assertEquals(username, Statics.getPrefsUsername(prefs()));
		assertEquals(username, text(main, R.id.usernameLabel));
	}

	@Test
	public void createsGuestAccountWithChosenName() throws Exception {
		startGateway();
		MainActivity main = openAccount();
		Intent[] request = new Intent[1];
		Activity guest = openGuestForm(main, request);
		type(guest, R.id.guestAccountUsername, "bob");
		// A password containing a markup character; it must come back unchanged in the result
		// below.
		type(guest, R.id.guestAccountPassword, "se<cret");
		// Submit stays hidden until the e-mail is typed as well.
		assertTrue(!shown(guest, R.id.guestAccountSubmitButton));
		type(guest, R.id.guestAccountEmail, "dave@example.com");
		click(guest.findViewById(R.id.guestAccountSubmitButton));
		assertEquals(guest.getString(R.string.alert_user_already_exists), latestAlertMessage());
		// A taken name gives an alert, and the form stays open.
		assertTrue(!guest.isFinishing());

		type(guest, R.id.guestAccountUsername, "dave");
		click(guest.findViewById(R.id.guestAccountSubmitButton));
		// The typed password is handed back to the caller in the result intent.
		assertEquals("se<cret", shadowOf(guest).getResultIntent().getStringExtra(CreateGuestUserActivity.PARAMETER_PASSWORD));
		returnAndCheckLoggedIn(main, guest, request[0], "dave");
	}

	@Test
	public void cancelsOrCreatesGuestAccountFromEmailOnly() throws Exception {
		// Switches login creation to automatic, where the form hides the username and password
		// fields.
		startGateway("<logincreatemethod>manual</logincreatemethod>", "<logincreatemethod>auto</logincreatemethod>");
		MainActivity main = openAccount();
		Intent[] request = new Intent[1];
		Activity guest = openGuestForm(main, request);
		click(guest.findViewById(R.id.guestAccountCancelButton));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(guest).getResultCode());
		assertNull(shadowOf(guest).getResultIntent());
		// Cancel returns RESULT_CANCELED with no intent, and the login section stays.
		shadowOf(main).receiveResult(request[0], Activity.RESULT_CANCELED, null);
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);

		guest = openGuestForm(main, request);
		assertTrue(!shown(guest, R.id.guestAccountUsername) && !shown(guest, R.id.guestAccountPassword));
		type(guest, R.id.guestAccountEmail, "alice@example.com");
		click(guest.findViewById(R.id.guestAccountSubmitButton));
		// An e-mail already in use is refused with the same alert as a taken name.
		assertEquals(guest.getString(R.string.alert_user_already_exists), latestAlertMessage());

		type(guest, R.id.guestAccountEmail, "erin@example.com");
		click(guest.findViewById(R.id.guestAccountSubmitButton));
		// Automatic creation returns a non-empty password that the user never typed.
		assertTrue(!shadowOf(guest).getResultIntent().getStringExtra(CreateGuestUserActivity.PARAMETER_PASSWORD).isEmpty());
		// The new account's name is guest1, not anything taken from the e-mail.
		returnAndCheckLoggedIn(main, guest, request[0], "guest1");
	}

	@Test
	public void failuresAfterTheScreenEndedShowNoAlert() throws Exception {
		startGateway();
		MainActivity main = openAccount();
		type(main, R.id.usernameTextField, "alice");
		type(main, R.id.passwordTextField, "alice123");
		// failAfterScreenEnds must give an empty list for each of three actions: the login, the
		// form's submit, and a GuestUserCreator called directly.
		assertEquals(List.of(), failAfterScreenEnds(controller, () -> main.findViewById(R.id.loginButton).performClick()));

		// Built without an intent, unlike in openGuestForm.
		ActivityController<CreateGuestUserActivity> form = Robolectric.buildActivity(CreateGuestUserActivity.class).setup();
		type(form.get(), R.id.guestAccountUsername, "dave");
		assertEquals(List.of(), failAfterScreenEnds(form, () -> form.get().findViewById(R.id.guestAccountSubmitButton).performClick()));

		ActivityController<CreateGuestUserActivity> creating = Robolectric.buildActivity(CreateGuestUserActivity.class).setup();
		assertEquals(List.of(), failAfterScreenEnds(creating, () -> new GuestUserCreator(creating.get()) {
			@Override
			public void onUserCreated(String userName, String password) {}
		}.create("dave", "secret", "dave@example.com")));
	}

	@Test
	public void showsBalance() throws Exception {
		startGateway();
		login("alice");
		MainActivity main = openAccount();
		assertTrue(shown(main, R.id.balanceLabel));
		assertTrue(shown(main, R.id.balanceValueLabel));
		// The balance is shown as text, for example 12.50 for alice.
		assertEquals("12.50", text(main, R.id.balanceValueLabel));
	}

	@Test
	public void hidesBalanceAndGuestButtonAsConfigured() throws Exception {
		// Turns off both the balance display and guest creation.
		startGateway("<webshowbalance>true</webshowbalance>", "<webshowbalance>false</webshowbalance>",
				"<logincreateenabled>true</logincreateenabled>", "<logincreateenabled>false</logincreateenabled>");
		MainActivity main = openAccount();
		assertTrue(!shown(main, R.id.createUserAccountButton));
		type(main, R.id.usernameTextField, "bob");
		type(main, R.id.passwordTextField, "bob456");
		click(main.findViewById(R.id.loginButton));
		assertEquals("bob", text(main, R.id.usernameLabel));
		assertTrue(!shown(main, R.id.balanceLabel) && !shown(main, R.id.balanceValueLabel));
		// With the balance off, the gateway is never asked for it.
		assertTrue(!gateway.actions().contains("getuserbalance"));
	}

	@Test
	public void logsOut() throws Exception {
		startGateway();
		login("carol");
		MainActivity main = openAccount();
		click(main.findViewById(R.id.logoutButton));
		// Logout calls the gateway, clears the stored username to "", and returns to the login
		// section.
		assertTrue(gateway.actions().contains("logoutmobileauth"));
		assertEquals("", Statics.getPrefsUsername(prefs()));
		assertEquals(main.getString(R.string.info_logout_successful), latestToast());
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
		assertTrue(main.findViewById(R.id.usernameTextField).isShown());

		// The user leaves while a login's answer is on its way: there is nothing to show it in.
		type(main, R.id.usernameTextField, "alice");
		type(main, R.id.passwordTextField, "wrong");
		leaveBeforeReply(() -> main.findViewById(R.id.loginButton).performClick());
		// The request was still sent, even though its screen was gone.
		assertTrue(gateway.actions().contains("validateuser"));

		// ... or a logout's: the user is logged out all the same.
		login("carol");
		MainActivity again = openAccount();
		leaveBeforeReply(() -> again.findViewById(R.id.logoutButton).performClick());
		// The username is cleared even though the reply came after the screen had ended.
		assertEquals("", Statics.getPrefsUsername(prefs()));
	}

	@Test
	public void addsReleaseCodeThatOutlivesRestart() throws Exception {
		startGateway("<printmode>privacy-authentication</printmode>", "<printmode>privacy-releasecode</printmode>");
		MainActivity main = openAccount();
		// privacy-releasecode mode puts the release code section in the Account tab.
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof ReleaseCodeFragment);
		click(main.findViewById(R.id.addRelCodeButton));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("4711");
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("4711", text(main, R.id.recentRelCodesText));
		// The codes are kept in one preference string, in which this code is followed by a
		// semicolon.
		assertTrue(prefs().getString(Statics.PREFS_RELEASECODES, "").startsWith("4711;"));

		restart();
		// Clears a static cache through reflection, so the check after the restart reads the codes
		// back from the preferences rather than from memory.
		Field cached = Statics.class.getDeclaredField("releaseCodeQueue");
		cached.setAccessible(true);
		cached.set(null, null);
		main = openAccount();
		assertEquals("4711", text(main, R.id.recentRelCodesText));
	}
}
