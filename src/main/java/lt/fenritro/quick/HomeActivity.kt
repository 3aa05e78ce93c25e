/*
 * Sends a user without a session to LoginActivity and otherwise shows a home screen with buttons
 * that open the phonebook, task and auto-SMS screens. Contact counts come from app.leadStore and
 * are recomputed on create, on each resume and after a successful sync. Sync runs
 * leadStore.syncAll on the IO dispatcher inside lifecycleScope, disabling the sync button and
 * showing progress until it finishes or fails. Logout clears the session after a confirmation
 * dialog and returns to login.
 */
package lt.fenritro.quick

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lt.fenritro.quick.databinding.ActivityHomeBinding

/**
 * Pagrindinis launcher ekranas:
 *  - telefonų knyga — atidaro PhonebookActivity
 *  - užduočių sąrašas — atidaro MainActivity (Tasks)
 *  - automatinis SMS — atidaro AutoSmsActivity
 * Jei neprisijungęs → LoginActivity.
 */
class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding

    private val app get() = application as QuickApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before the layout is inflated, so binding stays unset for this instance.
        if (!app.session.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Falls back from user name to email to a fixed title when the earlier value is null.
        binding.homeSubtitle.text = app.session.getUserName() ?: app.session.getUserEmail() ?: "Salonų žvalgas"

        refreshStats()

        binding.btnPhonebook.setOnClickListener {
            startActivity(Intent(this, PhonebookActivity::class.java))
        }
        binding.btnTasks.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }
        binding.btnAutoSms.setOnClickListener {
            startActivity(Intent(this, AutoSmsActivity::class.java))
        }
        binding.btnSync.setOnClickListener {
            syncLeads(forceFull = true)
        }
        binding.btnLogout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.logout_yes) { _, _ ->
                    app.session.clear()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshStats()
    }

    private fun refreshStats() {
        val all = app.leadStore.count()
        // A lead counts if either the flag is set or the phone text is non-blank, so hasPhone
        // false with a non-blank phone still counts.
        val withPhone = app.leadStore.all().count { it.hasPhone || !it.phone.isNullOrBlank() }
        val withEmail = app.leadStore.all().count { it.hasEmail || !it.email.isNullOrBlank() }
        binding.homeStats.text = "Telefone: $all kontaktų · ☎ $withPhone · ✉ $withEmail"
    }

    private fun syncLeads(forceFull: Boolean) {
        binding.homeProgress.visibility = View.VISIBLE
        binding.btnSync.isEnabled = false
        // The coroutine is tied to the activity lifecycle and is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            try {
                // Runs off the main thread; the result's imported and totalLocal values feed the
                // toast below.
                val r = withContext(Dispatchers.IO) { app.leadStore.syncAll(forceFull) }
                Toast.makeText(
                    this@HomeActivity,
                    "Sinchronizuota: +${r.imported}, viso telefone ${r.totalLocal}",
                    Toast.LENGTH_LONG
                ).show()
                refreshStats()
            } catch (e: Exception) {
                Toast.makeText(this@HomeActivity, "Sync klaida: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs after both success and error, so progress is hidden and the button
                // re-enabled either way.
                binding.homeProgress.visibility = View.GONE
                binding.btnSync.isEnabled = true
            }
        }
    }
}
