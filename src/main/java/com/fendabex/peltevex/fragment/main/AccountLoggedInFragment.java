/*
 * Shows the logged-in account page: the stored username, an optional balance fetched from the
 * gateway, and a logout button. Logout and balance calls run on worker threads that build the
 * gateway client from the shared preferences and post their outcome as a Message to one of two
 * Handlers, whose callbacks dismiss the shared progress dialog and update the views. A successful
 * logout clears the stored username and swaps this fragment for a fresh AccountLoginFragment in
 * the activity's pager adapter. The fragment registers for server-config changes when created
 * through newInstance and unregisters in onDestroy; each config change re-reads whether the
 * balance is shown and refetches it.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IServerConfigChangedListener;
import com.fendabex.peltevex.factory.GatewayClientFactory;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.Statics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountLoggedInFragment extends Fragment implements IServerConfigChangedListener {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * One dialog is shared by the logout and balance flows; each handler callback dismisses
     * whichever was shown last, so it must be assigned before its worker thread starts.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onViewCreated and read by the worker threads, so logout and retrieveBalance can only
     * run once the view exists.
     */
    private SharedPreferences prefs;

    private TextView usernameLabel;
    private TextView balanceLabel;
    private TextView balanceValueLabel;

    /**
     * Built with no Looper argument, so it handles messages on the Looper of the thread that
     * constructs the fragment; the logout thread sends arg1 as Statics.SUCCESS or Statics.ERROR
     * and obj as the error text, which is empty on success.
     */
    private Handler logoutFinishedHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            progressDialog.dismiss();

            int resultCode = msg.arg1;
            String resultMessage = (String)msg.obj;

            if (resultCode == Statics.SUCCESS) {
                log.debug("Logout success.");

                // Clears the stored username by writing an empty string; updateUI and the gateway
                // calls read the username back from these prefs.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(Statics.PREFS_USERNAME, "");
                editor.apply();

                // Left (the activity ended) while the logout was on its way: the user is logged
                // out all the same, but there is nothing left to show it in.
                if (!isAdded())
                    return true;

                // Only reached while still added, so getActivity and getString are usable here,
                // and the activity can be cast to MainActivity for the pager swap that follows.
                Toast t = Toast.makeText(getActivity(), getString(R.string.info_logout_successful), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.TOP, t.getXOffset(), t.getYOffset());
                t.show();

                //Remove and create new Fragment.
                getFragmentManager().beginTransaction().remove(AccountLoggedInFragment.this).commit();
                ((MainActivity)getActivity()).mSectionsPagerAdapter.mSectionAccount = AccountLoginFragment.newInstance();
                ((MainActivity)getActivity()).mSectionsPagerAdapter.notifyDataSetChanged();


            } else if (isAdded()) {
                log.debug("Logout failure");
                AlertHelper.newAlertDialog(getActivity(), "", resultMessage, getString(R.string.misc_ok)).show();
            }

            return true;
        }
    });

    /**
     * Gets arg1 as Statics.SUCCESS with obj holding the XmlResult, or Statics.ERROR with obj
     * holding the error text; the type of obj depends on arg1, so it is cast only after arg1 is
     * checked.
     */
    private Handler balanceRetrievedHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            progressDialog.dismiss();
            // Replaced (logged out) while the balance was on its way: nothing left to show it in.
            if (!isAdded())
                return true;

            int clientResult = msg.arg1;

            if (clientResult == Statics.SUCCESS) {
                log.debug("balance retrieved");
                XmlResult balanceResult = (XmlResult) msg.obj;
                try {
                    // If the result cannot be parsed, the error is logged and the label keeps its
                    // previous text.
                    balanceValueLabel.setText(balanceResult.getResultString());
                } catch (XmlResultParseException e) {
                    log.error(e.getMessage(), e);
                }
            } else {
                log.debug("balance retrieve failure");
                String resultMessage = (String) msg.obj;
                AlertHelper.newAlertDialog(getActivity(), "", resultMessage, getString(R.string.misc_ok)).show();
            }

            // Reapplies the config's balance visibility, so a value that arrives after the config
            // turned the balance off stays hidden.
            updateUI();

            return true;
        }
    });

    /**
     * Registers the new instance for server-config changes here, before it has a view; onDestroy
     * removes the registration, and onServerConfigChanged ignores calls until the view exists.
     */
    public static AccountLoggedInFragment newInstance() {

        AccountLoggedInFragment fragment = new AccountLoggedInFragment();
        EventHandler.get().registerServerChangedListener(fragment);

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public AccountLoggedInFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_account_loggedin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        log.debug("onViewCreated");

        prefs = Statics.getPrefs(getActivity());

        usernameLabel = (TextView) view.findViewById(R.id.usernameLabel);
        usernameLabel.setText(Statics.getPrefsUsername(prefs));

        balanceLabel = (TextView) view.findViewById(R.id.balanceLabel);
        // Both balance labels start hidden; updateUI at the end of this method shows them when the
        // server config allows it.
        balanceLabel.setVisibility(View.INVISIBLE);

        balanceValueLabel = (TextView) view.findViewById(R.id.balanceValueLabel);
        balanceValueLabel.setVisibility(View.INVISIBLE);

        Button logoutBtn = (Button) view.findViewById(R.id.logoutButton);
        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Indeterminate and not cancelable, so the user cannot dismiss it; only
                // logoutFinishedHandler does.
                progressDialog = ProgressDialog.show(getActivity(), "",
                        getString(R.string.progress_logout_action), true, false);
                // Read here: the fragment may be gone when the call fails.
                final String logoutError = getString(R.string.alert_logout_error);

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        String errorMessage = "";
                        // Starts as ERROR so that any path not reaching the success branch reports
                        // failure.
                        int resultCode = Statics.ERROR;
                        try {
                            XmlResult result = GatewayClientFactory.gwClientFromPrefs(prefs)
                                    .logoutMobileAuth(Statics.getPrefsUsername(prefs));
                            if (result.isError()) {
                                // For an error message "expired" and code 7 this gives "Error:
                                // expired, Code: 7", which the handler shows in an alert.
                                errorMessage = String.format("Error: %s, Code: %d", result.getErrorMessage(), result.getErrorCode());
                                log.error(errorMessage);
                            } else {
                                resultCode = Statics.SUCCESS; // Success
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            // A thrown call leaves resultCode at ERROR and reports the alert text
                            // followed by ": " and the exception message.
                            errorMessage = logoutError + ": " + e.getMessage();
                        }

                        // On success obj is the empty string, which the success branch of the
                        // handler never reads.
                        Message message = new Message();
                        message.arg1 = resultCode;
                        message.obj = errorMessage;
                        logoutFinishedHandler.sendMessage(message);
                    }
                }).start();
            }
        });

        // A config that cannot be parsed skips the fetch, and updateUI then keeps the balance
        // labels hidden.
        try {
            if (Settings.get().getServerConfig().isMobileShowBalance())
                retrieveBalance();
        } catch (XmlResultParseException e) {
            log.error(e.getMessage(), e);
        }

        updateUI();
    }

    /**
     * Shows a non-cancelable progress dialog, then asks the gateway for the stored user's balance
     * on a worker thread and hands the outcome to balanceRetrievedHandler.
     */
    private void retrieveBalance() {

        // A second fetch may start before the first returns: the dialog of the first goes first.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = ProgressDialog.show(getActivity(), "",
                getString(R.string.progress_retrieve_balance_action), true, false);
        // Read here: the fragment may be gone when the call fails.
        final String balanceError = getString(R.string.alert_retrieve_balance_error);

        new Thread(new Runnable() {

            @Override
            public void run() {

                Message message = new Message();
                try {
                    XmlResult result = GatewayClientFactory.gwClientFromPrefs(prefs)
                            .balanceForUser(Statics.getPrefsUsername(prefs));
                    if (result.isError()) {
                        log.error("");
                        String errorMessage = String.format("Error: %s, Code: %d", result.getErrorMessage(), result.getErrorCode());
                        message.arg1 = Statics.ERROR;
                        message.obj = errorMessage;
                    } else {
                        message.arg1 = Statics.SUCCESS;
                        message.obj = result;
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    message.arg1 = Statics.ERROR;
                    message.obj = balanceError + ": " + e.getMessage();
                } finally {
                    // Sent from finally, so the handler runs and dismisses the dialog whether the
                    // call returned or threw.
                    balanceRetrievedHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Reads the config on every call; when it cannot be parsed, balanceEnabled stays false and
     * both balance labels are hidden.
     */
    private void updateUI() {

        boolean balanceEnabled = false;
        try {
            balanceEnabled = Settings.get().getServerConfig().isMobileShowBalance();
        } catch (XmlResultParseException e) {
            log.error(e.getMessage(), e);
        }
        balanceLabel.setVisibility(balanceEnabled ? View.VISIBLE : View.INVISIBLE);
        balanceValueLabel.setVisibility(balanceEnabled ? View.VISIBLE : View.INVISIBLE);

        // Refreshed from prefs rather than kept, so it matches whatever username is stored at the
        // time.
        usernameLabel.setText(Statics.getPrefsUsername(prefs));
    }

    @Override
    public void onServerConfigChanged() {
        log.debug("Server config changed!");
        // Registered in newInstance, before there is a view: onViewCreated fetches and shows
        // what the config allows once there is one.
        if (getView() == null)
            return;
        try {
            if (Settings.get().getServerConfig().isMobileShowBalance())
                retrieveBalance();
        } catch (XmlResultParseException e) {
            log.error(e.getMessage(), e);
        }
        // Runs even when the fetch is skipped, so turning the balance off hides the labels at
        // once.
        updateUI();
    }

    @Override
    public void onDestroy() {
        log.debug("onDestroy");
        // Drops the registration made in newInstance so the event handler stops calling a
        // destroyed fragment.
        EventHandler.get().unregisterServerChangedListener(this);
        super.onDestroy();
    }
}
