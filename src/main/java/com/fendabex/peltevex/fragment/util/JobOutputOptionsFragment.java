/*
 * Lets the user pick copies, duplex mode, greyscale and page range for a print job, and keeps each
 * choice in its widget: the copies label text, the duplex button's tag, the switch state and the
 * page-range button text. onViewCreated sets up the widgets from the arguments stored by the
 * two-argument constructor. The getters read the widgets back, and toOutputOptions gathers them
 * into a PrintOutputOptions. The getters work only after onViewCreated, since that is where the
 * widget fields are assigned.
 */
package com.fendabex.peltevex.fragment.util;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions;
import com.peltevex.mobilegateway.connectivity.result.PrintJob;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.activity.PageRangePopupWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobOutputOptionsFragment extends Fragment {

    private Logger log = LoggerFactory.getLogger(getClass());

    private PrintJob printJob;
    /**
     * When true, the page-range row is hidden once the view is built.
     */
    private boolean isOpenInContext = false;

    private TextView copiesLabel;
    private Button duplexBtn;
    private Switch greyScaleBtn;
    private Button pageRangeBtn;

    public JobOutputOptionsFragment() {
    }

    public JobOutputOptionsFragment(PrintJob printJob, boolean isOpenInContext) {
        this.printJob = printJob;
        this.isOpenInContext = isOpenInContext;
        // Kept in the arguments too: a fragment the system re-creates gets them back, not the fields.
        Bundle args = new Bundle();
        args.putSerializable("printjob", printJob);
        args.putBoolean("isOpenInContext", isOpenInContext);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job_output_options, container, false);
    }

    @Override
    public void onViewCreated(final View parentView, Bundle savedInstanceState) {

        // Read back from the arguments so that a re-created fragment gets the same job and flag as
        // the original.
        printJob = (PrintJob) getArguments().getSerializable("printjob");
        isOpenInContext = getArguments().getBoolean("isOpenInContext");

        final Button copiesDownBtn = (Button) parentView.findViewById(R.id.jobDetailsCopiesDownButton);
        final Button copiesUpBtn = (Button) parentView.findViewById(R.id.jobDetailsCopiesUpButton);
        copiesLabel = (TextView) parentView.findViewById(R.id.jobDetailsCopiesLabel);

        copiesDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.debug("copies down");
                // The label text is the only place the copy count is kept, so each click parses
                // it, changes it and writes it back.
                int copies = Integer.parseInt(copiesLabel.getText().toString());

                copiesLabel.setText("" + --copies);

                // Re-evaluated after every change: going from 2 to 1 disables the down button, so
                // this button never takes the count below 1.
                configureCopies(copiesDownBtn, copiesUpBtn, copiesLabel);
            }
        });

        copiesUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.debug("copies up");
                int copies = Integer.parseInt(copiesLabel.getText().toString());

                copiesLabel.setText("" + ++copies);

                configureCopies(copiesDownBtn, copiesUpBtn, copiesLabel);
            }
        });

        // Sets the down button's state for the count the layout starts with.
        configureCopies(copiesDownBtn, copiesUpBtn, copiesLabel);

        duplexBtn = (Button) parentView.findViewById(R.id.jobDetailsDuplexSelectionButton);
        // Duplex value in effect until a menu item is chosen; getDuplexMode casts this tag back to
        // int.
        duplexBtn.setTag(1);
        duplexBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                log.debug("duplex on click");
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.duplex_popup, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        log.debug("duplex menu clicked: " + menuItem.getTitle());
                        log.debug("duplex menu clicked, tag: " + menuItem.getNumericShortcut());
                        duplexBtn.setText(menuItem.getTitle());
                        // The numeric shortcut is a digit char, and subtracting '0' gives its
                        // value: a shortcut of '2' stores 2 as the tag.
                        duplexBtn.setTag(menuItem.getNumericShortcut() - '0');
                        return true;
                    }
                });
                popupMenu.show();
            }
        });


        greyScaleBtn = (Switch) parentView.findViewById(R.id.jobDetailsGreyscaleButton);

        pageRangeBtn = (Button) parentView.findViewById(R.id.jobDetailsPageRangeButton);

        // Falls back to 1 when the job has no page count, so the button then reads "1 - 1".
        int pages = 1;
        if(printJob.getPages() != null) {
            pages = printJob.getPages();
        }

        // getPageRange splits this "from - to" text, so both places must use the same " - "
        // separator.
        pageRangeBtn.setText("1 - " + pages);

        pageRangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                log.debug("page range on click");
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                final View popupView = inflater.inflate(R.layout.page_range_popup,
                        (ViewGroup) parentView.findViewById(R.id.pageRangeElement));

                int pages = printJob.getPages();
                int width = 300;
                int height = 500;
                final boolean focusable = true;

                // The popup offers pages from 1 to the job's page count, and the chosen range goes
                // back into the button text, where getPageRange reads it.
                PageRangePopupWindow popupWindow = new PageRangePopupWindow(popupView, width, height, focusable, 1, pages) {

                    @Override
                    public void pageRangeSelected(int from, int to){
                        log.debug(String.format("page range selected: %d - %d",from, to));

                        pageRangeBtn.setText(from + " - " + to);
                    }
                };

                popupWindow.showAtLocation(popupView,  Gravity.CENTER, 0, 0);
            }
        });

        if(isOpenInContext) {
            // INVISIBLE hides the row but keeps its space in the layout.
            parentView.findViewById(R.id.jobOptionsRowPageRange).setVisibility(View.INVISIBLE);
        }
    }

    private void configureCopies(Button downBtn, Button upBtn, TextView label) {
        // Only the down button is toggled; the up button stays enabled and the count has no upper
        // limit.
        downBtn.setEnabled( Integer.parseInt(label.getText().toString()) != 1 );
    }

    public int getCopies() {
        return Integer.parseInt(copiesLabel.getText().toString());
    }

    public int getDuplexMode() {
        return (int) duplexBtn.getTag();
    }

    public boolean isGreyscale() {
        return greyScaleBtn.isChecked();
    }

    /**
     * Splits the button text on " - ", so "3 - 7" gives {3, 7}.
     */
    public int[] getPageRange() {
        String pageRange = pageRangeBtn.getText().toString();
        String[] pages  = pageRange.split(" - ");

        int[] result = new int[2];

        result[0] = Integer.parseInt(pages[0]);
        result[1] = Integer.parseInt(pages[1]);

        return result;
    }

    /**
     * Each value comes from the widget getters, so this must be called after onViewCreated.
     */
    public PrintOutputOptions toOutputOptions() {
        PrintOutputOptions printOutputOptions = new PrintOutputOptions();

        printOutputOptions.setCopies(getCopies());
        printOutputOptions.setDuplex(getDuplexMode());
        printOutputOptions.setGreyScale(isGreyscale());

        int[] pageRange = getPageRange();
        printOutputOptions.setPageFrom(pageRange[0]);
        printOutputOptions.setPageTo(pageRange[1]);

        return printOutputOptions;
    }
}
