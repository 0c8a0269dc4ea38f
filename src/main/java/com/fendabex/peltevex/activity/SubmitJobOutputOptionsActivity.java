/*
 * Shows only the options fragment, built around a new PrintJob with the submit flag set. On print,
 * it returns RESULT_OK with the options read at that moment.
 */
package com.fendabex.peltevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.fragment.util.JobOutputOptionsFragment;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;

/**
 * Output options for a document being submitted; returns them under "printoutputoptions".
 */
public class SubmitJobOutputOptionsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_options);

		final JobOutputOptionsFragment optionsFragment = new JobOutputOptionsFragment(new PrintJob(), true);
		getFragmentManager().beginTransaction().add(R.id.jobOptionsContainer, optionsFragment).commit();

		findViewById(R.id.printJobButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The options are read at click time, so the last edits are included.
				setResult(RESULT_OK, new Intent().putExtra("printoutputoptions", optionsFragment.toOutputOptions()));
				finish();
			}
		});
	}
}
