/*
 * Draws the settings section for modes: a row per Rezhim with a switch-on or switch-off button and
 * an edit button, a voice-mode switch with a code-word field, and a row of permission buttons.
 * Enabling or disabling a mode increments izm. The remembered voice-mode and permission values are
 * keyed on izm and obnovit, so either change makes them reread Rezhimy. Edits are not performed
 * here: the chosen or new mode is written to pravka for the caller to act on. The two launchers
 * are passed through to RyadRazresheniy.
 */
package ru.valrevia.dela

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── блок «режимы» ─────────────────────

class BlokRezhimovContent(
    private val vse: List<Rezhim>,
    private val obnovit: Int,
    private val context: Context,
    private val aktivnyyId: String,
    private val izm: MutableIntState,
    private val pravka: MutableState<Rezhim?>,
    private val rol: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val prava: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {

    /**
     * Declared as an operator extension on ColumnScope, so the caller invokes an instance from
     * inside a Column, and each child is laid out in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "Включаются голосом: «${Pomoshchnik.vyzov}, режим такси», " +
                "«${Pomoshchnik.vyzov}, выключи режим», «какой режим?» — " +
                "или кнопкой здесь. Сами по себе режимы не включаются.",
            color = OazisCveta.seryy, fontSize = 13.sp
        )

        // ── список режимов: включить / выключить / правка ───
        for (rez in vse) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only a mode whose id equals aktivnyyId is highlighted. If aktivnyyId matches no id,
                // every row offers "Включить".
                val aktivnyy = rez.id == aktivnyyId
                Text(
                    "${rez.znak} ${rez.nazvanie}", Modifier.weight(1f),
                    color = if (aktivnyy) OazisCveta.zelenyyTemnyy else OazisCveta.tekst,
                    fontWeight = if (aktivnyy) FontWeight.Bold else FontWeight.Normal
                )
                if (aktivnyy) {
                    // Incrementing izm after vyklyuchit makes the remember blocks keyed on it
                    // reload from Rezhimy. The highlight itself comes from aktivnyyId, which this
                    // class never changes.
                    val naVyklyuchit: () -> Unit = { Rezhimy.vyklyuchit(context); izm.intValue++ }
                    Button(naVyklyuchit) { Text("Выключить") }
                } else {
                    // The same izm increment follows vklyuchit, so the voice switch and the
                    // permission checks refresh after a mode is turned on.
                    val naVklyuchit: () -> Unit = { Rezhimy.vklyuchit(context, rez); izm.intValue++ }
                    OutlinedButton(naVklyuchit) { Text("Включить") }
                }
                // Only puts this mode into pravka; nothing is saved or opened in this file.
                val naPravku = { pravka.value=rez }
                TextButton(naPravku) { Text("✏") }
            }
        }
        // The draft gets a fresh id from novyyId, an empty name and a star sign. It is only placed
        // in pravka and is not stored here.
        val naNovyy = { pravka.value=Rezhim(Rezhimy.novyyId(), "", "⭐") }
        OutlinedButton(onClick = naNovyy) { Text("+ свой режим") }

        // ── голосовой режим ────────────────
        var perekl by remember(obnovit, izm.intValue) { mutableStateOf(Rezhimy.golosovoy(context)) }
        // локальная копия кодового слова
        var kodovoe by remember { mutableStateOf(Rezhimy.kodovoe(context)) }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Sets the local perekl at once so the switch moves without waiting, then persists the
            // value. Because perekl is remembered with obnovit and izm as keys, a change to either
            // replaces it with the stored value.
            val naPereklyuchenie: (Boolean) -> Unit = { v:Boolean -> perekl=v; Rezhimy.zapisatGolosovoy(context,v) }
            Switch(checked = perekl, onCheckedChange = naPereklyuchenie)
            Spacer(Modifier.width(8.dp))
            Text("🗣 Голосовой режим", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        }
        Text(
            "Сообщения от людей (без групп и каналов) — сразу вслух, без «Прочитать?», и сразу " +
                "«Ответ?»: говорите ответ, «дальше» — пропустить. " +
                "Включить: «${Pomoshchnik.vyzov}, голосовой режим». Выключить — кодовым словом в любой момент разговора " +
                "или после «${Pomoshchnik.vyzov}».",
            color = OazisCveta.seryy, fontSize = 12.sp
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            // kodovoe is remembered without keys, so a code word changed elsewhere appears only
            // after this block leaves composition and comes back.
            OutlinedTextField(
                value = kodovoe, onValueChange = { kodovoe = it },
                Modifier.weight(1f), label = { Text("Кодовое слово") }, singleLine = true
            )
            Spacer(Modifier.width(8.dp))
            // кнопка активна только когда слово отличается от сохранённого и длиной ≥3
            val mozhnoSohranit = kodovoe.trim().length>=3 && kodovoe.trim().lowercase()!=Rezhimy.kodovoe(context)
            // After saving, the field is reloaded from storage, so it shows the word in its stored
            // form rather than as typed.
            val sokhranitKodovoe = { Rezhimy.zapisatKodovoe(context,kodovoe); kodovoe=Rezhimy.kodovoe(context) }
            // For example, if the stored word is «стоп», typing « Стоп » trims and lowercases to
            // «стоп», so OK stays disabled. «да» is also rejected, because its length is 2.
            Button(sokhranitKodovoe, enabled = mozhnoSohranit) { Text("OK") }
        }

        // ── разрешения ──────────────────────────────────────
        Text("Разрешения", Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold)
        // These permission flags are cached. A permission granted in system settings gets its
        // check mark only after izm or obnovit changes.
        val perekrytie = remember(izm.intValue, obnovit) { Rezhimy.dostupKUvedomleniyam(context) }
        val filtruet = remember(izm.intValue, obnovit) { Rezhimy.filtrZvonkov(context) }
        // SMS counts as granted only when both sending and receiving are allowed.
        val sms = remember(izm.intValue, obnovit) { Rezhimy.estPravo(context, Manifest.permission.SEND_SMS)
            && Rezhimy.estPravo(context, Manifest.permission.RECEIVE_SMS) }
        val kontakty = remember(izm.intValue, obnovit) { Rezhimy.estPravo(context, Manifest.permission.READ_CONTACTS) }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            RyadRazresheniy(perekrytie, context, filtruet, rol, sms, prava, kontakty)
        }
        Text(
            "«Читать сообщения» — откроются настройки: найдите «${Ukho.nazvanie(context)}» и включите. " +
                "«Избранные» — контакты со звёздочкой в телефонной книге. Номера и тексты нигде не сохраняются. " +
                "СМС-автоответ уходит с вашей SIM по тарифу оператора, на короткие и буквенные номера (банки, сервисы) — никогда.",
            color = OazisCveta.seryy, fontSize = 12.sp
        )
    }
}

/** Ряд разрешений режимов: чтение уведомлений, фильтр звонков, СМС, контакты; выданное — с галочкой. */
@Composable
fun RyadRazresheniy(
    perekrytie: Boolean, context: Context, filtruet: Boolean,
    rol: ManagedActivityResultLauncher<Intent, ActivityResult>, sms: Boolean,
    prava: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, kontakty: Boolean,
) {
    // The settings screen is started with FLAG_ACTIVITY_NEW_TASK. Any exception is caught and
    // ignored, so if the screen cannot be opened, the press does nothing.
    OutlinedButton({
        try { context.startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }) { Text((if (perekrytie) "✓ " else "") + "Читать сообщения") }
    OutlinedButton({
        // RoleManager exists from API 29 on, so on older versions this button does nothing. On
        // newer ones, the call-screening request goes through rol, and its result is handled by
        // whoever created that launcher.
        if (android.os.Build.VERSION.SDK_INT >= 29) context.getSystemService(android.app.role.RoleManager::class.java)
            ?.let { rm -> try { rol.launch(rm.createRequestRoleIntent(android.app.role.RoleManager.ROLE_CALL_SCREENING)) } catch (_: Exception) {} }
    }) { Text((if (filtruet) "✓ " else "") + "Фильтр звонков") }
    // Both SMS permissions are requested in one dialog. The result map goes to the prava callback,
    // which lives outside this file.
    OutlinedButton({ prava.launch(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)) }) {
        Text((if (sms) "✓ " else "") + "СМС")
    }
    // Contacts use the same prava launcher, so its callback receives results for either request.
    OutlinedButton({ prava.launch(arrayOf(Manifest.permission.READ_CONTACTS)) }) { Text((if (kontakty) "✓ " else "") + "Контакты") }
}
