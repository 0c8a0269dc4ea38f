/*
 * Shows one print job's name, date and page count in three labels of its layout. The job travels
 * through the fragment arguments: the one-argument constructor stores it, and onViewCreated reads
 * it back before filling the labels.
 */
package com.fendabex.peltevex.fragment.util;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltevex.mobilegateway.connectivity.result.PrintJob;
import com.fendabex.peltevex.R;

public class JobDetailsFragment extends Fragment {

	private PrintJob printJob;

	public JobDetailsFragment() {
	}

	public JobDetailsFragment(PrintJob printJob) {
		this.printJob = printJob;
		// Kept in the arguments too: a fragment the system re-creates gets them back, not the field.
		Bundle args = new Bundle();
		args.putSerializable("printjob", printJob);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_job_details, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Taken from the arguments rather than the field, so the job is still there after the
		// system re-creates the fragment; a fragment built with the no-argument constructor has no
		// arguments to read here.
		printJob = (PrintJob) getArguments().getSerializable("printjob");

		((TextView) view.findViewById(R.id.jobDetailTitleLabel)).setText(printJob.getName());
		((TextView) view.findViewById(R.id.jobDetailDateLabel)).setText(printJob.getDate().toString());
		((TextView) view.findViewById(R.id.jobDetailPagesLabel)).setText(printJob.getPages().toString());
	}
}
