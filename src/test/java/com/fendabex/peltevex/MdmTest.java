/*
 * Drives the managed configuration path. A test puts a restrictions bundle carrying host, port,
 * user and API key on the RestrictionsManager shadow and starts MainActivity. It then waits until
 * no progress dialog is showing before reading the shared preferences the values were copied into.
 * Statics.restrictionsApplied gates each application, so tests clear it to act as a new process. A
 * configured user is checked with a validateusername call to the stub, and one the gateway does
 * not know ends up logged out. The last test reads the restriction schema declared in the
 * manifest.
 */
package com.fendabex.peltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.fragment.main.AccountLoggedInFragment;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;
import com.fendabex.peltevex.mdm.IAppConfigApply;
import com.fendabex.peltevex.mdm.MdmSettings;
import com.fendabex.peltevex.util.Statics;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The managed configuration (MDM) that MainActivity applies at start. */
public class MdmTest extends AppTest {

	@Test
	public void managedConfigurationSetsGatewayAndValidatesUser() throws Exception {
		// The stub requires API key k1, so later calls only succeed if the configured key reaches
		// the preferences.
		startGateway("apikey=\"\"", "apikey=\"k1\"");
		// Clearing the preferences removes the host and port startGateway wrote, so any gateway
		// setting afterwards can only come from the managed configuration.
		prefs().edit().clear().commit();
		setManagedConfiguration(config("127.0.0.1", port, "alice", "k1"));

		MainActivity main = startMain();
		waitForBackgroundWork();
		assertEquals("127.0.0.1", Statics.getPrefsGatewayHost(prefs()));
		assertEquals(port, Statics.getPrefsGatewayPort(prefs()));
		assertEquals("k1", Statics.getPrefsApiKey(prefs()));
		assertEquals("alice", Statics.getPrefsUsername(prefs()));
		// The stub's action log shows that the configured user was checked against the gateway.
		assertTrue(gateway.actions().contains("validateusername"));
		assertNull(latestAlertMessage());
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoggedInFragment);

		// Once per process: a later start leaves a changed configuration alone.
		setManagedConfiguration(config("127.0.0.1", port, "mallory", "k1"));
		// The first activity is ended before the next start; startMain then replaces the
		// controller field, so teardown ends only the newest one.
		controller.pause().stop().destroy();
		startMain();
		waitForBackgroundWork();
		assertEquals("alice", Statics.getPrefsUsername(prefs()));

		// The next process applies it: the gateway doesn't know mallory, so she is logged out.
		controller.pause().stop().destroy();
		// Clearing the flag by hand is what lets the changed configuration apply on this start.
		Statics.restrictionsApplied = false;
		main = startMain();
		waitForBackgroundWork();
		// An empty stored username is how the logout shows in the preferences.
		assertEquals("", Statics.getPrefsUsername(prefs()));
		openTab(main, 1);
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
		assertTrue(main.findViewById(R.id.usernameTextField).isShown());
	}

	@Test
	public void hostWithoutPortOrNoConfigurationAppliesNothing() throws Exception {
		startGateway();
		login("bob");
		// A host without a port is incomplete; the loop also tries an empty bundle, and both must
		// leave the host, port and user written by startGateway and login untouched.
		Bundle hostOnly = new Bundle();
		hostOnly.putString("GwHostKey", "localhost");
		for (Bundle managed : new Bundle[] { hostOnly, new Bundle() }) {
			// Reset each round so that every bundle gets its own chance to apply.
			Statics.restrictionsApplied = false;
			setManagedConfiguration(managed);
			startMain();
			waitForBackgroundWork();
			controller.pause().stop().destroy();
			assertEquals("127.0.0.1", Statics.getPrefsGatewayHost(prefs()));
			assertEquals(port, Statics.getPrefsGatewayPort(prefs()));
			assertEquals("bob", Statics.getPrefsUsername(prefs()));
		}
		// Each controller was already destroyed in the loop; clearing the field keeps the shared
		// teardown from destroying it again.
		controller = null;
		// Neither round triggered a user check.
		assertFalse(gateway.actions().contains("validateusername"));
	}

	@Test
	public void settingsAppliedWithAppContextValidateTheUser() throws Exception {
		startGateway();
		MdmSettings settings = new MdmSettings();
		settings.setUser("mallory");
		// Applying settings from the application context, with no activity, still runs the user
		// check; the test polls the looper until the username has been cleared.
		IAppConfigApply.Companion.applySettings(context(), settings);
		// The gateway doesn't know mallory: the check logs her out.
		waitFor(() -> Statics.getPrefsUsername(prefs()).isEmpty());
		assertTrue(gateway.actions().contains("validateusername"));
	}

	@Test
	public void manifestNamesTheSchemaWithTheFourKeys() throws Exception {
		Bundle meta = context().getPackageManager().getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA).metaData;
		// The manifest meta-data must point at the restrictions XML for RestrictionsManager to
		// find the schema.
		assertEquals(R.xml.app_restrictions, meta.getInt(RestrictionsManager.META_DATA_APP_RESTRICTIONS));

		List<RestrictionEntry> entries = ((RestrictionsManager) context().getSystemService(Context.RESTRICTIONS_SERVICE))
				.getManifestRestrictions(context().getPackageName());
		// The key check below goes by position, so it relies on the order of entries in the
		// schema.
		assertEquals(4, entries.size());
		String[] keys = { "GwHostKey", "GwPortKey", "GwUserKey", "GwApiKey" };
		for (int i = 0; i < 4; i++)
			assertEquals(keys[i], entries.get(i).getKey());
		// Restrictions reads the port with getInt.
		assertEquals(RestrictionEntry.TYPE_INTEGER, entries.get(1).getType());
	}

	/**
	 * Builds a bundle with all four keys; the port goes in with putInt, matching the integer type
	 * the schema declares.
	 */
	private static Bundle config(String host, int port, String user, String apiKey) {
		Bundle b = new Bundle();
		b.putString("GwHostKey", host);
		b.putInt("GwPortKey", port);
		b.putString("GwUserKey", user);
		b.putString("GwApiKey", apiKey);
		return b;
	}

	/** The MDM's config retrieval and user check run beside the activity's own: wait for every progress dialog. */
	private void waitForBackgroundWork() {
		// Unlike the shared idle helper, which only looks at the latest dialog, this checks every
		// shown dialog, since an earlier progress dialog may still show beneath a later one.
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && d.isShowing())
					return false;
			return true;
		});
	}
}
