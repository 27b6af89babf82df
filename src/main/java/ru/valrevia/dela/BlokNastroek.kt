/*
 * Compose settings sections: BlokNastroek draws one group chosen by klyuch, with switches, chips,
 * time pickers and text fields whose values are read straight from the settings objects on every
 * draw. Each change calls the matching writer and then obnovit, which bumps a local counter the
 * column reads, forcing a redraw, and calls the caller's perechitat. OknoBanka is a dialog for
 * recording and deleting own phrases in the chosen voice. The two Action builders choose what the
 * permission button opens: notification permission, or on API 31 and up the exact-alarm settings
 * when exact alarms are not allowed.
 */
package ru.valrevia.dela

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Переключатель с подписью. */
@Composable
private fun Pereklyuchatel(podpis: String, vkl: Boolean, izmenit: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width, so the switch sits at the right edge.
        Text(podpis, Modifier.weight(1f), fontSize = 14.sp)
        Switch(vkl, izmenit)
    }
}

/** Ряд фишек: выбранная — по ключу. */
@Composable
private fun Fishki(varianty: List<Pair<String, String>>, vybrano: String, vybrat: (String) -> Unit) {
    // Chips wrap onto new lines. A chip is selected when its key equals vybrano, so a vybrano
    // matching no key leaves none selected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        varianty.forEach { (k, p) -> FilterChip(vybrano == k, { vybrat(k) }, { Text(p) }) }
    }
}

/**
 * 24-hour picker opened at chas:min; gotovo gets the hour and minute only when the user confirms.
 */
private fun vybratChas(c: Context, chas: Int, min: Int, gotovo: (Int, Int) -> Unit) =
    TimePickerDialog(c, { _, h, m -> gotovo(h, m) }, chas, min, true).show()

/**
 * Группа настроек по ключу: napominaniya (звук, часовое, утро и вечер), dop (часы дня, профиль,
 * видимость), golos (голос Vosk, расшифровка GigaAM, свой голос из Банка), sluh (фоновое слушание,
 * имя помощника), svodki (утренняя и вечерняя сводка голосом). [action] — просьба о разрешении.
 */
