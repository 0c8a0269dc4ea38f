/*
 * Reads the job from the "printjob" extra, places a details fragment and an options fragment built
 * from it in the shared job-options layout, and answers the caller through the two buttons. The
 * options are asked of the options fragment only when print is pressed, so every edit made until
 * then goes into the result.
 */
package com.fendabex.peltevex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.fragment.util.JobDetailsFragment;
import com.fendabex.peltevex.fragment.util.JobOutputOptionsFragment;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;

/**
 * Shows a held job with its output options. Print returns result code 2 with the job id and the
 * options, delete returns 1 with the job id.
 */
public class JobDetailsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_options);

		// The caller must put a PrintJob under "printjob"; the cast fails at once if the extra
		// holds any other type.
		final PrintJob job = (PrintJob) getIntent().getSerializableExtra("printjob");
		// Kept in a final local so the print handler can read the options from it; false here,
		// while the submit options screen passes true.
		final JobOutputOptionsFragment optionsFragment = new JobOutputOptionsFragment(job, false);
		getFragmentManager().beginTransaction()
				.add(R.id.jobDetailsContainer, new JobDetailsFragment(job))
				.add(R.id.jobOptionsContainer, optionsFragment)
				.commit();

		findViewById(R.id.printJobButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent result = new Intent();
				result.putExtra("printjobid", job.getId());
				result.putExtra("printoutputoptions", optionsFragment.toOutputOptions());
				setResult(2, result);
				finish();
			}
		});

		// Set visible here; the submit options screen uses the same layout and leaves this button
		// as the layout has it.
		View deleteButton = findViewById(R.id.deleteJobButton);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Result 1 carries only the job id; no options are read.
				setResult(1, new Intent().putExtra("printjobid", job.getId()));
				finish();
			}
		});
	}
}
