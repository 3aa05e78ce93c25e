/*
 * Exercises the phonebook screen. After sign-in it syncs the stub's 12 leads, and the text search,
 * the city spinner and the category spinner narrow the list, whose header reports how many rows
 * are shown. Helpers reduce that header to "N iš 12", pick spinner entries by label and find rows
 * by their name text. Ticking a row's checkbox must reach both the stub and the local lead store,
 * and tapping the row must start LeadDetailActivity with its lead_id.
 */
package lt.fenritro.quick.appcompat

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import lt.fenritro.quick.AppTestBase
import lt.fenritro.quick.LeadDetailActivity
import lt.fenritro.quick.PhonebookActivity
import lt.fenritro.quick.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PhonebookActivityTest : AppTestBase() {
    private fun open(): PhonebookActivity = Robolectric.buildActivity(PhonebookActivity::class.java).setup().get()

    /**
     * Strips the fixed prefix and the optional suffix, so "Rodoma 4 iš 12 (telefone)" becomes "4
     * iš 12".
     */
    private fun PhonebookActivity.shown() = text(R.id.listMeta).removePrefix("Rodoma ").removeSuffix(" (telefone)")

    private fun PhonebookActivity.search(q: String) = view<EditText>(R.id.searchInput).setText(q)

    private fun PhonebookActivity.pick(spinner: Int, item: String, shows: String) {
        val s = view<Spinner>(spinner)
        // Finds the position whose item equals the label; first() throws when the spinner lacks
        // it, which fails the test.
        s.setSelection((0 until s.count).first { s.getItemAtPosition(it) == item })
        waitFor("$item picked") { shown() == shows }
    }

    private fun PhonebookActivity.row(name: String): View {
        val list = view<RecyclerView>(R.id.leadsList)
        // Only laid-out children are searched, so a row outside the visible area is not found.
        fun find() = (0 until list.childCount).map(list::getChildAt).firstOrNull { it.findViewById<TextView>(R.id.nameText)!!.text == name }
        waitFor("row $name") { find() != null }
        return find()!!
    }

    @Test
    fun phonebookSyncsNarrowsSelectsAndOpensLead() {
        signIn()
        val book = open()
        assertEquals("Sinchronizuojama…", ShadowToast.getTextOfLatestToast())
        // "12 iš 12" marks the point where the first sync has filled the list.
        waitFor("the first sync") { book.shown() == "12 iš 12" }
        book.search("kirp")
        // The search result is read without waiting, unlike the spinner picks.
        assertEquals("4 iš 12", book.shown())
        book.pick(R.id.citySpinner, "Kaunas", "1 iš 12")
        val row = book.row("Kirpykla Sruoga")
        assertEquals("Kaunas · Kirpykla", row.findViewById<TextView>(R.id.metaText)!!.text)
        row.findViewById<CheckBox>(R.id.selectCheck)!!.performClick()
        waitFor("the selection") {
            synchronized(stub) { stub.leads[4]!!.get("selected_for_auto")?.asBoolean == true } &&
                app.leadStore.get(4)?.selectedForAuto == true
        }
        row.performClick()
        val detail = shadowOf(book).nextStartedActivity
        assertEquals(LeadDetailActivity::class.java.name to 4, detail.component?.className to detail.getIntExtra("lead_id", 0))
        // The filters combine. Barbershop under Kaunas with "kirp" leaves no rows, and clearing
        // the search leaves one Kaunas barbershop.
        book.pick(R.id.categorySpinner, "Barbershop", "0 iš 12")
        book.search("")
        assertEquals("1 iš 12", book.shown())
        book.row("Kirvis Barbershop")
    }

    @Test
    fun searchMatchesEveryFieldTrimmedAndCaseless() {
        signIn()
        // Syncing before the activity opens means the list is full at its first layout, so the
        // count is read without a wait.
        runBlocking { app.leadStore.syncAll(forceFull = true) }
        val book = open()
        assertEquals("12 iš 12", book.shown())
        // Each query is typed in turn and the count read straight away. "  RASA " matching two
        // leads shows that spaces are trimmed and case is ignored, and the last query matches
        // nothing.
        val found = listOf("  RASA ", "34510", "@example.lt", "gedimino", "klaipėda", "nėra tokio").map {
            book.search(it)
            book.shown()
        }
        assertEquals(listOf("2 iš 12", "1 iš 12", "4 iš 12", "1 iš 12", "4 iš 12", "0 iš 12"), found)
    }
}
