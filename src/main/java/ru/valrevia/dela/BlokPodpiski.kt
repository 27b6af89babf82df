/*
 * Shows the subscription section: the terms text with the price from Podpiska.CENA_MESYAC, buy and
 * cancel buttons, and links to the agreement and privacy documents. Every button hands the context
 * read at composition to a Podpiska function. Buy and cancel only show a toast, and each link
 * opens its URL through an ACTION_VIEW intent.
 */
package ru.valrevia.dela

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Блок подписки: условия, кнопки оплаты и отмены, ссылки на документы. */
@Composable
fun BlokPodpiski() {
    // LocalContext can only be read during composition, so it is captured here for the click
    // lambdas below.
    val c = LocalContext.current
    Razdel("💳", "Подписка") {
        // remember runs this once while the section stays composed. The call also stores the
        // first-launch time if none is saved yet.
        val ostalos = remember { Podpiska.ostalosDney(c) }
        Text(
            "Проверочная версия — бесплатно.",
            color = OazisCveta.zelenyyTemnyy,
        )
        Text(
            "После 5 бесплатных дней: ${Podpiska.CENA_MESYAC} ₽ в месяц. Оплата на нашей странице — картой или СБП. Автопродления нет.",
            fontSize = 13.sp,
        )
        Text(
            "Оплаченный период не возвращается, кроме случаев, прямо предусмотренных законом. Отмена действует со следующего периода.",
            color = OazisCveta.seryy, fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Button(onClick = { Podpiska.kupit(c) }) { Text("Купить — ${Podpiska.CENA_MESYAC} ₽/мес") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { Podpiska.otmenit(c) }) { Text("Отменить подписку") }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // otkryt adds FLAG_ACTIVITY_NEW_TASK, so the link also opens when the context is not
            // an Activity.
            TextButton(onClick = { Podpiska.otkryt(c, Podpiska.SOGLASHENIE) }) { Text("Соглашение") }
            TextButton(onClick = { Podpiska.otkryt(c, Podpiska.POLITIKA) }) { Text("Политика") }
        }
    }
}
