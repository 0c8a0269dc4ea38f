/*
 * Shows the user's print jobs from the gateway in a list that switches between a recent view and a
 * history view. It lets the user select recent jobs and print or delete them, and scan a printer
 * QR code to choose where they print. Fetching and printing run on background threads that post a
 * Message to one of three Handlers; these dismiss the shared progress dialog, then rebuild the
 * list or show an error. The click listeners, the handlers and updateUI share the selection list,
 * the scanned printer and the middle-toolbar state, and updateUI recomputes the toolbar after each
 * change. Printing passes through a confirmation dialog and then goes to the scanned printer, or
 * to a printer picked in another activity and returned through onActivityResult.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peltevex.mobilegateway.connectivity.IGatewayClient;
import com.peltevex.mobilegateway.connectivity.request.PrintContext;
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;
import com.peltevex.mobilegateway.connectivity.result.Printer;
import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultJobs;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.connectivity.result.XmlResultReleaseConfig2.ReleaseConfig2;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.activity.JobDetailsActivity;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.activity.PrinterManagerActivity;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IServerConfigChangedListener;
import com.fendabex.peltevex.factory.GatewayClientFactory;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.PrintJobDeleter;
import com.fendabex.peltevex.util.PrinterRetriever;
import com.fendabex.peltevex.util.QrCodeScanner;
import com.fendabex.peltevex.util.QrCodeScannerResult;
import com.fendabex.peltevex.util.Statics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives server-config changes and QR scan results as callbacks, besides the usual fragment
 * lifecycle.
 */
public class MyJobsFragment extends Fragment implements IServerConfigChangedListener, QrCodeScannerResult {

	private Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Roles of the middle toolbar button; tlbMiddleState holds one of them, and the button's click
	 * listener acts on it: print the selection, start a QR scan, or do nothing when undefined.
	 */
	private final int TLB_MIDDLE_UNDEFINED_STATE = 0;
	private final int TLB_MIDDLE_PRINT_STATE = 1;
	private final int TLB_MIDDLE_SCAN_STATE = 2;

	private int tlbMiddleState = TLB_MIDDLE_UNDEFINED_STATE;

	/**
	 * IDs of the jobs selected in the recents list; rows compare against it to draw their
	 * highlight, and it is cleared when the view switches, after deletes and after a successful
	 * print.
	 */
	private List<String> selectedJobIds = new ArrayList<String>();

	private SharedPreferences prefs;
	private ProgressDialog progressDialog;
	private Button tlbLeftBtn;
	private Button tlbRightBtn;
	private Button tlbMiddleBtn;
	private RadioButton recentsBtn;
	private RadioButton historyBtn;
	private ListView jobListView;

	/**
	 * Output options for the current print request; printJobs sets them and the background thread
	 * in doPrintJobs reads them, so they must be set before doPrintJobs starts.
	 */
	private PrintOutputOptions printOutputOptions;

	/**
	 * Printer chosen by QR scan; while non-null, a confirmed print goes straight to it instead of
	 * opening the printer picker, and a successful print clears it.
	 */
	private Printer scannedPrinter;

	/**
	 * Set once onViewCreated has looked up every view; refresh and updateUI return early until
	 * then, since both touch the buttons and the list.
	 */
	private boolean viewCreated = false;

	/**
	 * Tags put into Message.arg2 so the shared retrieval handler knows which list arrived: history
	 * results are filtered, and their rows get no details button and no selection.
	 */
	private final int HISTORY_CALL = 1;
	private final int RECENTS_CALL = 2;

	/**
	 * Feature switches copied from the server configuration by updateLocalSettings; the defaults
	 * of true hold until a config has been read.
	 */
	private boolean isShowHistory = true;
	private boolean isShowRelease = true;
	private boolean isShowQr = true;

	public static MyJobsFragment newInstance() {
		return new MyJobsFragment();
	}

