/*
 * Starts MainActivity with no gateway configured and opens each of its four tabs in turn, checking
 * that the pager adapter holds the expected fragment for each position and that a key view of that
 * fragment is on screen.
 */
package com.fendabex.peltevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.fragment.main.AccountLoginFragment;
import com.fendabex.peltevex.fragment.main.HelpFragment;
import com.fendabex.peltevex.fragment.main.MyJobsFragment;
import com.fendabex.peltevex.fragment.main.SettingsFragment;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void startsWithoutGatewayAndOpensEachSection() {
		MainActivity main = startMain();
		ViewGroup tabs = main.findViewById(R.id.sectionTabs);
		// Four sections: jobs, account, settings and help.
		assertEquals(4, tabs.getChildCount());

		click(tabs.getChildAt(0));
		assertTrue(main.mSectionsPagerAdapter.getItem(0) instanceof MyJobsFragment);
		assertTrue(main.findViewById(R.id.jobListView).isShown());

		click(tabs.getChildAt(1));
		// The account section is read through mSectionAccount, which holds the login fragment
		// while nobody is logged in.
		assertTrue(main.mSectionsPagerAdapter.mSectionAccount instanceof AccountLoginFragment);
		assertTrue(main.findViewById(R.id.usernameTextField).isShown());
		// The job list of the first tab must no longer be shown once another tab is open.
		assertTrue(!main.findViewById(R.id.jobListView).isShown());

		click(tabs.getChildAt(2));
		assertTrue(main.mSectionsPagerAdapter.getItem(2) instanceof SettingsFragment);
		assertTrue(main.findViewById(R.id.gatewayHostTextField).isShown());

		click(tabs.getChildAt(3));
		assertTrue(main.mSectionsPagerAdapter.getItem(3) instanceof HelpFragment);
		assertEquals("Version: 4.2.14.1", text(main, R.id.versionNumberLabel));
		ImageView logo = main.findViewById(R.id.logoView);
		assertTrue(logo.isShown());
		// The help logo must hold a decoded bitmap, not just be present.
		assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
	}
}
