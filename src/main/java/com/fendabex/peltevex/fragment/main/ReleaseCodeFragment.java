/*
 * Lists the release codes held in the release-code queue and lets the user add one. The add button
 * opens a text-field dialog; on OK the entered code is pushed to the queue, the queue is synced
 * and the read-only list is redrawn. The list is also redrawn whenever the pager makes the
 * fragment visible after its view exists.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.Statics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseCodeFragment extends Fragment {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Set at the end of onViewCreated; until then recentRelCodesText is null and updateUI cannot
     * run.
     */
    private boolean viewLoaded = false;

    private SharedPreferences prefs;
    private EditText recentRelCodesText;

    public static ReleaseCodeFragment newInstance() {

        ReleaseCodeFragment fragment = new ReleaseCodeFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public ReleaseCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // The pager can call this before the view exists or after detaching, so the list is
        // redrawn only when the fragment is visible, attached and loaded.
        if (!isDetached() && visible && viewLoaded) {
            updateUI();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_account_releasecode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        log.debug("onViewCreated");

        prefs = Statics.getPrefs(getActivity());

        recentRelCodesText = (EditText) view.findViewById(R.id.recentRelCodesText);
        // Removing the key listener stops typing into the field while it still shows the codes.
        recentRelCodesText.setKeyListener(null);

        View addBtn = view.findViewById(R.id.addRelCodeButton);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                log.debug("enter rel code on click");

                // Handed to the dialog helper and read back as the entered code when OK is
                // clicked; it is created anew on each click, so one entry never carries into the
                // next.
                final StringBuffer textResult = new StringBuffer();
                AlertHelper.newTextFieldAlertDialog(getActivity(),
                                                                getString(R.string.misc_request),
                                                                getString(R.string.request_enter_rel_code),
                                                                getString(R.string.misc_ok),
                                                                getString(R.string.misc_cancel),
                                                                textResult,
                                                                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        log.debug("click: " + which);

                        // Cancel and any other button leave the queue untouched.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Statics.getReleaseCodeQueue(getActivity()).pushReleaseCode(textResult.toString());
                            // Runs after the push, then the list is redrawn from the queue, so the
                            // new code shows at once.
                            Statics.syncReleaseCodesQueue(getActivity());
                            updateUI();
                        }
                    }
                }).show();
            }
        });

        viewLoaded = true;
    }

    private void updateUI() {

        // Replaces the whole text with the queue's codes as one string, so the field always
        // mirrors the queue rather than growing by appends.
        recentRelCodesText.setText(Statics.getReleaseCodeQueue(getActivity()).releaseCodesAsNLSeparatedString());
    }
}
