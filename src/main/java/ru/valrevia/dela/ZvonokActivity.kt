/*
 * Shows a full-screen reminder that can appear over the lock screen, wakes the display and keeps
 * it on. It reads the item id from the "id" extra, loads the item once through Baza, and shows its
 * text and optional time. Each of the three buttons calls zakryt. zakryt sends an explicit
 * broadcast to Budilnik, carrying an action constant from Napominaniya and the same id, then
 * closes the window.
 */
package ru.valrevia.dela

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Полноэкранное окно срабатывания напоминания с тремя действиями. */
class ZvonokActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 27 the activity methods set lock-screen and wake behaviour; older versions need
        // the deprecated window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // This flag is added on every version, so the screen does not time out while the reminder
        // is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A missing extra gives 0, and that value is still used for the lookup and for every
        // button's broadcast.
        val id = intent.getLongExtra("id", 0)
        // The lookup runs once; the composition below captures its nullable result and never
        // reloads it.
        val delo = Baza(this).delo(id)

        setContent {
            OazisTema {
                Column(
                    Modifier.fillMaxSize().padding(28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("⏰", fontSize = 72.sp)
                    Spacer(Modifier.height(16.dp))
                    // When no item is found, a generic title is shown instead of the item text.
                    Text(
                        delo?.tekst ?: "Напоминание",
                        fontSize = 30.sp, fontWeight = FontWeight.Bold,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                    // This one null check covers both a missing item and a missing time, and it
                    // lets the next line read vremya directly.
                    if (delo?.vremya != null) {
                        Text(delo.vremya, color = OazisCveta.seryy, fontSize = 22.sp)
                    }

                    Spacer(Modifier.height(36.dp))

                    // Every button forwards the original id, so Budilnik is told which item to act
                    // on even when delo was null.
                    Button(
                        onClick = { zakryt(this@ZvonokActivity, Napominaniya.SDELANO, id) },
                        modifier = Modifier.fillMaxWidth().height(64.dp)
                    ) { Text("Сделано") }

                    Spacer(Modifier.height(12.dp))

                    OutlinedButton(
                        onClick = { zakryt(this@ZvonokActivity, Napominaniya.OTLOZHIT10, id) },
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                    ) { Text("Подожди 10 минут") }

                    Spacer(Modifier.height(8.dp))

                    OutlinedButton(
                        onClick = { zakryt(this@ZvonokActivity, Napominaniya.ZAMOLCHAT, id) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Замолчи", color = OazisCveta.seryy, fontSize = 14.sp)
                    }
                }
            }
        }
    }

    /**
     * The parameter a only supplies the Context for the explicit Intent; sendBroadcast and finish
     * act on this activity. The broadcast is queued before finish, so closing the window does not
     * prevent its delivery.
     */
    fun zakryt(a: Activity, deystvie: String, id: Long) {
        sendBroadcast(Intent(a, Budilnik::class.java).setAction(deystvie).putExtra("id", id))
        finish()
    }
}
