/*
 * Base for fragments that show printers in a ListView: subclasses supply the list id, the rows to
 * show and an adapter over them. onViewCreated finds the list, attaches a first adapter and sets
 * viewLoaded. updateWithPrinters stores a new printer list, lets subclasses recompute through
 * calculateDisplayData, then attaches a fresh adapter. Subclasses read the shared printers and
 * prefs fields when building their data.
 */
package com.fendabex.peltevex.fragment.printermanager

import android.app.Fragment
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.util.Statics
import org.slf4j.LoggerFactory

abstract class DefaultPrinterListViewFragment<T>: Fragment() {

    private val log = LoggerFactory.getLogger(this::class.java)!!

    protected open fun calculateDisplayData(){}
    protected abstract fun newListViewAdapter(): ArrayAdapter<T>
    abstract fun getDisplayData(): List<T>
    protected abstract fun getListViewId(): Int

    protected var printers: List<Printer> = ArrayList()

    protected var listView : ListView? = null
    protected var viewLoaded = false

    protected var prefs: SharedPreferences? = null

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        prefs = Statics.getPrefs(activity)
        listView = view!!.findViewById(getListViewId()) as ListView
        listView!!.adapter = newListViewAdapter()
        viewLoaded = true
    }
    open fun updateWithPrinters(printers: List<Printer>) {

        log.debug("updating with ${printers.size} printers")
        this.printers = printers
        calculateDisplayData()

        // Before onViewCreated listView is null, so only printers is stored, and the first adapter
        // built later picks it up.
        listView?.let {
            it.adapter = newListViewAdapter()
        }

    }
}
