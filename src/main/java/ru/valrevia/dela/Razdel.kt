/*
 * Shared settings-screen pieces. Razdel is a titled card that the other sections here draw into.
 * The file also holds a helper that asks for the notification permission through a caller-supplied
 * launcher, a theme picker bound to Tema, and a conversation log section that reads and clears
 * Zhurnal.
 */
package ru.valrevia.dela

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** Карточка раздела: значок, заголовок и содержимое столбцом. */
@Composable
fun Razdel(znak: String, zagolovok: String, content: @Composable ColumnScope.() -> Unit) {
    // The card takes its background straight from OazisCveta.karta, not from the theme's surface
    // color.
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp), colors = CardDefaults.cardColors(containerColor = OazisCveta.karta)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("$znak $zagolovok", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = OazisCveta.zelenyyTemnyy)
            content()
        }
    }
}

/** Спросить разрешение на уведомления (Android 13+), если его ещё нет. */
fun prositUvedomleniya(c: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions, or once the
    // permission is granted, nothing is launched. The answer goes to whatever callback the caller
    // registered on the launcher.
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/** Выбор темы: светлая, как в телефоне, тёмная. */
@Composable
fun TemaContent(c: Context) {
    androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The selected chip is the one whose key equals Tema.rezhim. A tap writes the key and then
        // calls Tema.zagruzit.
        listOf(Tema.SVET to "Светлая", Tema.SISTEMA to "Как в телефоне", Tema.TEMN to "Тёмная").forEach { (k, p) ->
            androidx.compose.material3.FilterChip(Tema.rezhim == k, { Tema.zapisat(c, k); Tema.zagruzit(c) }, { Text(p) })
        }
    }
}

/** Журнал разговоров с помощником: последние реплики, очистка. */
@Composable
fun ZhurnalRazgovorov(n: Int) {
    val c = androidx.compose.ui.platform.LocalContext.current
    // izm is a local counter. Bumping it after a clear forces Zhurnal.stroki to be read again even
    // when n has not changed.
    var izm by androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val stroki = androidx.compose.runtime.remember(n, izm) { Zhurnal.stroki(c) }
    Razdel("🗨", "Журнал разговоров") {
        if (stroki.isEmpty()) Text("Пока пусто.", color = OazisCveta.seryy, fontSize = 13.sp)
        // At most 30 lines are shown, taken from the front of whatever order Zhurnal.stroki
        // returns. The clear button appears only when there is something to clear.
        stroki.take(30).forEach { Text(it, fontSize = 13.sp) }
        if (stroki.isNotEmpty()) androidx.compose.material3.TextButton({ Zhurnal.ochistit(c); izm++ }) { Text("Очистить") }
    }
}
