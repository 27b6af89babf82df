/*
 * Renders a collapsible "More" item for a lazy list: a header button flips a local `open` flag,
 * and only while it is true the "Additional" section is composed. Buttons in that section either
 * launch the OAZIS app or write a tab key into the shared `tab` state, which the caller owns.
 * `perechitat`, `context`, the notification launcher and `refreshKey` are passed down to the
 * settings, theme, log, subscription, collection and tester blocks. A local flag opens the share
 * window.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Расширяющийся блок «Ещё»: по тапу раскрывает доп-настройки.
@Composable
internal fun LazyItemScope.EkranItemContent(
    perechitat: () -> Unit,
    context: android.content.Context,
    notificationsLauncher: ManagedActivityResultLauncher<String, Boolean>,
    refreshKey: Int,
    tab: MutableState<String>,
) {
    // Kept with `remember`, not `rememberSaveable`, so the item starts collapsed again after a
    // configuration change.
    var open by remember { mutableStateOf(false) }
    // расширяющийся блок: кнопка-заголовок + при раскрытии раздел «Дополнительно»
    OutlinedButton(onClick = { open = !open }, modifier = Modifier.fillMaxWidth(),
        content = {
            Text((if (open) "▾" else "▸") + " Ещё — доп. настройки", fontSize = 12.sp)
        })
    // While collapsed, nothing inside is composed, so none of the child blocks run.
    if (open) {
        Column {
                Razdel("➕", "Дополнительно") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // В ОАЗиСе открываем его приложение, иначе — вкладку «privychki».
                        if (PrivychkiPereezd.vOazise(context)) {
                            // `getLaunchIntentForPackage` returns null when the package has no
                            // launchable activity; the `?.` chain then does nothing, and the tap
                            // has no effect. `FLAG_ACTIVITY_NEW_TASK` is needed because `context`
                            // need not be an Activity.
                            OutlinedButton(onClick = {
                                context.packageManager.getLaunchIntentForPackage(
                                    Podpis.OAZIS_PAKET)?.addFlags(
                                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                    ?.let { context.startActivity(it) }
                            }, content = { Text("🗨️ Приватные диалоги", fontSize = 12.sp) })
                        } else {
                            // Switches screens only by writing the key into the shared state;
                            // whoever reads `tab` shows the matching screen.
                            OutlinedButton(onClick = { tab.value = "privychki" },
                                content = { Text("🗨️ Приватные диалоги", fontSize = 12.sp) })
                        }
                        OutlinedButton(onClick = { tab.value = "grafik" },
                            content = { Text("📅 График смен", fontSize = 12.sp) })
                    }
                    // Both settings blocks share the same `perechitat` callback and differ only in
                    // the action and the key string.
                    BlokNastroek(perechitat, napominaniyaAction(context, notificationsLauncher), "napominaniya")
                    BlokNastroek(perechitat, dopAction(context, notificationsLauncher), "dop")
                    // `refreshKey` is handed through unchanged here, to `ZhurnalRazgovorov` and to
                    // `Sbor.Blok`.
                    BlokSvyaziSOazisom(refreshKey)
                    Razdel("🌙", "Тема") { TemaContent(context) }
                    ZhurnalRazgovorov(refreshKey)
                    BlokPodpiski()
                    Sbor.Blok(context, refreshKey)
                    Testery.BlokVedushchego(context)
                    // «Поделиться»: кнопка открывает окно Podelitsya.Okno.
                    val podelitsyaEkran = remember { mutableStateOf(false) }
                    // This flag lives inside the section, so collapsing the item discards it, and
                    // the share window closes and stays closed on reopening.
                    Button(onClick = { podelitsyaEkran.value = true }, modifier = Modifier.fillMaxWidth(),
                        content = { Text("👯 С другом · ✅ слежка 🔔", fontSize = 14.sp) })
                    if (podelitsyaEkran.value) {
                        // The dismiss lambda clears the flag, which removes the window on the next
                        // recomposition.
                        Podelitsya.Okno(context, { podelitsyaEkran.value = false })
                    }
                    Text("Пришлёт ссылку на страницу тестировщиков: там QR и «как поставить».",
                        fontSize = 12.sp, color = OazisCveta.seryy)
                }
            }
    }
}
