/*
 * Shows a searchable, filterable list of leads read from the app's local lead store. The search
 * text and the city and category spinners all feed refreshList, which queries leadStore.search and
 * hands the result to LeadAdapter. If the store is empty when the screen is created, a forced full
 * sync runs on the IO dispatcher, and the filters and list are rebuilt afterwards on the main
 * thread. Tapping a lead opens its detail screen by id. Toggling a lead's checkbox sends a
 * bulk-select request for that single lead and then writes the updated copy back to the store.
 */
package lt.fenritro.quick

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.BulkSelectRequest
import lt.fenritro.quick.databinding.ActivityPhonebookBinding

class PhonebookActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhonebookBinding
    private lateinit var adapter: LeadAdapter
    /**
     * Casts the application object on each access, so it depends on QuickApp being the app's
     * registered Application class.
     */
    val app: QuickApp get() = application as QuickApp

    /**
     * A null value means no filter; only the spinner listeners in setupFilters assign these.
     */
    private var categoryFilter: String? = null
    private var cityFilter: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhonebookBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Telefonų knyga"

        adapter = LeadAdapter(
            onClick = { lead ->
                startActivity(Intent(this, LeadDetailActivity::class.java).putExtra("lead_id", lead.id))
            },
            onToggleSelect = { lead, checked ->
                lifecycleScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            ApiClient.service.bulkSelect(
                                BulkSelectRequest(listOf(lead.id), checked)
                            )
                            // The store is written only after bulkSelect returns without throwing,
                            // so a failed request leaves the local copy unchanged.
                            app.leadStore.put(lead.copy(selectedForAuto = checked))
                        }
                    } catch (e: Exception) {
                        // Errors from either the request or the store write land here, back on the
                        // main thread, because withContext rethrows them.
                        Toast.makeText(this@PhonebookActivity, e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )
        binding.leadsList.layoutManager = LinearLayoutManager(this)
        binding.leadsList.adapter = adapter

        setupFilters()

        binding.searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refreshList()
        })

        if (app.leadStore.count() == 0) {
            Toast.makeText(this, "Sinchronizuojama…", Toast.LENGTH_SHORT).show()
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { app.leadStore.syncAll(forceFull = true) }
                    // Filters are rebuilt because their choices come from the store's cities and
                    // categories, which were empty before the sync.
                    setupFilters()
                    refreshList()
                } catch (e: Exception) {
                    Toast.makeText(this@PhonebookActivity, "Sync: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            refreshList()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-queries the store each time the screen returns to the foreground, so the list
        // reflects changes written while it was hidden.
        refreshList()
    }

    private fun setupFilters() {
        // The label is prepended at index 0, so a spinner position maps onto the store's list
        // shifted by one; for example, position 2 picks the second city from cities().
        val cities = listOf("Visi miestai") + app.leadStore.cities()
        val cats = listOf("Visos kategorijos") + app.leadStore.categories()
        binding.citySpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, cities)
        binding.categorySpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, cats)
        binding.citySpinner.setSelection(0, false)
        binding.categorySpinner.setSelection(0, false)
        binding.citySpinner.onItemSelectedListener = simpleSpinner { idx ->
            cityFilter = cities.getOrNull(idx).takeIf { it != "Visi miestai" }
            refreshList()
        }
        binding.categorySpinner.onItemSelectedListener = simpleSpinner { idx ->
            categoryFilter = cats.getOrNull(idx).takeIf { it != "Visos kategorijos" }
            refreshList()
        }
    }

    private fun refreshList() {
        // A null editor text becomes an empty query.
        val q = binding.searchInput.text?.toString().orEmpty()
        val all = app.leadStore.search(q, cityFilter, categoryFilter)
        adapter.submit(all)
        // Shows the number of matches beside the total number of leads stored on the device.
        binding.listMeta.text = "Rodoma ${all.size} iš ${app.leadStore.count()} (telefone)"
    }

    private fun simpleSpinner(onPick: (Int) -> Unit) = object : android.widget.AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) = onPick(position)
        override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
    }
}