	/**
	 * Reloads the jobs each time the fragment becomes visible, but only once the view exists,
	 * since the reload reads the radio buttons and replaces the list adapter.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser && viewCreated) {
			log.debug("visible: " + isVisibleToUser);
			refresh();
			updateUI();
		}
		super.setUserVisibleHint(isVisibleToUser);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_myjobs, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		log.debug("onViewCreated");

		prefs = Statics.getPrefs(getActivity());

		recentsBtn = (RadioButton) v.findViewById(R.id.recentButton);
		recentsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log.debug("Recent button clicked...");
				// Clearing the selection keeps no job ID from the previous list selected in the
				// new one.
				selectedJobIds.clear();
				if (checkValidity())
					retrieveRecentJobs();
			}
		});

		historyBtn = (RadioButton) v.findViewById(R.id.historyButton);
		historyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log.debug("History button clicked...");
				selectedJobIds.clear();
				if (checkValidity())
					retrieveHistoryJobs();
			}
		});

		tlbLeftBtn = (Button) v.findViewById(R.id.tlbLeftButton);
		tlbLeftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log.debug("Select all button on click.");
				selectedJobIds.clear();
				// Select all: clearing first and then adding each adapter item's ID leaves every
				// visible job in the list exactly once; the redraw then highlights every row.
				for (int i=0; i<jobListView.getAdapter().getCount(); i++)
					selectedJobIds.add(((PrintJob)jobListView.getAdapter().getItem(i)).getId());

				((ArrayAdapter)jobListView.getAdapter()).notifyDataSetChanged();
				updateUI();
			}
		});

		tlbRightBtn = (Button) v.findViewById(R.id.tlbRightBtn);
		tlbRightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				log.debug("Delete sel button on click.");
				// PrintJobDeleter removes the selected jobs; its jobsDeleted callback clears the
				// selection and reloads the list so the removed jobs drop out of view.
				new PrintJobDeleter(MyJobsFragment.this.getActivity()) {
					@Override
					public void jobsDeleted() {
						selectedJobIds.clear();
						updateUI();
						retrievePrintJobs();
					}
				}.deleteJobs(selectedJobIds);
			}
		});

		tlbMiddleBtn = (Button) v.findViewById(R.id.tlbMiddleButton);
		tlbMiddleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				log.debug("Middle button clicked!");
				// Acts on the role set by the last updateUI: with jobs selected it opens the print
				// confirmation with default output options; otherwise, with QR enabled, it starts
				// a scan whose result comes back through onQrCodeScannedSuccess.
				if (tlbMiddleState == TLB_MIDDLE_PRINT_STATE) {
					log.debug("Print button on click.");
					printJobs(new PrintOutputOptions());
				}
				else if (tlbMiddleState == TLB_MIDDLE_SCAN_STATE) {
					log.debug("scan printer on click");
					QrCodeScanner.INSTANCE.startScan(MyJobsFragment.this.getActivity(), MyJobsFragment.this);
				}
			}
		});

		jobListView = (ListView) v.findViewById(R.id.jobListView);

		// Registration lets onServerConfigChanged re-read the feature switches and redraw the
		// toolbar.
		EventHandler.get().registerServerChangedListener(this);

		if (getUserVisibleHint()) {
			log.debug("view is visible");
		}

		// Set before updateUI, which would otherwise return at once.
		viewCreated  = true;

		updateUI();
	}

	/**
	 * Decides whether a job fetch may start and shows the reason in a dialog when it may not. It
	 * returns false without a message in context mode, and with a message when gateway details are
	 * missing, when the config needs authentication and no valid registration exists, or in
	 * release-code mode with an empty release-code queue. A config parse failure is only logged,
	 * and the method then returns true.
	 */
	private boolean checkValidity() {

		if (Statics.isOpenInContext)
			return false;

		if (!Statics.hasGatewayDetails(prefs)) {
			SettingsFragmentHelper.Companion.showSettingsMissingMessage(getActivity(), prefs);
			return false;
		}

		try {
			ReleaseConfig2 rc = Settings.get().getServerConfig().getPrintMode();

			if (Settings.get().isAuthReleaseConfig() && !Statics.hasValidRegistration(prefs)) {
				AlertHelper.newAlertDialog(getActivity(), "", getString(R.string.info_txt_NoReg), getString(R.string.misc_ok)).show();
				return false;
			}

			if (rc == ReleaseConfig2.Privacy_ReleaseCode && Statics.getReleaseCodeQueue(getActivity()).size() == 0) {
				AlertHelper.newAlertDialog(getActivity(), "", getString(R.string.info_no_releasecodes), getString(R.string.misc_ok)).show();
				return false;
			}
		} catch (XmlResultParseException e) {
			log.error(e.getMessage());
		}

		return true;
	}

