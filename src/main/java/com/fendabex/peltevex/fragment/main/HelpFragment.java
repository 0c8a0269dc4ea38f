/*
 * Shows the help page: a privacy statement with clickable links, a logo image and the app version.
 * The version text joins the package's versionName with the build.number entry of the buildnumber
 * resource bundle. setUserVisibleHint only logs visibility changes.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.factory.WelneTraFactory;
import com.fendabex.peltevex.factory.ResourceManagerFactory;
import com.fendabex.peltevex.util.AlertHelper;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpFragment extends Fragment {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * The arguments are an empty Bundle; nothing in this class reads them.
     */
    public static HelpFragment newInstance() {

        HelpFragment fragment = new HelpFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            log.debug("visible");
        } else {
            log.debug("invisible");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        log.debug("onCreateView");

        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        log.debug("onViewCreated");

        TextView privacyView = (TextView)view.findViewById(R.id.privacyStatement);
        String serverName = WelneTraFactory.get().getServerName();
        // When the server name contains this marker, the privacy statement is emptied.
        if (serverName.contains("IPM")) {
            privacyView.setText("");
        }

        // Lets links in the privacy text be tapped; without it they are shown but do nothing.
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView logoView = (ImageView) view.findViewById(R.id.logoView);

        // Any failure loading the logo is logged and shown in an alert, and setup continues with
        // the version label.
        try {
            logoView.setImageBitmap(ResourceManagerFactory.get().getLogoImage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            AlertHelper.newAlertDialog(view.getContext(), "", e.getMessage(), getString(R.string.misc_ok)).show();
        }

        try {
            String packageName = getActivity().getPackageName();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            String versionName = pInfo.versionName;

            // Looks up a bundle named buildnumber; for versionName "2.1" and build.number "45" the
            // label reads "Version: 2.1.45".
            ResourceBundle rb = ResourceBundle.getBundle("buildnumber");

            String buildNumber = rb.getString("build.number");

            TextView versionLabel = (TextView) view.findViewById(R.id.versionNumberLabel);
            versionLabel.setText("Version: " + versionName + "." + buildNumber);

        } catch (PackageManager.NameNotFoundException e) {
            // Only a failed package lookup is caught here; the label then reads "Version unknown!"
            // with no build number.
            TextView versionLabel = (TextView) view.findViewById(R.id.versionNumberLabel);
            versionLabel.setText("Version unknown!");
        }
    }
}
