/*
 * Lists the stored leads that match a typed text and an optional city and category picked from two
 * dropdowns, and shows how many match. The repository supplies three flows: the city and category
 * lists are created once and collected for the menus, while the lead search flow is rebuilt
 * whenever the text or either filter changes. The menu flags and picked values stay MutableState
 * objects so they can be passed to the plain helper functions at the end. Those helpers only read
 * or write .value. LeadItemContent gets the filtered list, the open callback, the coroutine scope
 * and the app, and the lazy list calls it once for each row.
 */
package lt.fenritro.quick.ui.phonebook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lt.fenritro.quick.QuickApp
import lt.fenritro.quick.data.entity.LeadEntity
import lt.fenritro.quick.ui.theme.green
import lt.fenritro.quick.ui.theme.muted

/**
 * Contacts from Room: the typed text, city and category narrow the list; a row's box selects the
 * lead, a tap opens it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhonebookScreen(onOpen: (Int) -> Unit) {
    // The cast requires the running application to be QuickApp, and its repo backs every query on
    // this screen.
    val app = LocalContext.current.applicationContext as QuickApp
    val scope = rememberCoroutineScope()
    // Only q is read through a delegate. City, category and the two open flags are kept as state
    // objects so the helpers below can be given the objects themselves.
    var q by remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val cityExpanded = remember { mutableStateOf(false) }
    val catExpanded = remember { mutableStateOf(false) }
    // With no keys, remember keeps one flow for as long as the screen stays composed, so
    // recomposition does not restart the query. The menu is empty until the first emission.
    val cities = remember { app.repo.leads.cities() }.collectAsState(initial = emptyList())
    val categories = remember { app.repo.leads.categories() }.collectAsState(initial = emptyList())
    // The keys are the text and both filter values, so each keystroke or menu pick builds a new
    // search flow. Without these keys the list would stay on the first filters.
    val leads by remember(q, city.value, category.value) {
        app.repo.searchLeads(q = q, city = city.value, category = category.value)
    }.collectAsState(initial = emptyList())

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Kontaktai", fontSize = 20.sp)
        // Each keystroke writes q, which changes the key of the search flow above.
        OutlinedTextField(q, { q = it }, label = { Text("Paieška") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The box reads and writes its open flag through the helpers, so the same state object
            // drives the box and, below, the menu's dismiss handler.
            ExposedDropdownMenuBox(isCityExpanded(cityExpanded), { setCityExpanded(cityExpanded, it) }, Modifier.weight(1f)) {
                // The field is read-only and shows the picked city, or the "Miestas" label while
                // the city is blank. That label is only displayed and is never stored as a filter.
                OutlinedTextField(
                    value = city.value.ifBlank { "Miestas" }, onValueChange = CityIgnoreChange, readOnly = true,
                    trailingIcon = { CityTrailingIcon(cityExpanded) },
                    modifier = Modifier.menuAnchor(),
                )
                // The menu is shown while the same flag is true. CityDropdownItems gets the city
                // state, the flag and the collected city list.
                ExposedDropdownMenu(isCityExpanded(cityExpanded), CollapseCityMenu(cityExpanded)) {
                    CityDropdownItems(city, cityExpanded, cities)
                }
            }
            // The category menu has the same structure as the city menu but uses its own flag, so
            // each menu opens without the other.
            ExposedDropdownMenuBox(isCatExpanded(catExpanded), { setCatExpanded(catExpanded, it) }, Modifier.weight(1f)) {
                OutlinedTextField(
                    value = category.value.ifBlank { "Kategorija" }, onValueChange = CategoryIgnoreChange, readOnly = true,
                    trailingIcon = { CategoryTrailingIcon(catExpanded) },
                    modifier = Modifier.menuAnchor(),
                )
                ExposedDropdownMenu(isCatExpanded(catExpanded), CollapseCategoryMenu(catExpanded)) {
                    CategoryDropdownItems(category, catExpanded, categories)
                }
            }
        }
        // The count is the size of the current filtered result, not of all stored leads.
        Text("Rodoma ${leads.size}", color = muted, fontSize = 12.sp)
        // The content is built on each composition from the current list and is then called once
        // for each index inside the lazy list.
        val content = LeadItemContent(leads, onOpen, scope, app)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Row keys come from each lead through LeadIdSelector, and the item count is
            // leads.size. The key lambda, the content-type lambda and the content must therefore
            // all index this same list.
            items(leads.size, ItemKeyAt(LeadIdSelector, leads), ItemContentTypeAt(NoContentType, leads)) { content(this, it) }
        }
    }
}

/**
 * A tap anywhere on the row opens the lead, while the checkbox reports a selection change instead.
 * The box shows lead.selectedForAuto as stored, so it only changes after the caller saves the new
 * value and the list emits again.
 */
@Composable
internal fun LeadRow(lead: LeadEntity, onOpen: () -> Unit, onSelectedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = lead.selectedForAuto, onCheckedChange = onSelectedChange)
        Column(Modifier.weight(1f)) {
            // A blank business name is shown as "—". Here the name is a non-null string, unlike
            // the nullable name on the follow-up card.
            Text(lead.businessName.ifBlank { "—" }, fontSize = 15.sp, maxLines = 1)
            Text(listOfNotNull(lead.city, lead.category).joinToString(" · "), color = muted, fontSize = 12.sp, maxLines = 1)
        }
        // The phone and e-mail marks are shown only for non-blank values, so an empty string
        // counts as missing.
        if (!lead.phone.isNullOrBlank()) Text("☎", color = green, modifier = Modifier.padding(4.dp))
        if (!lead.email.isNullOrBlank()) Text("✉", color = muted, modifier = Modifier.padding(4.dp))
    }
}

// The menus' state goes through these, so the handlers beside this file stay plain classes.
internal fun setCity(city: MutableState<String>, value: String) { city.value = value }
internal fun setCityExpanded(cityExpanded: MutableState<Boolean>, value: Boolean) { cityExpanded.value = value }
internal fun isCityExpanded(cityExpanded: MutableState<Boolean>): Boolean = cityExpanded.value
internal fun citiesValue(cities: State<List<String>>): List<String> = cities.value
internal fun setCategory(category: MutableState<String>, value: String) { category.value = value }
internal fun setCatExpanded(catExpanded: MutableState<Boolean>, value: Boolean) { catExpanded.value = value }
internal fun isCatExpanded(catExpanded: MutableState<Boolean>): Boolean = catExpanded.value
internal fun categoriesValue(categories: State<List<String>>): List<String> = categories.value
