/*
 * Groups printers by their group name and shows one clickable row per group. When a row is tapped,
 * this fragment is swapped in the pager for a fragment that lists that group's printers.
 * calculateDisplayData rebuilds groupsAndPrinters from the inherited printers list, and
 * getDisplayData returns its keys. newListViewAdapter copies that key list once, when the adapter
 * is created, so the map should be calculated before then. The click handler later reads the
 * printers for the tapped row from the same map.
 */
package com.fendabex.peltevex.fragment.printermanager

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.PrinterManagerActivity

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PrinterGroupsFragment : DefaultPrinterListViewFragment<String>() {

    val log: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Maps each group name to its printers. calculateDisplayData replaces the whole map rather
     * than editing it.
     */
    var groupsAndPrinters: Map<String, List<Printer>> = hashMapOf()

    companion object {
        fun newInstance(): PrinterGroupsFragment {
            return PrinterGroupsFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_printer_groups, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val label = view?.findViewById<View>(R.id.section_label) as TextView
        label.text = activity.getString(R.string.misc_printer_groups)
    }

    override fun getListViewId(): Int {
        return R.id.printerGroupsList
    }

    override fun newListViewAdapter(): ArrayAdapter<String> {
        return object : ArrayAdapter<String>(
                this.activity,
                R.layout.listview_printer_group,  getDisplayData()) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.listview_printer_group, parent, false)

                // If the item is null, the row is returned with no label and no click handler.
                getItem(position)?.let { item ->

                    val textView = view.findViewById<View>(R.id.groupRowLabel) as TextView

                    textView.text = item

                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            log.debug("pull up new fragment")
                            // This fragment is removed first. The group fragment then replaces it
                            // in the activity's pager adapter, and notifyDataSetChanged makes the
                            // pager show the replacement.
                            fragmentManager.beginTransaction().remove(this@PrinterGroupsFragment).commit()

                            val fragment = GroupPrintersFragment.newInstance(item)
                            // This throws if the tapped group is no longer a key in the map, for
                            // example after the map was rebuilt without it.
                            fragment.updateWithPrinters(
                                    groupsAndPrinters[item] ?: throw IllegalStateException("No group.")
                            )

                            val sectionsPagerAdapter = (activity as PrinterManagerActivity).mSectionsPagerAdapter
                            sectionsPagerAdapter.setPrinterGroupsFragment(fragment)
                            (activity as PrinterManagerActivity).mSectionsPagerAdapter.notifyDataSetChanged()
                        }
                    })

                    return view
                }
                return view
            }
        }
    }

    override fun getDisplayData(): List<String> {
        log.debug("Displaying the following groups and printers:")
        for ((k, v) in groupsAndPrinters) {
            log.debug("Group: {}", k)
            log.debug("Printers: {}", v.joinToString("; "))
        }

        // The order follows HashMap iteration, so groups are neither sorted nor in a guaranteed
        // order.
        return groupsAndPrinters.keys.toList()
    }

    override fun calculateDisplayData() {

        val printersPerGroup = hashMapOf<String, List<Printer>>()

        printers.forEach {
            // Printers with an empty group name are filed under the localized default label. For
            // example, A with group "", B with "Floor1" and C with "" give {default: [A, C],
            // Floor1: [B]}.
            val groupName = if (it.group.isEmpty()) {
                activity.getString(R.string.misc_default)
            } else {
                it.group
            }

            if (!printersPerGroup.containsKey(groupName)) {
                printersPerGroup[groupName] = ArrayList()
            }
            // Each `this + it` builds a new list, so printers keep their input order within a
            // group.
            printersPerGroup[groupName]
                    ?.apply { printersPerGroup[groupName] = this + it }
        }

        groupsAndPrinters = printersPerGroup
    }
}