@Composable
fun BlokNastroek(perechitat: () -> Unit, action: () -> Unit, klyuch: String) {
    val c = LocalContext.current
    var izm by remember { mutableIntStateOf(0) }
    // Every writer below calls this after writing, so the block redraws and the caller rereads.
    val obnovit = { izm++; perechitat() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Reading izm here subscribes the column to it, so each izm++ recomposes the block and
        // every value is fetched from the settings again.
        @Suppress("UNUSED_EXPRESSION") izm
        // An unknown klyuch draws only an empty column.
        when (klyuch) {
            "napominaniya" -> {
                Text("Как напоминать", fontWeight = FontWeight.SemiBold)
                Fishki(listOf(Zvuk.GOLOS to "Голосом", Zvuk.BUDILNIK to "Звонком", Zvuk.KOROTKO to "Коротко", Zvuk.TIHO to "Тихо"),
                    Zvuk.rezhim(c)) { Zvuk.zapisat(c, it); obnovit() }
                Pereklyuchatel("Каждые несколько часов — что осталось", Chasovoe.vkl(c)) { Chasovoe.zapisat(c, it); obnovit() }
                // Minute is padded to two digits: hour 7, minute 5 shows 7:05.
                Pereklyuchatel("Утром — список на день (${Nastroyki.utroChas(c)}:%02d)".format(Nastroyki.utroMin(c)), Nastroyki.utroVkl(c)) {
                    // The switch keeps the stored time and changes only on or off.
                    Nastroyki.zapisatUtro(c, it, Nastroyki.utroChas(c), Nastroyki.utroMin(c)); obnovit()
                }
                // Picking a time also turns the morning summary on.
                TextButton({ vybratChas(c, Nastroyki.utroChas(c), Nastroyki.utroMin(c)) { h, m -> Nastroyki.zapisatUtro(c, true, h, m); obnovit() } }) { Text("Время утра") }
                // Evening time is stored in whole hours, so the label always ends in :00.
                Pereklyuchatel("Вечером — итог дня (${Nastroyki.vecherChas(c)}:00)", Nastroyki.vecherVkl(c)) {
                    Nastroyki.zapisatVecher(c, it, Nastroyki.vecherChas(c)); obnovit()
                }
                // The picker opens at minute 0 and its minute is dropped; picking also turns the
                // evening summary on.
                TextButton({ vybratChas(c, Nastroyki.vecherChas(c), 0) { h, _ -> Nastroyki.zapisatVecher(c, true, h); obnovit() } }) { Text("Время вечера") }
                // action is supplied by the caller, such as napominaniyaAction or dopAction below.
                OutlinedButton(action) { Text("Разрешить уведомления") }
            }
            "svodki" -> {
                // These switches write the same utro and vecher settings as the reminders group.
                Pereklyuchatel("Утро и вечер — читать вслух", Nastroyki.golosomUtroVecher(c)) { Nastroyki.zapisatGolosom(c, it); obnovit() }
                Pereklyuchatel("Утренняя сводка", Nastroyki.utroVkl(c)) { Nastroyki.zapisatUtro(c, it, Nastroyki.utroChas(c), Nastroyki.utroMin(c)); obnovit() }
                Pereklyuchatel("Вечерний итог", Nastroyki.vecherVkl(c)) { Nastroyki.zapisatVecher(c, it, Nastroyki.vecherChas(c)); obnovit() }
                OutlinedButton(action) { Text("Разрешить уведомления") }
            }
            "sluh" -> {
                Text("Слушать имя «${Pomoshchnik.imya}»", fontWeight = FontWeight.SemiBold)
                Fishki(listOf(Sluh.VYKL to "Выключено", Sluh.VSEGDA to "Всегда", Sluh.RASPISANIE to "По расписанию", Sluh.ZARYADKA to "На зарядке"),
                    Sluh.rezhim(c)) { Sluh.zapisat(c, it); obnovit() }
                // Time buttons appear only in the schedule mode; 07:00 and 23:00 are passed as
                // defaults for unset values.
                if (Sluh.rezhim(c) == Sluh.RASPISANIE) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("sluh_ot" to "07:00", "sluh_do" to "23:00").forEach { (k, pu) ->
                        val v = Sluh.vremya(c, k, pu)
                        TextButton({
                            // The stored value is split at ':' into hour and minute, e.g. 07:30
                            // gives 7 and 30; a value not of that form throws here.
                            val (h, m) = v.split(":").map { it.toInt() }
                            // Saved zero-padded as HH:MM, e.g. 7 and 5 give 07:05, and
                            // Sluh.primenit runs after the write.
                            vybratChas(c, h, m) { hh, mm -> Sluh.zapisatStroku(c, k, "%02d:%02d".format(hh, mm)); Sluh.primenit(c); obnovit() }
                        }) { Text((if (k == "sluh_ot") "с " else "до ") + v) }
                    }
                }
                Pereklyuchatel("Ночью не слушать", Sluh.nochyuSpit(c)) { Sluh.zapisatNoch(c, it); obnovit() }
                Text("Чувствительность", fontSize = 13.sp)
                // Keys nizko, sredne and vysoko are what Rech stores.
                Fishki(listOf("nizko" to "Низкая", "sredne" to "Средняя", "vysoko" to "Высокая"),
                    Rech.chuvstvitelnost(c)) { Rech.zapisatChuvstvitelnost(c, it); obnovit() }
                // The field starts from Pomoshchnik.imya once and keeps its own edits; only
                // Сохранить writes, and it is disabled for a blank name.
                var imya by remember { mutableStateOf(Pomoshchnik.imya) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(imya, { imya = it }, Modifier.weight(1f), singleLine = true, label = { Text("Имя помощника") })
                    TextButton({ Pomoshchnik.zapisat(c, imya); obnovit() }, enabled = imya.isNotBlank()) { Text("Сохранить") }
                }
                OutlinedButton(action) { Text("Разрешить уведомления") }
            }
            "golos" -> {
                Text("Голос", fontWeight = FontWeight.SemiBold)
                var hod by remember { mutableStateOf("") }
                // The Vosk chip appears only when VoskGolos.est is true; vosk is selected when
                // active, otherwise VoskGolos.IRINA.
                Fishki(listOf(VoskGolos.IRINA to "Встроенный") + (if (VoskGolos.est(c)) listOf("vosk" to "Vosk") else emptyList()),
                    if (VoskGolos.aktiven(c)) "vosk" else VoskGolos.IRINA) { VoskGolos.vybrat(c, it); obnovit() }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (!VoskGolos.est(c)) OutlinedButton({
                        // The download runs on a plain thread; progress and then the result (the
                        // returned text, or the success text when it is null) are written into hod
                        // from that thread.
                        hod = "Скачиваю…"
                        Thread { val o = VoskGolos.skachat(c) { p -> hod = "Скачиваю: $p %" }; hod = o ?: "Голос скачан"; obnovit() }.start()
                    }) { Text("Скачать голос Vosk") }
                    else TextButton({ VoskGolos.udalit(c); obnovit() }) { Text("Удалить голос Vosk") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Same download pattern as Vosk, for the GigaAM model.
                    if (!GigaAM.est(c)) OutlinedButton({
                        hod = "Скачиваю…"
                        Thread { val o = GigaAM.skachat(c) { p -> hod = "Расшифровка: $p %" }; hod = o ?: "Модель скачана"; obnovit() }.start()
                    }) { Text("Скачать расшифровку") }
                    else TextButton({ GigaAM.udalit(c); obnovit() }) { Text("Удалить расшифровку") }
                }
                // Status line hidden while hod is empty.
                if (hod.isNotEmpty()) Text(hod, fontSize = 12.sp)
                Text("Свой голос", fontWeight = FontWeight.SemiBold)
                // Voice and intonation are written together, each chip row passing the other's
                // current value.
                Fishki(Bank.golosa(c).map { it.id to it.imya }, Bank.golos(c)) { Bank.zapisatNastroyki(c, it, Bank.intonaciya(c)); obnovit() }
                Fishki(listOf(Bank.LYUBAYA to "Любая интонация", Bank.SPOK to "Спокойная"), Bank.intonaciya(c)) {
                    Bank.zapisatNastroyki(c, Bank.golos(c), it); obnovit()
                }
                // Day number 1 to 7 with Monday as 1, starting at today; kept only in this screen.
                var den by remember { mutableIntStateOf(java.time.LocalDate.now().dayOfWeek.value) }
                // Keys are "1" to "7", so the day number as text selects one chip.
                Fishki(listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").mapIndexed { i, d -> "${i + 1}" to d }, "$den") { den = it.toInt() }
                // The empty key means no voice of its own for that day.
                Fishki(listOf("" to "Как в настройках") + Bank.golosa(c).map { it.id to it.imya }, Bank.golosNaDen(c, den)) {
                    Bank.zapisatGolosNaDen(c, den, it); obnovit()
                }
                // The dialog is shown through the Bank.oknoIzUvedomleniya flag; closing it clears
                // the flag and redraws.
                Button({ Bank.oknoIzUvedomleniya = true }) { Text("🎙 Записать фразы") }
                if (Bank.oknoIzUvedomleniya) OknoBanka(c) { Bank.oknoIzUvedomleniya = false; obnovit() }
                Text("Связать телефоны", fontWeight = FontWeight.SemiBold)
                // Link state and code are read once on first draw and kept in remembered state;
                // the last two start as empty strings.
                BlokPerenosaContent(c, remember { mutableStateOf(BankSet.svyazano(c)) }, remember { mutableStateOf(BankSet.svzKod(c)) },
                    remember { mutableStateOf("") }, remember { mutableStateOf("") })
                OutlinedButton(action) { Text("Разрешить уведомления") }
            }
            "dop" -> {
                // Day hours are read on each draw; choosing 8, 9 or 10 copies them with only the
                // morning hour changed.
                val ch = Nastroyki.chasy(c)
                Text("Часы дня: утро ${ch.utro}, обед ${ch.obed}, вечер ${ch.vecher}, ночь ${ch.noch}", fontSize = 13.sp)
                Fishki(listOf("8" to "Утро с 8", "9" to "Утро с 9", "10" to "Утро с 10"), ch.utro.toString()) {
                    Nastroyki.zapisatChasy(c, ch.copy(utro = it.toInt())); obnovit()
                }
                // Each profile write passes name, pol and naTy, taking the unchanged ones from
                // Profil.
                var imya by remember { mutableStateOf(Profil.imya) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(imya, { imya = it }, Modifier.weight(1f), singleLine = true, label = { Text("Как вас зовут") })
                    TextButton({ Profil.zapisat(c, imya, Profil.pol, Profil.naTy); obnovit() }) { Text("Сохранить") }
                }
                Fishki(listOf(Profil.M to "Он", Profil.ZH to "Она", "" to "Не важно"), Profil.pol) { Profil.zapisat(c, Profil.imya, it, Profil.naTy); obnovit() }
                Pereklyuchatel("Обращаться на «ты»", Profil.naTy) { Profil.zapisat(c, Profil.imya, Profil.pol, it); obnovit() }
                // With no shared space id, a code field is shown; a blank code labels the button
                // Создать, any other Войти, and both call SinhrSet.voyti.
                if (Prostranstvo.id(c) == null) {
                    var kod by remember { mutableStateOf("") }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(kod, { kod = it }, Modifier.weight(1f), singleLine = true, label = { Text("Код общего пространства") })
                        TextButton({ SinhrSet.voyti(c, kod, Profil.imya); obnovit() }) { Text(if (kod.isBlank()) "Создать" else "Войти") }
                    }
                } else {
                    Text("Общее пространство, код ${Prostranstvo.kod(c)}: " +
                        Prostranstvo.uchastniki(c).joinToString { it.imya }, fontSize = 13.sp)
                    // One switch per other member; changing it also starts a sync through
                    // SinhrSet.sinhrSeychas.
                    Prostranstvo.drugie(c).forEach { u ->
                        Pereklyuchatel("${u.imya} видит мои личные дела", u.id in Prostranstvo.razreshayu(c)) {
                            Prostranstvo.razreshit(c, u.id, it); SinhrSet.sinhrSeychas(c); obnovit()
                        }
                    }
                    TextButton({ Prostranstvo.zabyt(c); obnovit() }) { Text("Выйти из пространства") }
                }
                Text("Новые дела в общем пространстве", fontSize = 13.sp)
                // Visibility given to new dela: lichnoe or obshchee.
                Fishki(listOf("lichnoe" to "Лично", "obshchee" to "В общее"), Prostranstvo.vidimostPoUmolchaniyu(c, "delo")) {
                    Prostranstvo.zapisatVidimost(c, "delo", it); obnovit()
                }
                OutlinedButton(action) { Text("Точные будильники") }
            }
        }
    }
}

