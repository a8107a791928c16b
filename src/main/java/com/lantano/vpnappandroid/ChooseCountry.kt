/*
 * Shows a pickable list of countries. On create, the list is hidden, the toolbar is set up, and a
 * load starts once the activity is started. Pull-to-refresh runs the same load. Each load observes
 * the result of loadCountries, and onCountry refills the adapter, then shows the list and stops
 * the refresh spinner. Tapping a country stores it in the shared DataRepository and calls
 * mainActivity().
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lantano.vpnappandroid.logic.CountryItemAdapter
import com.lantano.vpnappandroid.logic.model.Country
import com.lantano.vpnappandroid.logic.model.DataRepository
import kotlinx.coroutines.launch

class ChooseCountry() : BaseAppCompactActivity() {
    private var adapter: CountryItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_country)
        initComponent()
    }

    override fun skipScreen() {
        
    }

    override fun logException(t: Throwable) {
        TODO("not implemented")
    }

    fun initComponent() {
        // When the "firstScreen" extra is true, the toolbar loses its navigation icon and gets no
        // click listener. When the extra is missing, it defaults to false.
        val first = intent.getBooleanExtra("firstScreen", false)
        // The list stays hidden until onCountry handles the first result, whether that result is a
        // success or a failure.
        findViewById<RecyclerView>(R.id.countriesView).visibility = View.GONE
        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        if(first)
            toolbar.navigationIcon = null
        else
            toolbar.setOnClickListener {
                val intent = Intent(applicationContext, MainActivity::class.java)
                startActivity(intent)
            }

        val swiperefresh = findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        swiperefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                lifecycleScope.launch {
                    // whenStarted suspends until the lifecycle is at least STARTED, so a refresh
                    // that arrives while the activity is stopped waits until it restarts.
                    whenStarted {
                        loadAllCountries()
                    }
                }
            }
        })

        lifecycleScope.launch {
            whenStarted {
                loadAllCountries()
            } }
        val linearLayoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.countriesView).layoutManager = linearLayoutManager

        findViewById<RecyclerView>(R.id.countriesView).setHasFixedSize(true)

        adapter = CountryItemAdapter(applicationContext)
        adapter!!.setOnItemClickListener(object : CountryItemAdapter.OnItemClickListener {
            override fun onItemClick(view: View, m: Country, position: Int) {
                val repo = DataRepository.instance
                // If the repository instance is null, the selection is skipped, but mainActivity()
                // still runs.
                repo?.selectCountry(m)
                mainActivity()
            }
        })

        findViewById<RecyclerView>(R.id.countriesView).adapter = adapter

    }

    fun onCountry(it: Result<Collection<Country>>) {
        if (it.isFailure) {
            Toast.makeText(this, R.string.error_getting_data, Toast.LENGTH_SHORT).show()
        } else {
            // The list is cleared first, so a refresh replaces the list instead of appending to
            // it.
            adapter?.clearItems()
            // Here isFailure is already false, so getOrThrow returns the collection.
            val data = if (it.isFailure) emptyList<Country>() else it.getOrThrow()
            for (country in data) {
                adapter?.insertItem(country)
            }
        }
        // This runs after both branches, so a failed load still reveals the list and stops the
        // spinner.
        findViewById<RecyclerView>(R.id.countriesView).visibility = View.VISIBLE
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
    }

    suspend fun loadAllCountries() {
        val data = this.loadCountries()
        // The observer is bound to this activity's lifecycle, so it receives updates only while
        // the activity is active.
        data.observe(this, Observer { onCountry(it) })
    }
}
