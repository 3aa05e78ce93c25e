package lt.fenritro.quick

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView

/**
 * The README's start command (not part of the test run): the stand-in backend starts, then the
 * app as Android starts it (QuickApp from the manifest, the start-up provider, a connected
 * network, the launcher activity and whatever it opens), and the first screen's texts are
 * printed. Under native graphics the screen is also saved as target/start-screen.png.
 */
class StartApp : AppTestBase() {
    @Test
    fun start() {
        println("Backend stand-in: ${stub.baseUrl} (sign in as $EMAIL / $PASSWORD)")
        startWorkManager()
        reportNetwork()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        var intent = main.setClassName(app, app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name)
        var activity: Activity
        while (true) {
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).create()
            activity = controller.get()
            // An activity that finishes in onCreate is not started further, as on a device.
            if (!activity.isFinishing) controller.start().postCreate(null).resume().visible()
            intent = shadowOf(activity).nextStartedActivity ?: break
            if (!activity.isFinishing) break
        }
        waitFor("the first screen") { true }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName} — ${activity.title}")
        texts(root).forEach { println("  $it") }
        if (ShadowView.useRealGraphics()) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: target/start-screen.png")
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextInputLayout -> listOfNotNull(view.hint?.let { "[$it]" })
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