/** Окно Банка: фразы каталога, запись своей и удаление записанного. */
@Composable
private fun OknoBanka(c: Context, zakryt: () -> Unit) {
    // soob is the dialog's status line; izm is bumped after a recording ends or one is deleted, to
    // redraw the list.
    var soob by remember { mutableStateOf("") }
    var izm by remember { mutableIntStateOf(0) }
    androidx.compose.material3.AlertDialog(onDismissRequest = zakryt, confirmButton = { TextButton(zakryt) { Text("Готово") } },
        title = { Text("Свой голос") },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Reading izm subscribes the content to it, as in BlokNastroek.
                @Suppress("UNUSED_EXPRESSION") izm
                if (soob.isNotEmpty()) Text(soob, fontSize = 13.sp)
                // Recordings are read once per redraw and shared by all rows.
                val zapisi = Bank.zapisi(c)
                // Only the first 3 sections, each with its first 20 phrases, are listed.
                Bank.razdelyBezSkrytyh(c).take(3).forEach { r ->
                    Text(r.imya, fontWeight = FontWeight.SemiBold)
                    r.frazy.take(20).forEach { f ->
                        val est = zapisi.filter { it.tekst == f && it.pol == Bank.golos(c) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text((if (est.isNotEmpty()) "✓ " else "") + f, Modifier.weight(1f), fontSize = 13.sp)
                            // While Bank.pishemSeychas is true, each row offers stop instead of
                            // record.
                            if (Bank.pishemSeychas()) TextButton({ Bank.ostanovitZapis() }) { Text("⏹") }
                            else TextButton({
                                // Records the phrase in Bank.SPOK intonation for the chosen voice;
                                // the first callback shows "Говорите…", the second puts its
                                // message in soob and redraws.
                                Bank.nachatZapis(c, f, Bank.golos(c), Bank.SPOK, { soob = "Говорите…" }) { _, s -> soob = s; izm++ }
                            }) { Text("🎙") }
                            // One delete button per existing recording of the phrase in this
                            // voice.
                            est.forEach { z -> TextButton({ Bank.udalit(c, z); izm++ }) { Text("✕") } }
                        }
                    }
                }
            }
        })
}

/** Для группы «напоминания»: спросить разрешение на уведомления. */
fun napominaniyaAction(c: Context, launcher: ManagedActivityResultLauncher<String, Boolean>): () -> Unit =
    { prositUvedomleniya(c, launcher) }

/** Для группы «дополнительно»: без точных будильников — открыть их настройку, иначе — уведомления. */
fun dopAction(c: Context, launcher: ManagedActivityResultLauncher<String, Boolean>): () -> Unit = {
    if (Build.VERSION.SDK_INT >= 31 && !Napominaniya.tochnyeMozhno(c))
        try { c.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    else prositUvedomleniya(c, launcher)
}
