/*
 * Renders the section where the user turns on the link with Oazis, choosing what to show from a
 * signature check that runs again whenever obnovit changes. If the check passes, a switch stores
 * the user's choice through MostDannye, and OazisStat reports whether Oazis has the link on too.
 * If the check fails, only a button that opens a web page is shown.
 */
package ru.valrevia.dela

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * «Мост» с Оазисом: раздел, где пользователь сам включает связь «Дел» с Оазисом.
 *
 * Настоящий ли это Оазис, проверяется по подписи.
 */
@Composable
fun BlokSvyaziSOazisom(obnovit: Int) {
    val ctx = LocalContext.current
    Razdel("🌴", "Связь с Оазисом") {
        // The key obnovit makes this check run again only when that number changes. Because the
        // when below has no else branch, the result is a non-null Boolean.
        val nash = remember(obnovit) { Podpis.oazisNastoyashchiy(ctx) }
        Text(
            "Оазис — приложение «отдых от лент»: закрывает ленты ВК, YouTube, Telegram-каналов. Вместе с «Делами» он может:",
            fontSize = 13.sp
        )
        Text(
            "• вместо ленты предложить одно ваше дело и отметить его;\n" +
                "• за сделанные дела дать минуты ленты (награда);\n" +
                "• держать ленты закрытыми в «час фокуса» и в режимах «За рулём», «Такси»…;\n" +
                "• «сначала дела от близких» и просьба «разрешить ленту»;\n" +
                "• в итоге дня и недели — сколько раз тянуло в ленты.",
            fontSize = 13.sp
        )
        Text(
            "🔒 Приложения общаются только внутри телефона, напрямую друг с другом — без интернета и без наших серверов. " +
                "Каждое при каждом обращении проверяет подпись другого: чужое приложение ничего не получит.",
            color = OazisCveta.zelenyyTemnyy,
            fontSize = 13.sp
        )

        when (nash) {
            true -> {
                // This is not keyed on obnovit, so the stored flag is read once each time this
                // branch enters composition. A change made elsewhere shows up only after that.
                val vkl = remember { mutableStateOf(MostDannye.vkl(ctx)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = vkl.value,
                        onCheckedChange = { vkl.value = it; MostDannye.zapisatVkl(ctx, it) }
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (vkl.value) "Связь разрешена" else "Связь выключена",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Зеркально: включена ли связь в самом Оазисе (null — Оазис старой версии).
                // Пересчитывается при смене obnovit и при переключении связи здесь.
                val drug = remember(obnovit, vkl.value) { OazisStat.vklVOazise(ctx) }
                Text(
                    when (drug) {
                        true -> "✅ В Оазисе связь тоже включена" +
                            if (vkl.value) " — всё работает." else "."
                        false -> "В Оазисе связь пока выключена: Оазис → «📝 Связь с «Делами»» → включить."
                        null -> "Оазис старой версии — обновите его, чтобы появилась связь."
                    },
                    color = if (drug == true && vkl.value) OazisCveta.zelenyyTemnyy else OazisCveta.seryy,
                    fontSize = 13.sp
                )
                if (drug != true) {
                    // Связь в Оазисе ещё не включена — открыть его можно прямо отсюда,
                    // а не искать ярлык.
                    val launch = ctx.packageManager
                        .getLaunchIntentForPackage(Podpis.OAZIS_PAKET)
                    if (launch != null) {
                        OutlinedButton(onClick = {
                            ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }) { Text("Открыть Оазис") }
                    }
                }
                // The focus-hour hint is shown only while the link is enabled on this side,
                // whatever Oazis reports.
                if (vkl.value) {
                    Text(
                        "🎯 Час фокуса: у дела со временем — отметка «🎯 фокус», или голосом: «час фокуса», «фокус на 30 минут».",
                        color = OazisCveta.seryy,
                        fontSize = 12.sp
                    )
                }
            }
            // The signature check failed, so the switch never appears here and the stored flag is
            // neither read nor changed.
            false -> {
                Text("Оазис на телефоне не найден.", fontWeight = FontWeight.SemiBold)
                Button(onClick = {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/oazis/test/"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }) { Text("Проверить на сайте") }
            }
        }
    }
}
