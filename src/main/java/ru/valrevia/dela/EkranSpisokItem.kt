/*
 * Draws a header block inside a lazy list item. It first shows a row of chips for members who have
 * granted access and for tasks the current user assigned to others, then at most one card below
 * it. Chip data is recomputed only when obnovit or Prostranstvo.izmeneniya changes. pokazPoruchil,
 * shared with the chip row, picks the assigned-tasks card; otherwise an overdue card shows only
 * while chi is null.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Кому поручил + в каком пространстве ───────────────────

class EkranSpisokItem(
    private val obnovit: Int,
    private val context: Context,
    private val baza: Baza,
    private val chi: MutableState<String?>,
    private val perechitat: () -> Unit,
    private val pravka: MutableState<Delo?>,
    private val perenos: MutableState<Delo?>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        val izmeneniya = Prostranstvo.izmeneniya  // перестраиваем плитки когда список участников меняется
        // Pairs each permitted id with its name, and mapNotNull drops ids whose name lookup
        // returns null.
        val plitki = remember(obnovit, izmeneniya) {
            Prostranstvo.mneRazreshili(context).mapNotNull { id -> Prostranstvo.imyaPoId(context, id)?.let { id to it } }
        }
        val poruceniMoi = remember(obnovit, izmeneniya) { baza.postavlennyeMnojuDrugim() }
        // Keyed on poruceniMoi, so deadlines are rechecked only when that list is rebuilt, not as
        // time passes.
        val prosroch = remember(poruceniMoi) { poruceniMoi.filter { Napominaniya.dedlaynProshel(context, it) } }
        // Starts false and persists only while this item stays in composition.
        val pokazPoruchil = remember { mutableStateOf(false) }
        // The row is skipped only when there are no tiles, no assigned tasks and no selected
        // member.
        if (plitki.isNotEmpty() || poruceniMoi.isNotEmpty() || chi.value != null)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
                EkranChipsFlowRowContent(poruceniMoi, plitki, chi, pokazPoruchil, prosroch).invoke(this)
            }
        // The overdue card is the else branch, so the two cards never show together and assigned
        // tasks take precedence.
        if (pokazPoruchil.value && poruceniMoi.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                colors = CardDefaults.cardColors(containerColor = OazisCveta.karta)
            ) {
                EkranCardPoruchilContent(poruceniMoi, context, perechitat, pravka, perenos).invoke(this)
            }
        } else if (prosroch.isNotEmpty() && chi.value == null) {
            // A light-red card, hidden while another member's tasks are being viewed.
            Card(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
            ) {
                EkranCardProsrochenyContent(prosroch, context, perechitat, pravka, perenos).invoke(this)
            }
        }
        // An unknown id falls back to an empty name instead of failing.
        if (chi.value != null) Text("👀 Дела ${Prostranstvo.imyaPoId(context, chi.value!!) ?: ""} — только просмотр. Поставить ему дело: в своём деле «Для кого → ${Prostranstvo.imyaPoId(context, chi.value!!) ?: ""}».",
            color = OazisCveta.seryy, fontSize = 12.sp)
    }
}
