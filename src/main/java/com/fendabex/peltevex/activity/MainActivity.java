/*
 * Builds the four sections, prepares quick-id data on the first start, registers for server config
 * changes and, when launched with ACTION_SEND or ACTION_VIEW, drives the open-in workflow. Each
 * resume fetches the server config, and its arrival fires the change event and starts the workflow
 * once. The results of the sub-activities then pick a printer, optionally pick options, and send
 * the document. The static cameFromSubActivity keeps the resume that follows a result from
 * fetching again. On every config change the Account section is chosen again from the print mode
 * and the registration.
 */
package com.fendabex.peltevex.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IServerConfigChangedListener;
import com.fendabex.peltevex.factory.ResourceManagerFactory;
import com.fendabex.peltevex.fragment.main.AccountLoggedInFragment;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;
import com.fendabex.peltevex.fragment.main.HelpFragment;
import com.fendabex.peltevex.fragment.main.MyJobsFragment;
import com.fendabex.peltevex.fragment.main.ReleaseCodeFragment;
import com.fendabex.peltevex.fragment.main.SettingsFragment;
import com.fendabex.peltevex.fragment.main.SettingsFragmentHelper;
import com.fendabex.peltevex.mdm.Restrictions;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.OpenInWorkflow;
import com.fendabex.peltevex.util.OpenInWorkflowDelegate;
import com.fendabex.peltevex.util.ServerConfigRetriever;
import com.fendabex.peltevex.util.Statics;
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2.ReleaseConfig2;
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import evremex.EvreMex;

/**
 * The launcher: the sections My jobs, Account, Settings and Help. Started with a shared document
 * or link, it runs the open-in workflow once the server config is in.
 */
public class MainActivity extends Activity implements IServerConfigChangedListener, OpenInWorkflowDelegate {

	/**
	 * Set when a sub-activity returns; the resume that follows keeps the server config it has.
	 */
	public static boolean cameFromSubActivity = false;

	private Logger log = LoggerFactory.getLogger(getClass());

	public SectionsPagerAdapter mSectionsPagerAdapter;

	private SharedPreferences prefs;

	private OpenInWorkflow openInWorkflow;
	/**
	 * Set the first time the config arrives in open-in mode, so later fetches, one each resume,
	 * don't start the workflow again.
	 */
	private boolean openInStarted = false;
	/**
	 * The printer chosen under request 100, kept until the options screen returns under request
	 * 200.
	 */
	private String openInPrinterId;

	public class SectionsPagerAdapter extends SectionsAdapter {

		public Fragment mSectionMyJobs = MyJobsFragment.newInstance();
		/**
		 * Chosen from whatever config Settings holds at this point; before any config has arrived,
		 * the print mode getter gives its default.
		 */
		public Fragment mSectionAccount = pickAccountSection(null);
		public Fragment mSectionSettings = SettingsFragment.newInstance();
		public Fragment mSectionHelp = HelpFragment.newInstance();

		SectionsPagerAdapter() {
			// The title order must match the positions that getItem returns.
			super(MainActivity.this, R.string.section_my_jobs, R.string.section_account, R.string.section_settings, R.string.section_help);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0: return mSectionMyJobs;
				case 1: return mSectionAccount;
				case 2: return mSectionSettings;
				// Any position past 2 gives Help.
				default: return mSectionHelp;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sections);

		// Must run before ResourceManagerFactory.get() below, which returns null until a context
		// has been set.
		ResourceManagerFactory.setContext(this);
		prefs = Statics.getPrefs(this);

		if (Statics.isFirstStart(prefs)) {
			try {
				ResourceManagerFactory.get().prepareDefaultQuickIdData();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			// Cleared even when the preparation failed, so it is tried on the first start only.
			prefs.edit().putBoolean(Statics.PREFS_FIRST_START, false).apply();
		}

		// Must come before the adapter below: listeners are called in registration order, and the
		// adapter's show registers the sections that listen.
		EventHandler.get().registerServerChangedListener(this);
		mSectionsPagerAdapter = new SectionsPagerAdapter();
		mSectionsPagerAdapter.show(0);

		String action = getIntent().getAction();
		// The static flag is set on every create, so a normal launch clears a value left behind by
		// an earlier open-in start.
		Statics.isOpenInContext = Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action);
		if (Statics.isOpenInContext) {
			openInWorkflow = new OpenInWorkflow(this, this);
			openInWorkflow.initWorkflow(getIntent());
		}

		startMdm();
	}

