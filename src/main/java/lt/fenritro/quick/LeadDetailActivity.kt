/*
 * Shows one lead from the app's local store and lets the user edit its outreach settings and
 * contact it. The lead id comes from the starting intent, and the screen closes if the store has
 * no such lead. Checkbox changes and the save button send an outreach update to the server through
 * ApiClient. The call, SMS and email buttons open another app and then log the action. Each server
 * reply that carries a lead replaces the stored copy and the `lead` field, and most replies also
 * redraw the screen. `suppressChecks` stops that redraw from firing the checkbox listeners again.
 */
package lt.fenritro.quick

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.LeadActionRequest
import lt.fenritro.quick.api.LeadDto
import lt.fenritro.quick.api.OutreachRequest
import lt.fenritro.quick.databinding.ActivityLeadDetailBinding

class LeadDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLeadDetailBinding
    /**
     * Holds the latest known copy of the lead; every handler reads it, and it is replaced whenever
     * a server response returns a lead.
     */
    private var lead: LeadDto? = null
    // Set while checkboxes are changed from code so their listeners don't push updates
    private var suppressChecks = false

    /**
     * The cast assumes the application object is a QuickApp; any other application class throws
     * here.
     */
    private val app get() = application as QuickApp
    /**
     * Formats instants to minute precision in the phone's current time zone, so the same server
     * timestamp reads differently on devices in different zones.
     */
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLeadDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra yields 0, which is looked up like any other id.
        val id = intent.getIntExtra("lead_id", 0)
        lead = app.leadStore.get(id)
        // Copied to a local val because the mutable property `lead` cannot be smart-cast after the
        // null check.
        val l = lead
        if (l == null) {
            Toast.makeText(this, "Kontaktas nerastas telefone — sinchronizuokite", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        bindLead(l)

        binding.btnSaveTexts.setOnClickListener { saveOutreach() }
        binding.btnCall.setOnClickListener { doAction("call") }
        binding.btnSms.setOnClickListener { doAction("sms") }
        binding.btnEmail.setOnClickListener { doAction("email") }

        // Either auto box recomputes the channel from all three boxes and sends it.
        binding.chkAutoSms.setOnCheckedChangeListener { _, _ ->
            if (!suppressChecks) pushChannel()
        }
        binding.chkAutoEmail.setOnCheckedChangeListener { _, _ ->
            if (!suppressChecks) pushChannel()
        }
        // Checking skip clears both auto boxes under suppression, so this change sends one request
        // instead of three; unchecking skip sends whatever channelValue gives, which is null once
        // the autos were cleared.
        binding.chkSkip.setOnCheckedChangeListener { _, skip ->
            if (suppressChecks) return@setOnCheckedChangeListener
            if (skip) {
                suppressChecks = true
                binding.chkAutoSms.isChecked = false
                binding.chkAutoEmail.isChecked = false
                suppressChecks = false
            }
            pushChannel()
        }
        // Selection goes in its own request and does not redraw the screen.
        binding.chkSelected.setOnCheckedChangeListener { _, checked ->
            if (suppressChecks) return@setOnCheckedChangeListener
            saveSelected(checked)
        }
    }

    /**
     * Fills every view from the lead; suppression covers the whole body so setting isChecked below
     * cannot trigger pushChannel, which would otherwise re-send the update and redraw again on
     * each server reply.
     */
    private fun bindLead(l: LeadDto) {
        suppressChecks = true
        binding.detailName.text = l.businessName ?: "—"
        binding.detailContact.text = l.contactName?.takeIf { it.isNotBlank() }
            ?: "Kontaktinis asmuo: —"
        binding.detailCategory.text = "Kat.: ${l.category ?: "—"}"
        binding.detailCity.text = "Miestas: ${l.city ?: "—"}"
        binding.detailSource.text = "Šaltinis: ${l.sourceDetail ?: l.source ?: "—"}"
        binding.detailHours.text = "Val.: ${l.workingHours ?: "—"}"
        binding.detailPhone.text = "☎ ${l.phone ?: "—"}"
        binding.detailEmail.text = "✉ ${l.email ?: "—"}"
        binding.detailWebsite.text = l.website ?: "Svetainė: —"
        val social = listOfNotNull(
            l.socialFacebook?.let { "FB" },
            l.socialInstagram?.let { "IG" },
            l.socialLinkedin?.let { "LI" },
        ).joinToString(" ")
        binding.detailSocial.text = if (social.isBlank()) "Soc.: —" else "Soc.: $social"
        binding.detailAddress.text = l.address ?: "Adresas: —"
        // Only the first two pain points are shown; an empty list gives an empty label, not the
        // dash text.
        binding.detailPains.text = l.painPoints?.take(2)?.joinToString(" · ") ?: "Skausmai: —"
        binding.detailActionsAt.text = "Skambutis: ${fmtIso(l.lastCallAt)} · " +
            "SMS: ${fmtIso(l.lastSmsActionAt)} · Email: ${fmtIso(l.lastEmailActionAt)}"

        binding.smsBodyInput.setText(l.smsBody ?: "")
        binding.emailBodyInput.setText(l.emailBody ?: "")
        // Skip is shown when either the flag is set or the channel is "none"; it must be set
        // before the two auto boxes because they read it and are forced off under skip.
        binding.chkSkip.isChecked = l.outreachSkip || l.outreachChannel == "none"
        binding.chkAutoSms.isChecked = l.autoSms && !binding.chkSkip.isChecked
        binding.chkAutoEmail.isChecked = l.autoEmail && !binding.chkSkip.isChecked
        binding.chkSelected.isChecked = l.selectedForAuto

        // Buttons are disabled for null or blank contacts; doAction also returns early on null.
        binding.btnCall.isEnabled = !l.phone.isNullOrBlank()
        binding.btnSms.isEnabled = !l.phone.isNullOrBlank()
        binding.btnEmail.isEnabled = !l.email.isNullOrBlank()
        suppressChecks = false
    }

    /**
     * Parses an ISO-8601 instant; a value Instant.parse rejects, such as one without a zone, falls
     * back to its first 16 characters with 'T' turned into a space, and null or blank shows a
     * dash.
     */
    private fun fmtIso(iso: String?): String {
        if (iso.isNullOrBlank()) return "—"
        return try {
            fmt.format(Instant.parse(iso))
        } catch (_: Exception) {
            iso.take(16).replace('T', ' ')
        }
    }

    /**
     * Maps the boxes to the server's channel value: skip gives "none", both autos "both", one of
     * them "sms" or "email", and none checked gives null.
     */
    private fun channelValue(): String? {
        if (binding.chkSkip.isChecked) return "none"
        val sms = binding.chkAutoSms.isChecked
        val email = binding.chkAutoEmail.isChecked
        return when {
            sms && email -> "both"
            sms -> "sms"
            email -> "email"
            else -> null
        }
    }

    private fun pushChannel() {
        val l = lead ?: return
        lifecycleScope.launch {
            try {
                val res =
                    withContext(Dispatchers.IO) {
                        ApiClient.service.updateOutreach(
                            l.id,
                            OutreachRequest(outreachChannel = channelValue()),
                        )
                    }
                // A reply without a lead leaves the screen as the user set it; otherwise bindLead
                // also resets both text inputs to the server's stored bodies.
                res.lead?.let {
                    app.leadStore.put(it)
                    lead = it
                    bindLead(it)
                }
            } catch (e: Exception) {
                // On failure the checkboxes keep the user's state even though the server was not
                // updated.
                Toast.makeText(this@LeadDetailActivity, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only the stored copy is updated here, so text typed into the body inputs is not overwritten.
     */
    private fun saveSelected(checked: Boolean) {
        val l = lead ?: return
        lifecycleScope.launch {
            try {
                val res =
                    withContext(Dispatchers.IO) {
                        ApiClient.service.updateOutreach(
                            l.id,
                            OutreachRequest(selectedForAuto = checked),
                        )
                    }
                res.lead?.let {
                    app.leadStore.put(it)
                    lead = it
                }
            } catch (e: Exception) {
                Toast.makeText(this@LeadDetailActivity, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends both message bodies, the channel and the selection in one request.
     */
    private fun saveOutreach() {
        val l = lead ?: return
        lifecycleScope.launch {
            try {
                val res =
                    withContext(Dispatchers.IO) {
                        ApiClient.service.updateOutreach(
                            l.id,
                            OutreachRequest(
                                smsBody = binding.smsBodyInput.text?.toString(),
                                emailBody = binding.emailBodyInput.text?.toString(),
                                outreachChannel = channelValue(),
                                selectedForAuto = binding.chkSelected.isChecked,
                            ),
                        )
                    }
                res.lead?.let {
                    app.leadStore.put(it)
                    lead = it
                    bindLead(it)
                }
                // The success toast shows even when the reply carries no lead.
                Toast.makeText(this@LeadDetailActivity, "Išsaugota telefone ir serveryje", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@LeadDetailActivity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Opens the external app first, then logs the action to the server whether or not the user
     * actually calls or sends.
     */
    private fun doAction(action: String) {
        val l = lead ?: return
        when (action) {
            "call" -> {
                // Returning here leaves doAction, so no action is logged for a lead without a
                // phone.
                val phone = l.phone ?: return
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // The permission result is not awaited; this tap opens the dialer, which needs
                    // no permission, and only a later tap after a grant places the call directly.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CALL_PHONE),
                        101,
                    )
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                } else {
                    startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
                }
            }
            "sms" -> {
                val phone = l.phone ?: return
                val body = binding.smsBodyInput.text?.toString().orEmpty()
                startActivity(
                    Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("smsto:$phone")
                        // Prefills the message text in SMS apps that read this extra.
                        putExtra("sms_body", body)
                    },
                )
            }
            "email" -> {
                val email = l.email ?: return
                val body = binding.emailBodyInput.text?.toString().orEmpty()
                startActivity(
                    Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:$email")
                        putExtra(Intent.EXTRA_SUBJECT, "service.example")
                        putExtra(Intent.EXTRA_TEXT, body)
                    },
                )
            }
        }
        // Logging errors are ignored, so the user gets no message if the log fails.
        lifecycleScope.launch {
            try {
                val res =
                    withContext(Dispatchers.IO) {
                        ApiClient.service.logAction(l.id, LeadActionRequest(action))
                    }
                // A successful log redraws the screen, which also replaces the body inputs with
                // the server's values.
                res.lead?.let {
                    app.leadStore.put(it)
                    lead = it
                    bindLead(it)
                }
            } catch (_: Exception) {
            }
        }
    }
}
