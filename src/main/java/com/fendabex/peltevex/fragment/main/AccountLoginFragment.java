/*
 * Shows the login form and logs the user in through ValidateLogin. The login button is visible
 * only while both fields hold text, and the guest-account button follows the server config; both
 * are rechecked on every edit. A guest account created in CreateGuestUserActivity comes back
 * through onActivityResult, fills the fields and is logged in at once. On a successful login the
 * username is stored in the shared preferences, and this fragment is swapped in the activity's
 * pager adapter for a new AccountLoggedInFragment.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.utils.LogSanitizer;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.activity.CreateGuestUserActivity;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IServerConfigChangedListener;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.Statics;
import com.fendabex.peltevex.util.ValidateLogin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountLoginFragment extends Fragment implements IServerConfigChangedListener {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    private boolean viewLoaded = false;

    /**
     * Set in onViewCreated; the success callback of login writes the validated username here.
     */
    private SharedPreferences prefs;

    private EditText usernameTextField;
    private EditText passwordTextField;

    private Button loginBtn;
    private Button createGuestAccountBtn;

    public static AccountLoginFragment newInstance() {

        return new AccountLoginFragment();
    }

    public AccountLoginFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_account_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        log.debug("onViewCreated");

        prefs = Statics.getPrefs(getActivity());

        createGuestAccountBtn = (Button) view.findViewById(R.id.createUserAccountButton);
        createGuestAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                log.debug("create guest account on click");

                Intent i = new Intent(getActivity(), CreateGuestUserActivity.class);
                // This request code is matched in onActivityResult.
                startActivityForResult(i, CreateGuestUserActivity.REQUESTCODE);

            }
        });

        usernameTextField = (EditText) view.findViewById(R.id.usernameTextField);
        // Each edit, including those made by setText in onActivityResult, reruns updateUI to
        // recheck the login button.
        usernameTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordTextField = (EditText) view.findViewById(R.id.passwordTextField);
        passwordTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loginBtn = (Button) view.findViewById(R.id.loginButton);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                log.debug("login on click");

                // The fields are read at click time; login captures these values for its
                // callbacks.
                String username = usernameTextField.getText().toString();
                String password = passwordTextField.getText().toString();

                login(username, password);
            }
        });

        updateUI();
        viewLoaded = true;
    }

    private void login(String username, String password) {

        // The password never reaches the log: the literal "xxx" is formatted in its place before
        // the line is sanitized.
        log.debug(new LogSanitizer().sanitize(String.format("Have: %s, %s", username, "xxx")));

        // Anonymous subclass of ValidateLogin whose two overrides receive the outcome of validate:
        // onError gets the failing XmlResult, and onValidateUserSuccess gets no arguments, which
        // is why the username comes from the enclosing parameter.
        new ValidateLogin(getActivity()){
            @Override
            public void onError(XmlResult result) {

                log.debug("Registration failure");
                // Replaced, or its activity ended, while the login was on its way: nothing to show it in.
                if (!isAdded())
                    return;
                try {
                    // getErrorMessage can fail to parse; then only the parse error is logged and
                    // no alert is shown.
                    AlertHelper.newAlertDialog(getActivity(), "", result.getErrorMessage(), getString(R.string.misc_ok)).show();
                } catch (XmlResultParseException e) {
                    log.error(e.getMessage());
                }
            }

            @Override
            public void onValidateUserSuccess() {
                log.debug("Login success.");

                // Stored before the isAdded check, so the login is recorded even when there is
                // nothing left to show it in.
                SharedPreferences.Editor editor = prefs.edit();
                // Saves the username that was validated, not the field's text, which can have
                // been edited in the meantime.
                editor.putString(Statics.PREFS_USERNAME, username);
                editor.apply();

                if(getActivity() != null && isAdded()) {

                    // Only while attached: shows a toast, then removes this fragment and puts a
                    // new AccountLoggedInFragment, which its newInstance registers for config
                    // changes, in the adapter's account section before notifying the adapter.
                    Toast t = Toast.makeText(getActivity(), getString(R.string.info_registration_successful), Toast.LENGTH_SHORT);

                    t.setGravity(Gravity.TOP, t.getXOffset(), t.getYOffset());
                    t.show();

                    //Remove and create new Fragment.
                    getFragmentManager().beginTransaction().remove(AccountLoginFragment.this).commit();
                    ((MainActivity)getActivity()).mSectionsPagerAdapter.mSectionAccount = AccountLoggedInFragment.newInstance();
                    ((MainActivity)getActivity()).mSectionsPagerAdapter.notifyDataSetChanged();
                }
            }
        }.validate(username, password);
    }

    private void updateUI() {

        // Login is offered only when both fields are non-empty: username "user1" with an empty
        // password leaves the button invisible, and typing one password character makes it
        // visible.
        String currentUsername = usernameTextField.getText().toString();
        String currentPassword = passwordTextField.getText().toString();

        boolean haveUsername = currentUsername.length() > 0;
        boolean havePassword = currentPassword.length() > 0;

        boolean enableLogin = haveUsername && havePassword;
        loginBtn.setVisibility(enableLogin ? View.VISIBLE : View.INVISIBLE);

        // A config that cannot be parsed leaves the guest-account button as it was and only logs
        // the error.
        try {
            boolean createEnabled = Settings.get().getServerConfig().isLoginCreateEnabled();
            createGuestAccountBtn.setVisibility(createEnabled ? View.VISIBLE : View.INVISIBLE);
        } catch (XmlResultParseException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Only a RESULT_OK reply to the guest-account request is handled; the username and password
     * extras are put in the fields and used to log in at once, without a click.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        /* handle response from Intent */
        if(requestCode == CreateGuestUserActivity.REQUESTCODE && resultCode == Activity.RESULT_OK){

            String username = data.getStringExtra(CreateGuestUserActivity.PARAMETER_USERNAME);
            String password = data.getStringExtra(CreateGuestUserActivity.PARAMETER_PASSWORD);

            usernameTextField.setText(username);
            passwordTextField.setText(password);

            login(username, password);
        }
    }

    @Override
    public void onServerConfigChanged() {
        log.debug("Server config changed!");
        // Only the guest-account button depends on the config, and updateUI rechecks it together
        // with the login button.
        updateUI();
    }

    @Override
    public void onDestroy() {
        // Unregisters this fragment as a server-config listener before the base class runs its own
        // teardown.
        EventHandler.get().unregisterServerChangedListener(this);
        super.onDestroy();
    }
}