	private void startMdm() {
		EvreMex mdm = new EvreMex() {
			@Override
			public Activity getActivity() {
				return MainActivity.this;
			}

			@Override
			public void onSDKInitialized() {
				log.debug("MDM initialized.");
			}

			@Override
			public void onConfigurationApplied() {
				log.debug("MDM configuration applied.");
			}
		};
		mdm.initSDK();

		// No real MDM: the managed configuration comes through the RestrictionsManager, once.
		if (!mdm.isRealMdm() && !Statics.restrictionsApplied) {
			// Static, so the restrictions are applied once per process rather than once per
			// activity instance.
			Statics.restrictionsApplied = true;
			new Restrictions(this).apply();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The resume that follows onActivityResult skips the fetch; the flag is reset so that the
		// next resume fetches again.
		if (cameFromSubActivity) {
			cameFromSubActivity = false;
		} else if (Statics.hasGatewayDetails(prefs)) {
			retrieveServerConfig();
		} else if (openInWorkflow != null) {
			// Open-in without gateway details: the user is told that settings are missing, and
			// nothing is fetched.
			SettingsFragmentHelper.Companion.showSettingsMissingMessage(this, prefs);
		}
	}

	private void retrieveServerConfig() {
		new ServerConfigRetriever(this) {
			@Override
			public void onServerConfigRetrieved() {
				// Fired before the workflow starts, so onServerConfigChanged has already set the
				// Statics flags that onActivityResult reads later.
				EventHandler.get().fireServerConfigChanged();

				if (openInWorkflow != null && !openInStarted) {
					openInStarted = true;
					if (openInWorkflow.isLoginRequired())
						openInWorkflow.showLoginDialog();
					else
						openInWorkflow.startSelectOutputPrinterActivity();
				}
			}

			@Override
			public void onError(String errMsg) {
				// Qualified because, inside the anonymous retriever, onError would name the
				// retriever's own method.
				MainActivity.this.onError(errMsg);
			}
		}.retrieve();
	}

	/**
	 * Returns the given fragment when it already has the wanted type, so the adapter sees the same
	 * object and leaves it in place. For example, in privacy-releasecode mode with a
	 * ReleaseCodeFragment shown, that same fragment comes back. A switch to another mode while
	 * registered gives a new AccountLoggedInFragment.
	 */
	private Fragment pickAccountSection(Fragment shown) {
		try {
			// A parse error falls through to the registration checks, as if the mode were any
			// other.
			if (Settings.get().getServerConfig().getPrintMode() == ReleaseConfig2.Privacy_ReleaseCode)
				return shown instanceof ReleaseCodeFragment ? shown : ReleaseCodeFragment.newInstance();
		} catch (XmlResultParseException e) {
			log.error(e.getMessage(), e);
		}

		if (Statics.hasValidRegistration(prefs))
			return shown instanceof AccountLoggedInFragment ? shown : AccountLoggedInFragment.newInstance();

		return shown instanceof AccountLoginFragment ? shown : AccountLoginFragment.newInstance();
	}

	@Override
	public void onServerConfigChanged() {
		// Heard first of all listeners: the flags that mirror the config are set before the sections refresh.
		try {
			XmlResultServerConfig config = Settings.get().getServerConfig();
			Statics.isMobileShowRelease = config.isMobileShowRelease();
			Statics.isMobileShowHistory = config.isMobileShowHistory();
			Statics.isMobileShowAdvOptionsOnSubmit = config.isMobileShowAdvOptionsOnSubmit();
		} catch (XmlResultParseException e) {
			log.error(e.getMessage(), e);
		}
		// The same fragment leaves the transaction unchanged, while a new one makes show remove
		// the old fragment and add it.
		mSectionsPagerAdapter.mSectionAccount = pickAccountSection(mSectionsPagerAdapter.mSectionAccount);
		mSectionsPagerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set for every result, even outside open-in, so the onResume that follows doesn't fetch
		// again.
		cameFromSubActivity = true;

		if (openInWorkflow == null)
			return;

		// A cancelled step, whether printer or options, ends the whole activity.
		if (resultCode != RESULT_OK) {
			onOpenInWorkflowCancelled();
		} else if (requestCode == 100) {
			// Request 100 is the printer pick and request 200 the output options step.
			openInPrinterId = data.getStringExtra("parameter_printerid");
			if (Statics.isMobileShowAdvOptionsOnSubmit)
				openInWorkflow.startSelectOutputOptionsActivity();
			else
				openInWorkflow.sendDocumentForPrinting(openInPrinterId, new PrintOutputOptions());
		} else if (requestCode == 200) {
			openInWorkflow.sendDocumentForPrinting(openInPrinterId, (PrintOutputOptions) data.getSerializableExtra("printoutputoptions"));
		}
	}

	@Override
	protected void onDestroy() {
		// Reset because the field is static and would otherwise outlive this instance.
		cameFromSubActivity = false;
		// EventHandler is a process-wide singleton holding its listeners, so the activity and each
		// of its sections must be removed from it here.
		EventHandler.get().unregisterServerChangedListener(this);
		mSectionsPagerAdapter.unregisterSections();
		super.onDestroy();
	}

	// ************************ O P E N   I N   W O R K F L O W   D E L E G A T E ************************

	@Override
	public void onError(String errMsg) {
		AlertHelper.newAlertDialog(this, "", errMsg, getString(R.string.misc_ok)).show();
	}

	@Override
	public void onUserLoggedIn() {
		// After a login through the dialog, the workflow goes on to the printer pick, just as when
		// no login is needed.
		openInWorkflow.startSelectOutputPrinterActivity();
	}

	@Override
	public void onOpenInWorkflowCancelled() {
		finish();
	}

	@Override
	public void onOpenInWorkflowFinished() {
		finish();
	}
}
