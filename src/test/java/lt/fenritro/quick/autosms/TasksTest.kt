/*
 * Tests the task list screen reached from HomeActivity, plus the tasks button on the Compose main
 * window. The list screen loads the stub's tasks into a ListView whose rows show a done mark, the
 * text and a date label. Adding a task puts it on top and clears the input, clicking a row toggles
 * its done state on the stub, and blank text is refused with a toast while the stub's task count
 * stays unchanged.
 */
package lt.fenritro.quick.autosms

import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.HomeActivity
import lt.fenritro.quick.MainActivity
import lt.fenritro.quick.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class TasksTest : AppTestBase() {
    /**
     * An empty rule launches nothing itself; openMainWindow starts the activity, and the rule only
     * finds its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads the adapter's item strings. Before an adapter is set this gives an empty list, so
     * waitFor can keep polling.
     */
    private fun MainActivity.rows() = requireViewById<ListView>(R.id.tasksList).adapter
        ?.let { a -> (0 until a.count).map { a.getItem(it).toString() } }.orEmpty()

    @Test
    fun listAddToggleAndBlankRefused() {
        signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.requireViewById<View>(R.id.btnTasks).performClick()
        val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        waitFor("task list") { screen.rows().isNotEmpty() }
        assertEquals(listOf("✔ Paruošti SMS šabloną · 2026-01-06", "○ Paskambinti salonui Lelija · 2026-01-05"), screen.rows())

        val input = screen.requireViewById<EditText>(R.id.taskInput)
        input.setText("Nupirkti kavos")
        screen.requireViewById<View>(R.id.btnAddTask).performClick()
        waitFor("saved task listed") { screen.rows().size == 3 }
        // A new task is listed first, labelled "Šiandien" instead of a date, and the input is
        // emptied after saving.
        assertEquals("○ Nupirkti kavos · Šiandien", screen.rows()[0])
        assertEquals("Užduotis išsaugota", ShadowToast.getTextOfLatestToast())
        assertEquals("", input.text.toString())

        val list = screen.requireViewById<ListView>(R.id.tasksList)
        // Position 2 is the older open task, now that the new one has pushed the list down by one.
        list.performItemClick(list, 2, 0)
        waitFor("toggled task listed") { screen.rows()[2].startsWith("✔ Paskambinti") }
        assertEquals("Užduotis atlikta", ShadowToast.getTextOfLatestToast())

        input.setText("   ")
        screen.requireViewById<View>(R.id.btnAddTask).performClick()
        assertEquals("Įveskite užduoties tekstą", ShadowToast.getTextOfLatestToast())
        // The blank attempt adds nothing on the stub, and task 1 must now be marked done there.
        assertEquals(3, synchronized(stub) { stub.tasks.size })
        assertTrue(synchronized(stub) { stub.tasks.single { it.id == 1 }.done })
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun composeHomeTasksButtonOpensTasks() {
        val main = openMainWindow()
        // Substring match, because the button's label carries more text than this fragment.
        compose.onNodeWithText("Užduotys iš Tomo", substring = true).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