	public void refresh() {
		retrievePrintJobs();
	}

	/**
	 * Fetches the list for whichever radio button is checked. Beyond checkValidity it needs the
	 * settings to have been retrieved, then a non-empty release-code queue in release-code mode or
	 * a valid registration in any other mode; if a check fails nothing is fetched and the old list
	 * stays.
	 */
	private void retrievePrintJobs() {

		if (!viewCreated || !isAdded()) {
			log.warn("View not created or not added!");
			return;
		}

		if (checkValidity() && Statics.settingsRetrieved) {

			try {
				if (Settings.get().getServerConfig().getPrintMode() == ReleaseConfig2.Privacy_ReleaseCode) {
					if (Statics.getReleaseCodeQueue(getActivity()).size() == 0) {
						return;
					}
				}
				else {
					if (!Statics.hasValidRegistration(prefs))
						return;
				}

				if (recentsBtn.isChecked())
					retrieveRecentJobs();
				else
					retrieveHistoryJobs();

			} catch (XmlResultParseException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Receives the result of either fetch thread. Built with only a callback, the Handler runs on
	 * the Looper of the thread that constructed the fragment. It dismisses the dialog first, then
	 * shows the error text from msg.obj or builds a new adapter for the job list.
	 */
	private Handler printJobsRetrievedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			log.debug("print jobs handleMessage...");
			progressDialog.dismiss();
			// Left (the activity ended) while the jobs were on their way: nothing to show them in.
			if (!isAdded())
				return true;
			if (msg.arg1 == Statics.ERROR) {
				String msgStr = (String) msg.obj;
				AlertHelper.newAlertDialog(getActivity(), "", msgStr, getString(R.string.misc_ok)).show();
			}
			else {
				int callType = msg.arg2;

				// Only history results pass through filteredHistoryJobs; a recent list is shown as
				// received. arg2 is read only on success, where both fetch threads set it.
				final List<PrintJob> printJobs = callType == RECENTS_CALL ? (List<PrintJob>)msg.obj : filteredHistoryJobs((List<PrintJob>)msg.obj);

				// getView inflates every row fresh and does not reuse convertView, so the
				// listeners, visibility and colours are always set from scratch for the current
				// job.
				ArrayAdapter arrayAdapter = new ArrayAdapter<PrintJob>(getActivity(), R.layout.listview_printjob, printJobs) {
				      public View getView(int position, View convertView, ViewGroup parent) {

						LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.listview_printjob, parent, false);
						TextView labelView = (TextView) view.findViewById(R.id.favoriteRowLabel);
						TextView valueView = (TextView) view.findViewById(R.id.jobRowValue);

						final PrintJob job = getItem(position);

						ImageButton detailsButton = (ImageButton) view.findViewById(R.id.detailsRowButton);
						// Recent rows get a details button that opens JobDetailsActivity with
						// request code 110; history rows keep its space but hide it.
						if (callType == RECENTS_CALL) {
							detailsButton.setVisibility(View.VISIBLE);
							detailsButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startJobDetailsActivity(job);
								}
							});
						}
						else {
							detailsButton.setVisibility(View.INVISIBLE);
						}

						labelView.setText(job.getName());
						valueView.setText(String.format("Pages: %d, date: %s", job.getPages(), SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(job.getDate())));

						// The highlight follows selectedJobIds, so each change to the selection
						// needs notifyDataSetChanged to repaint the rows.
						boolean isSelected = selectedJobIds.contains(job.getId());
						view.setSelected(isSelected);
						if (isSelected)
							view.setBackgroundColor(getResources().getColor(R.color.pressed_color));
						else
							view.setBackgroundColor(getResources().getColor(R.color.default_color));

						if (callType == RECENTS_CALL) {
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Tapping a recent row toggles its ID in the selection, then
									// redraws the rows and the toolbar so the print and delete
									// buttons appear or disappear.
									if (!selectedJobIds.contains(job.getId())) {
										log.debug("adding to selected jobs");
										selectedJobIds.add(job.getId());
									}
									else {
										log.debug("removing from selected jobs");
										selectedJobIds.remove(job.getId());
									}

									notifyDataSetChanged();
									updateUI();
								}
							});
						}
				        return view;
				    }};


				jobListView.setAdapter(arrayAdapter);
			}

			updateUI();
			return true;
		}
	});

	/**
	 * Shows a non-cancelable progress dialog, then queries the gateway on a new thread: by the
	 * comma-separated release codes in release-code mode, otherwise by the stored username. The
	 * finally block posts the message whatever happens, so the handler always dismisses the
	 * dialog. Errors from the result or from an exception go into arg1 with their text in obj.
	 */
	private void retrieveRecentJobs() {

		progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_retrieving_jobs), true, false);

		Thread thr = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try {
					log.debug("calling retrieve print jobs...");

					IGatewayClient client = GatewayClientFactory.gwClientFromPrefs(prefs);

					XmlResultJobs jobsResult = null;

					if (Settings.get().getServerConfig().getPrintMode() == ReleaseConfig2.Privacy_ReleaseCode)
						jobsResult = client.printJobsForReleaseCode(Statics.getReleaseCodeQueue(getActivity()).releaseCodesAsCommaSeparatedString());
					else
						jobsResult = client.printJobsForUser(Statics.getPrefsUsername(prefs));

					log.debug("calling retrieve print jobs...done");

					if (jobsResult.isError()) {
						log.error("Got error from api call: " + jobsResult.getErrorMessage());
						msg.arg1 = Statics.ERROR;
						msg.obj = jobsResult.getErrorMessage();
					}
					else {
						log.debug("Api call success.");
						msg.arg1 = Statics.SUCCESS; // status success
						msg.arg2 = RECENTS_CALL;
						msg.obj = jobsResult.getJobs();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					msg.arg1 = Statics.ERROR;
					msg.obj = e.getMessage();
				} finally {
					printJobsRetrievedHandler.sendMessage(msg);
				}
			}
		});
		thr.start();
	}

	/**
	 * Same flow as retrieveRecentJobs but with the history calls and the HISTORY_CALL tag, so the
	 * handler filters the result and disables row selection.
	 */
	private void retrieveHistoryJobs() {

		progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_retrieving_jobs), true, false);

		Thread thr = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try {
					log.debug("calling retrieve history print jobs...");

					IGatewayClient client = GatewayClientFactory.gwClientFromPrefs(prefs);

					XmlResultJobs jobsResult = null;

					if (Settings.get().getServerConfig().getPrintMode() == ReleaseConfig2.Privacy_ReleaseCode)
						jobsResult = client.historyPrintJobsForReleaseCode(Statics.getReleaseCodeQueue(getActivity()).releaseCodesAsCommaSeparatedString());
					else
						jobsResult = client.historyPrintJobsForUser(Statics.getPrefsUsername(prefs));

					log.debug("calling retrieve history print jobs...done");

					if (jobsResult.isError()) {
						log.error("Got error from api call: " + jobsResult.getErrorMessage());
						msg.arg1 = Statics.ERROR;
						msg.obj = jobsResult.getErrorMessage();
					}
					else {
						log.debug("Api call success.");
						msg.arg1 = Statics.SUCCESS; // status success
						msg.arg2 = HISTORY_CALL;
						msg.obj = jobsResult.getJobs();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					msg.arg1 = Statics.ERROR;
					msg.obj = e.getMessage();
				} finally {
					printJobsRetrievedHandler.sendMessage(msg);
				}
			}
		});
		thr.start();
	}

	/**
	 * Removes jobs with status 50, 55 or 95.
	 */
	private List<PrintJob> filteredHistoryJobs(List<PrintJob> jobs) {

		// Builds a new list and leaves the input untouched; a null input yields an empty list.
		List<PrintJob> filteredJobs = new ArrayList<PrintJob>();

		if (jobs != null) {
			for (PrintJob job : jobs) {
				if (job.getStatus() != 50 && job.getStatus() != 55 && job.getStatus() != 95)
					filteredJobs.add(job);
			}
		}

		return filteredJobs;
	}


	/**
	 * Stores the options for doPrintJobs, then asks for confirmation, showing the number of
	 * selected jobs. On OK it prints at once to the scanned printer if there is one, or else opens
	 * the printer picker; cancel leaves the selection as it is. The ID list is copied so later
	 * selection changes do not alter the jobs being printed.
	 */
	private void printJobs(PrintOutputOptions outputOptions) {
		log.debug("printJob");

		printOutputOptions = outputOptions;
		AlertHelper.newAlertDialog(
				getActivity(),
				getString(R.string.misc_confirm),
				String.format(getString(R.string.request_printXjobs), selectedJobIds.size()),
				getString(R.string.misc_ok),
				getString(R.string.misc_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						log.debug("clicked: " + which);
						if (which == DialogInterface.BUTTON_POSITIVE) {

							if (scannedPrinter != null)
								doPrintJobs(new ArrayList<String>(selectedJobIds), scannedPrinter.getId());
							else
								startPrinterManagerActivity();

						}
					}
				}
		).show();
	}

	/**
	 * Opens the printer picker with request code 100 and tells it whether to offer QR scanning;
	 * onActivityResult prints to the printer it returns.
	 */
	private void startPrinterManagerActivity() {

		Intent i = new Intent(MyJobsFragment.this.getActivity(), PrinterManagerActivity.class);
		i.putExtra("parameter_context", false);
		i.putExtra("parameter_qr_enabled", isShowQr);
		startActivityForResult(i, 100);
	}

	/**
	 * Request code 110; onActivityResult treats result 2 from the details screen as print with the
	 * returned options and result 1 as delete.
	 */
	private void startJobDetailsActivity(PrintJob job) {

		Intent i = new Intent(MyJobsFragment.this.getActivity(), JobDetailsActivity.class);
		i.putExtra("printjob", job);
		startActivityForResult(i, 110);
	}

	/**
	 * Prints the jobs one at a time on a background thread, getting a new client for each job. A
	 * job that fails posts its error to jobPrintedErrorHandler, and the loop goes on. The success
	 * message goes to jobsPrintedHandler only when the last job succeeds; an exception stops the
	 * loop and reports through that same handler. Example: with three jobs where the second fails,
	 * the user sees one error alert, and because the third succeeds with done at 3, the selection
	 * is cleared and the list reloads.
	 */
	private void doPrintJobs(final List<String> jobIds, final String printerId) {

		progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_printing_jobs), true, false);

		Thread thr = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try {
					log.debug(String.format("printing %d jobs", jobIds.size()));
					int done = 0;
					for (String jobId : jobIds) {

						IGatewayClient client = GatewayClientFactory.gwClientFromPrefs(prefs);

						log.debug("calling print job...");
						XmlResult jobResult = client.printJobToPrinter(jobId, printerId, printOutputOptions);
						log.debug("calling print job...done");

						done++;

						if (jobResult.isError()) {
							log.error("Got error from api call: " + jobResult.getErrorMessage());
							msg.arg1 = Statics.ERROR;
							msg.obj = jobResult.getErrorMessage();
							jobPrintedErrorHandler.sendMessage(msg);
							// a sent message cannot be sent again
							msg = new Message();
						}
						else {

							// done counts every attempt, failed ones included, so it reaches
							// jobIds.size() on the last job whatever happened before.
							if (done == jobIds.size()) { // final job done
								log.debug("Api call success.");
								msg.arg1 = Statics.SUCCESS;
								jobsPrintedHandler.sendMessage(msg);
							}
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					msg.arg1 = Statics.ERROR;
					msg.obj = e.getMessage();
					jobsPrintedHandler.sendMessage(msg);
				}
			}
		});
		thr.start();
	}

	/**
	 * Shows the error for a single failed job; it dismisses the progress dialog but leaves the
	 * selection and the list unchanged.
	 */
	private Handler jobPrintedErrorHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			log.debug("job printed error...");

			progressDialog.dismiss();
			// Left (the activity ended) while the jobs were printing: nothing to show it in.
			if (!isAdded())
				return true;

			if (msg.arg1 == Statics.ERROR) {
				String msgStr = (String) msg.obj;
				AlertHelper.newAlertDialog(getActivity(), "", msgStr, getString(R.string.misc_ok)).show();
			}

			return true;
		}
	});

	/**
	 * Final print outcome: on success it clears the selection and the scanned printer, so the next
	 * print asks for a printer again, then reloads the list.
	 */
	private Handler jobsPrintedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			log.debug("jobs printed...");
			progressDialog.dismiss();
			// Left (the activity ended) while the jobs were printing: nothing to show it in.
			if (!isAdded())
				return true;
			if (msg.arg1 == Statics.ERROR) {
				String msgStr = (String) msg.obj;
				AlertHelper.newAlertDialog(getActivity(), "", msgStr, getString(R.string.misc_ok)).show();
			}
			else {
				selectedJobIds.clear();
				resetScannedPrinter();
				updateUI();
				retrievePrintJobs();
			}
			return true;
		}
	});

	/**
	 * Handles the results of the QR scanner, the job details screen (110) and the printer picker
	 * (100). It first records that control came back from a sub-activity. The scanner then gets
	 * the first look, and the method stops if the scanner consumes the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		log.debug("onActivityResult: {}", requestCode);
		MainActivity.cameFromSubActivity = true;

		if (QrCodeScanner.INSTANCE.onActivityResult(this, getActivity(), requestCode, resultCode, data))
			return;

		if (requestCode == 110) {
			if (resultCode == 2) {
				String jobId = data.getExtras().getString("printjobid");
				PrintOutputOptions outputOptions = (PrintOutputOptions)data.getExtras().getSerializable("printoutputoptions");

				log.debug("jobId: " + jobId);
				log.debug("outputOptions: " + outputOptions);

				selectedJobIds.clear();
				// The single job from the details screen replaces the selection, so the
				// confirmation counts one job and the print sends only that one.
				selectedJobIds.add(jobId);
				printJobs(outputOptions);
			}
			else if (resultCode == 1) {
				String jobId = data.getExtras().getString("printjobid");
				log.debug("jobId: " + jobId);

				selectedJobIds.clear();
				selectedJobIds.add(jobId);
				new PrintJobDeleter(MyJobsFragment.this.getActivity()) {
					@Override
					public void jobsDeleted() {
						selectedJobIds.clear();
						updateUI();
						retrievePrintJobs();
					}
				}.deleteJobs(selectedJobIds);
			}
		}
		else if (requestCode == 100) { // printer selector
			// Only an OK result prints; a cancelled picker leaves the selection in place for
			// another try.
			if (resultCode == Activity.RESULT_OK) {
				String printerId = data.getStringExtra("parameter_printerid");
				log.debug("selected printer: " + printerId);
				doPrintJobs(new ArrayList<String>(selectedJobIds), printerId);
			}
		}
	}

	@Override
	public void onQrCodeScannedSuccess(String printerId) {
		log.debug("Code scanned with printer ID: " + printerId);
		log.debug("Checking printer with server...");

		// Checks the scanned printer ID with the server in the submit or release context. When the
		// printer comes back it is stored, and updateUI shows its name on the middle button, so
		// the next confirmed print goes straight to it.
		PrintContext context = Statics.isOpenInContext ? PrintContext.Submit : PrintContext.Release;

		new PrinterRetriever(getActivity()) {
			public void printerRetrieved(Printer printer) {
				scannedPrinter = printer;
				updateUI();
			};
		}.retrievePrinter(printerId, context);
	}

	@Override
	public void onServerConfigChanged() {
		log.debug("Server config changed!");
		// retrievePrintJobs fetches nothing until this flag is set; this method sets it but does
		// not fetch, and only refreshes the switches and the toolbar.
		Statics.settingsRetrieved = true;
		updateLocalSettings();
		updateUI();
	}

	private void resetScannedPrinter() {
		scannedPrinter = null;
	}

	private void updateLocalSettings() {

		// A parse failure stops the reads at that point, so the switches not yet read keep their
		// previous values.
		try {

			isShowHistory = Settings.get().getServerConfig().isMobileShowHistory();
			isShowRelease = Settings.get().getServerConfig().isMobileShowRelease();
			isShowQr      = Settings.get().getServerConfig().isMobileEnableQr();

		} catch (XmlResultParseException e) {
			log.warn(e.getMessage());
		}
	}

	/**
	 * Recomputes the toolbar from the switches, the checked radio button, the list size, the
	 * selection and the scanned printer. It must run after any change to these, because the middle
	 * button's listener acts only on tlbMiddleState.
	 */
	private void updateUI() {

		if (!viewCreated || !isAdded()) {
			log.warn("View not created or not added!");
			return;
		}

		updateLocalSettings();

		// view configuration
		if (!isShowHistory || !isShowRelease) {
			historyBtn.setVisibility(View.INVISIBLE);
			recentsBtn.setVisibility(View.INVISIBLE);
		}
		else if (isShowHistory && isShowRelease) {
			historyBtn.setVisibility(View.VISIBLE);
			recentsBtn.setVisibility(View.VISIBLE);
		}

		if (!isShowHistory && isShowRelease)
			recentsBtn.setChecked(true);
		else if (isShowHistory && !isShowRelease)
			historyBtn.setChecked(true);

		int numJobs = 0;
		if (jobListView != null && jobListView.getAdapter() != null)
			numJobs = jobListView.getAdapter().getCount();

		// history view...
		if (historyBtn.isChecked()) {
			tlbLeftBtn.setVisibility(View.INVISIBLE);
			tlbRightBtn.setVisibility(View.INVISIBLE);
			tlbMiddleBtn.setText(String.format(getString(R.string.label_showingXjobs), numJobs));
			tlbMiddleBtn.setEnabled(false);
			tlbMiddleState = TLB_MIDDLE_UNDEFINED_STATE;
		}
		else { // recents view...
			tlbLeftBtn.setVisibility(numJobs != 0 ? View.VISIBLE : View.INVISIBLE);
			tlbRightBtn.setVisibility(!selectedJobIds.isEmpty() ? View.VISIBLE : View.INVISIBLE);
			tlbMiddleBtn.setEnabled(true);

			// Order of precedence: a selection makes the middle button print. Otherwise, with QR
			// on, it scans and is labelled with the scanned printer's name if there is one; with
			// QR off it shows the job count and is disabled. Example: two jobs selected and a
			// printer scanned gives Print, and confirming sends both jobs to that printer.
			if (!selectedJobIds.isEmpty()) {
				enableButton(tlbMiddleBtn, getString(R.string.misc_print));
				tlbMiddleState = TLB_MIDDLE_PRINT_STATE;
			}
			else if (scannedPrinter != null && isShowQr) {
				enableButton(tlbMiddleBtn, String.format("%s: %s", getString(R.string.misc_scanned), scannedPrinter.getName()));
				tlbMiddleState = TLB_MIDDLE_SCAN_STATE;
			}
			else if (isShowQr) {
				enableButton(tlbMiddleBtn, getString(R.string.button_label_scan_printer));
				tlbMiddleState = TLB_MIDDLE_SCAN_STATE;
			}
			else {
				tlbMiddleBtn.setText(String.format(getString(R.string.label_showingXjobs), numJobs));
				tlbMiddleBtn.setEnabled(false);
				tlbMiddleState = TLB_MIDDLE_UNDEFINED_STATE;
			}
		}
	}

	/**
	 * Sets only the label and the visibility; updateUI enables the button before calling this.
	 */
	private void enableButton(Button button, String text) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
	}
}
