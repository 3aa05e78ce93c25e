/*
 * Lets the user pick an audience, fetch matching SMS candidates from the server, and start or stop
 * AutoSmsService on a chosen SIM. onCreate wires the buttons and loads the city and category
 * lists, and showFilter rebuilds the filter spinner from those lists whenever the audience
 * changes. refresh stores the server's candidates in a field, and start later packs exactly that
 * stored list into a JSON queue for the service, so a refresh has to come first. When SEND_SMS is
 * not granted, start asks for it, and onRequestPermissionsResult calls start again once it is
 * granted.
 */
package lt.fenritro.quick

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.AutoSmsCandidate
import lt.fenritro.quick.databinding.ActivityAutoSmsBinding
import lt.fenritro.quick.sms.AutoSmsService

/**
 * Automatinis SMS: the audience picks the server's candidates, refresh fetches them, start hands
 * them to AutoSmsService, which sends one SMS per interval from the chosen SIM.
 */
class AutoSmsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAutoSmsBinding
    /**
     * Replaced only by a successful refresh. Changing the audience leaves it as is, so start sends
     * whatever the last refresh returned.
     */
    private var candidates: List<AutoSmsCandidate> = emptyList()
    /**
     * Filled once from engineMeta in onCreate. Both lists stay empty if that call fails, which
     * keeps the filter spinner hidden.
     */
    private var cities: List<String> = emptyList()
    private var categories: List<String> = emptyList()
    // Subscription ids in the SIM spinner's order; -1 is the default SIM.
    private val subIds = mutableListOf(-1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAutoSmsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Automatinis SMS"

        setupSims()
        binding.audienceGroup.setOnCheckedChangeListener { _, _ -> showFilter() }
        binding.btnRefreshCandidates.setOnClickListener { refresh() }
        binding.btnStartAuto.setOnClickListener { start() }
        // The status is set as soon as the stop intent is sent, without waiting for the service.
        binding.btnStopAuto.setOnClickListener {
            startService(Intent(this, AutoSmsService::class.java).setAction(AutoSmsService.ACTION_STOP))
            binding.autoStatus.text = "Sustabdyta"
        }
        // showFilter runs again here because the audience may already be city or category before
        // these lists arrive.
        lifecycleScope.launch {
            try {
                val meta = ApiClient.service.engineMeta()
                cities = meta.cities.orEmpty()
                categories = meta.categories.orEmpty()
                showFilter()
            } catch (e: Exception) {
                binding.autoStatus.text = "Meta klaida: ${e.message}"
            }
        }
    }

    /**
     * Any other checked id, including -1 when nothing is checked, maps to "selected".
     */
    private fun mode(): String = when (binding.audienceGroup.checkedRadioButtonId) {
        R.id.audAll -> "all"
        R.id.audCity -> "city"
        R.id.audCategory -> "category"
        R.id.audAutoFlag -> "auto"
        else -> "selected"
    }

    /** The filter spinner shows only for a city or category audience, listing the server's values. */
    private fun showFilter() {
        val values = when (mode()) {
            "city" -> cities
            "category" -> categories
            else -> emptyList()
        }
        // An empty list hides the spinner, and its empty adapter makes selectedItem null, so
        // refresh then sends no filter value.
        binding.filterSpinner.isVisible = values.isNotEmpty()
        binding.filterSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, values)
    }

    private fun setupSims() {
        // Index 0 is the default SIM and matches the -1 already in subIds. Each active
        // subscription adds one label and one id, so the positions stay aligned: with two SIMs
        // there are three labels and subIds is [-1, id1, id2].
        val labels = mutableListOf("Numatytoji SIM")
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList?.forEach {
                labels += "SIM ${it.simSlotIndex + 1}: ${it.displayName}"
                subIds += it.subscriptionId
            }
        }
        binding.simSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    private fun refresh() {
        val mode = mode()
        // Read before launching, so the request uses the audience and filter as they were at the
        // click.
        val filter = binding.filterSpinner.selectedItem as String?
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.autoSmsCandidates(
                    mode = mode,
                    city = filter.takeIf { mode == "city" },
                    category = filter.takeIf { mode == "category" },
                )
                candidates = response.candidates.orEmpty()
                binding.candidateCount.text = "Kandidatų: ${candidates.size}"
            } catch (e: Exception) {
                binding.autoStatus.text = "Klaida: ${e.message}"
            }
        }
    }

    private fun start() {
        if (candidates.isEmpty()) {
            binding.autoStatus.text = "Nėra kandidatų — atnaujinkite sąrašą"
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), REQUEST_SMS)
            return
        }
        // A null phone or body becomes an empty string, so each candidate still gets a queue
        // entry.
        val queue = AutoSmsService.queueJson(candidates.map { Triple(it.id, it.phone.orEmpty(), it.smsBody.orEmpty()) })
        // With no spinner selection the position is -1, and getOrElse then falls back to -1, the
        // default SIM.
        ContextCompat.startForegroundService(
            this,
            Intent(this, AutoSmsService::class.java)
                .setAction(AutoSmsService.ACTION_START)
                .putExtra(AutoSmsService.EXTRA_QUEUE_JSON, queue)
                .putExtra(AutoSmsService.EXTRA_SUB_ID, subIds.getOrElse(binding.simSpinner.selectedItemPosition) { -1 }),
        )
        // Integer division shows whole seconds only; any remainder of INTERVAL_MS is dropped.
        binding.autoStatus.text = "Paleista: ${candidates.size} SMS, po vieną kas ${AutoSmsService.INTERVAL_MS / 1000} s"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_SMS) return
        // An empty result array, as when the request is interrupted, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) start()
        else binding.autoStatus.text = "Be SMS leidimo siųsti negalima"
    }

    private companion object {
        /**
         * Matched only in onRequestPermissionsResult; results with any other code are ignored
         * there.
         */
        const val REQUEST_SMS = 201
    }
}
