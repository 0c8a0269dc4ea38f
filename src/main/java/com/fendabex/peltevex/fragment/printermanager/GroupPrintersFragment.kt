/*
 * Lists every printer of one group, with the group name in the section title. Each row shows the
 * printer name and a button to mark it as a favorite, which is hidden once it already is one. A
 * row click returns the printer id to the hosting activity and closes it. Favorite state is read
 * from the preferences on every row build, and the adapter is rebuilt when the fragment becomes
 * visible, so changes made in the favorites list are reflected.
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

class GroupPrintersFragment(val groupName: String): DefaultPrinterListViewFragment<Printer>() {

    internal val log = LoggerFactory.getLogger(this::class.java)!!

    internal fun isFavorite(printerId: String): Boolean {
        return Statics.getFavoritePrinterIds(prefs).contains(printerId)
    }
    /**
     * Android recreates fragments through the no-argument constructor, so a recreated instance has
     * an empty groupName and its title shows only the prefix.
     */
    constructor() : this("") {
        log.debug("Secondary constructor init.")
    }

    companion object {
        fun newInstance(groupName: String): GroupPrintersFragment {
            return GroupPrintersFragment(groupName)
        }
    }

    /**
     * Runs only after onViewCreated, when listView is set; rebuilding the adapter refreshes which
     * favorite buttons are hidden.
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
        return R.id.printerGroupsList
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View
    {
        return inflater.inflate(R.layout.fragment_printer_groups, container, false)

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleLabel = view?.findViewById(R.id.section_label) as TextView
        // The title is the localized prefix, a space and groupName; for example, with groupName
        // Floor2 the label ends in " Floor2".
        titleLabel.text = activity.getString(R.string.misc_printers_of_group)+" "+groupName
    }

    override fun newListViewAdapter(): ArrayAdapter<Printer> {
        return object: ArrayAdapter<Printer>(activity, R.layout.listview_printer_printer, getDisplayData()) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                val inflater = context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) as LayoutInflater

                val rowView = inflater.inflate(R.layout.listview_printer_printer, parent, false)

                val item = getItem(position)

                if (item != null) {

                    (rowView.findViewById(R.id.printerRowLabel) as TextView).text = item.name
                    val favButton = rowView.findViewById(R.id.setFavButton) as Button

                    val printerIsFavorite = isFavorite(item.id)
                    // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned.
                    favButton.visibility = if (printerIsFavorite) View.INVISIBLE else View.VISIBLE
                    favButton.setOnClickListener(object : View.OnClickListener {

                        override fun onClick(v: View?) {

                            log.debug("fav on click")
                            Statics.addFavoritePrinterId(prefs, item.id)
                            // notifyDataSetChanged makes getView run again, which rereads
                            // isFavorite and hides the button just clicked.
                            notifyDataSetChanged()
                        }
                    })

                    rowView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            log.debug("printer on click...")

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
     * Returns the stored list unfiltered, so updateWithPrinters decides which printers belong to
     * the group. The two log lines print each printer's toString joined by "; ".
     */
    override fun getDisplayData(): List<Printer> {

        log.debug("Displaying the following printers:")
        log.debug("Printers: {}", printers.joinToString("; "))

        return printers
    }
}
