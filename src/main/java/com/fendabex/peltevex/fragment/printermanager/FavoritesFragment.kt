/*
 * Lists the printers whose ids are stored as favorites in the preferences, drawn from the printers
 * given to updateWithPrinters. Each row shows the printer name and a button that drops the printer
 * from the favorites and refills the list. A row click hands the printer id back to the hosting
 * activity as its result and closes it. The adapter is rebuilt whenever the fragment becomes
 * visible, so favorites changed elsewhere show up.
 */
package com.fendabex.peltevex.fragment.printermanager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.R
import com.fendabex.peltevex.util.Statics
import org.slf4j.LoggerFactory

class FavoritesFragment: DefaultPrinterListViewFragment<Printer>() {

    internal val log = LoggerFactory.getLogger(this::class.java)!!

    companion object {
        fun newInstance(): FavoritesFragment {
            return FavoritesFragment()
        }
    }

    /**
     * viewLoaded keeps this from running before onViewCreated, when listView is not set yet.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {

        if (isVisibleToUser && viewLoaded) {
            listView?.let {
                it.adapter = newListViewAdapter()
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun getListViewId(): Int {
        return R.id.printerFavsList
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View
    {
        return inflater.inflate(R.layout.fragment_printer_favorites, container, false)

    }

    override fun newListViewAdapter(): ArrayAdapter<Printer> {
        return object: ArrayAdapter<Printer>(activity, R.layout.listview_printer_favorite, getDisplayData()) {

            /**
             * convertView is ignored, so each call inflates a fresh row.
             */
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                val inflater = context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) as LayoutInflater

                val rowView = inflater.inflate(R.layout.listview_printer_favorite, parent, false)

                val item = getItem(position)

                if (item != null) {

                    (rowView.findViewById(R.id.favoriteRowLabel) as TextView).text = item.name
                    (rowView.findViewById(R.id.removePrinterFavButton) as Button).setOnClickListener(object : View.OnClickListener {

                        override fun onClick(v: View?) {

                            log.debug("remove on click...")
                            // After the id is removed, the list's adapter is emptied and filled
                            // with the recomputed favorites, so the removed row disappears.
                            Statics.removeFavoritePrinterId(prefs, item.id)
                            (listView?.adapter as ArrayAdapter<*>).clear()
                            (listView?.adapter as ArrayAdapter<Printer>)
                                    .addAll(getDisplayData())
                            notifyDataSetChanged()
                        }
                    })

                    rowView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            log.debug("printer on click...")

                            // The id goes back under the extra key parameter_printerid with
                            // RESULT_OK, for the activity that started this one.
                            val intent = Intent();
                            intent.putExtra("parameter_printerid", item.id);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        }
                    })
                }

                return rowView
            }
        }
    }

    /**
     * Keeps the order of printers, not the order of the favorites, and skips a printer already
     * added. For example, printers p1, p2, p3 with favorite ids {p3, p1} give [p1, p3].
     */
    override fun getDisplayData(): List<Printer> {
        val favIds = Statics.getFavoritePrinterIds(prefs)
        val result = ArrayList<Printer>()
        printers.forEach {
            if (favIds.contains(it.id) && !result.contains(it)) {
                result.add(it)
            }
        }

        return result
    }
}
