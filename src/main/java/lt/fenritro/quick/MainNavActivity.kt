/*
 * Entry to the main screen. It sends users without a session to the login screen. Otherwise it
 * queues a non-forced sync and sets a Compose UI with edge-to-edge drawing.
 */
package lt.fenritro.quick

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

/**
 * Pagrindinis programos langas; turinys piešiamas su Compose.
 */
class MainNavActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Neprisijungus – grąžinam į prisijungimo langą.
        if (!(application as QuickApp).session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing and returning stops this activity from staying on the back stack or
            // drawing any content.
            finish()
            return
        }
        // Paleidžiam sinchronizaciją.
        (application as QuickApp).repo.enqueueSync(false)
        enableEdgeToEdge()
        setContent { FenritroQuickApp() }
    }
}
