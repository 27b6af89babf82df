/*
 * Builds two list items for the voice screen. GolosRazdelItem shows BlokNastroek with key "golos"
 * under a Razdel header and hands it a callback that calls prositUvedomleniya. GolosItem drives
 * recording through the shared Golos object and decides the action at tap time from
 * Golos.sostoyanie. While it is SLUSHAYU, a tap ends recognition and sends the text on. In any
 * other state, a tap starts Golos if RECORD_AUDIO is granted, or requests that permission.
 */
package ru.valrevia.dela

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

// Голос
internal class GolosRazdelItem(
    private val perechitat: () -> Unit,
    private val context: Context,
    private val uvedomleniya: ManagedActivityResultLauncher<String, Boolean>
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Razdel("🔊", "Голос") {
            // Remembered on context and launcher, so BlokNastroek gets the same lambda until one
            // of them changes.
            val uvedomleniyaAction = remember(context, uvedomleniya) { { prositUvedomleniya(context, uvedomleniya) } }
            BlokNastroek(perechitat, uvedomleniyaAction, "golos")
        }
    }
}

// Микрофон
class GolosItem(
        private val context: Context,
        private val korutina: CoroutineScope,
        private val perechitat: () -> Unit,
        private val mikrofon: ManagedActivityResultLauncher<String, Boolean>,
        private val zametka: SnackbarHostState,
        private val chernoviki: SnapshotStateList<Chernovik>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val onZapusk = remember(context, korutina, perechitat, mikrofon) { {
            // The state is read inside the click lambda, not during composition, so each tap sees
            // Golos's current state.
            val sostoyanie = Golos.sostoyanie
            when(sostoyanie) {
                Golos.Sostoyanie.SLUSHAYU -> Golos.zakonchit { t ->
                    if (t.isNotBlank()) {
                        // Only text that ekranKomanda reports as unhandled (false) is parsed by
                        // ekranRazobrat into chernoviki.
                        if (!ekranKomanda(context, korutina, perechitat, zametka, t))
                            ekranRazobrat(context, chernoviki, t)
                    }
                }
                else -> if (
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                ) {
                    Golos.nachat(context)
                } else mikrofon.launch(Manifest.permission.RECORD_AUDIO)
            }
        } }
        // No keys are needed because Golos.otmenit uses no captured values.
        val onOtmena = remember { { Golos.otmenit() } }
        BlokGolosa(onZapusk, onOtmena)
    }
}
