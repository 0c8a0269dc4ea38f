/*
 * Fills two sections, favorites and printer groups, from one printer fetch whose context is chosen
 * by the "parameter_context" extra. When "parameter_qr_enabled" is true, a scan button is shown;
 * the scanned id is looked up in the same context, and the printer found is returned with
 * RESULT_OK. Fetch errors are ignored, so the sections keep whatever they showed before.
 */
package com.fendabex.peltevex.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.fragment.printermanager.DefaultPrinterListViewFragment;
import com.fendabex.peltevex.fragment.printermanager.FavoritesFragment;
import com.fendabex.peltevex.fragment.printermanager.PrinterGroupsFragment;
import com.fendabex.peltevex.util.AllPrinterRetriever;
import com.fendabex.peltevex.util.PrinterRetriever;
import com.fendabex.peltevex.util.QrCodeScanner;
import com.fendabex.peltevex.util.QrCodeScannerResult;
import com.fendabex.peltevex.util.Statics;
import com.peltevex.mobilegateway.connectivity.request.PrintContext;
import com.peltevex.mobilegateway.connectivity.result.Printer;

import java.util.List;

/**
 * Lets the user pick a printer, from the favorites, a group or a scanned QR code, and returns its
 * id under "parameter_printerid". Extra "parameter_context": true while a document is submitted.
 */
public class PrinterManagerActivity extends Activity implements QrCodeScannerResult {

	public SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * True fetches and looks up printers in submit context, false in release context.
	 */
	private boolean submitContext;

	public class SectionsPagerAdapter extends SectionsAdapter {

		private final FavoritesFragment favoritesFragment = FavoritesFragment.Companion.newInstance();
		/**
		 * Not final: setPrinterGroupsFragment can replace it, and onPrintersRetrieved casts
		 * whatever is there to DefaultPrinterListViewFragment, so any replacement must be of that
		 * type.
		 */
		private Fragment printerGroupsFragment = PrinterGroupsFragment.Companion.newInstance();

		SectionsPagerAdapter() {
			super(PrinterManagerActivity.this, R.string.section_favorites, R.string.misc_printer_groups);
		}

		public void setPrinterGroupsFragment(Fragment fragment) {
			printerGroupsFragment = fragment;
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 gives the groups section.
			return position == 0 ? favoritesFragment : printerGroupsFragment;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sections);

		submitContext = getIntent().getBooleanExtra("parameter_context", false);

		mSectionsPagerAdapter = new SectionsPagerAdapter();
		mSectionsPagerAdapter.show(0);

		if (getIntent().getBooleanExtra("parameter_qr_enabled", false)) {
			View scanButton = findViewById(R.id.scanPrinterButton);
			scanButton.setVisibility(View.VISIBLE);
			scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					QrCodeScanner.INSTANCE.startScan(PrinterManagerActivity.this, null);
				}
			});
		}

		// Runs on every create, so each new instance fetches again; both sections receive the same
		// list.
		new AllPrinterRetriever(this, submitContext) {
			@Override
			public SharedPreferences getPrefs() {
				return Statics.getPrefs(PrinterManagerActivity.this);
			}

			@Override
			public void onPrintersRetrievedWithError(String errMsg) {
			}

			@Override
			public void onPrintersRetrieved(List<? extends Printer> printers) {
				mSectionsPagerAdapter.favoritesFragment.updateWithPrinters(printers);
				((DefaultPrinterListViewFragment<?>) mSectionsPagerAdapter.printerGroupsFragment).updateWithPrinters(printers);
			}
		}.retrievePrinters();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to the scanner, with this activity as the receiver of
		// onQrCodeScannedSuccess.
		QrCodeScanner.INSTANCE.onActivityResult(this, this, requestCode, resultCode, data);
	}

	@Override
	public void onQrCodeScannedSuccess(String printerId) {
		new PrinterRetriever(this) {
			@Override
			public void printerRetrieved(Printer printer) {
				Intent intent = new Intent();
				// The id returned is the one of the printer retrieved, not the scanned text
				// itself.
				intent.putExtra("parameter_printerid", printer.getId());
				setResult(RESULT_OK, intent);
				finish();
			}
		}.retrievePrinter(printerId, submitContext ? PrintContext.Submit : PrintContext.Release);
	}
}
