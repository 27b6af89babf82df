/*
 * Draws the phone-linking section of a column as a composable with two branches, chosen by the
 * caller-owned est flag. The linked branch shows the share code, a resync button and an unlink
 * button. The unlinked branch lets the user request a new code or enter one from another phone.
 * Every BankSet call reports back through a callback that writes into the shared kod, est and soob
 * states, which drives recomposition. A final switch for taking the lead tester's settings appears
 * only when BankSet.yaVedushchiy is false.
 */
package ru.valrevia.dela

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.BlokPerenosaContent(
    context: Context,
    est: MutableState<Boolean>,
    kod: MutableState<String>,
    soob: MutableState<String>,
    vvod: MutableState<String>,
) {
    Text(
        "Свяжите телефоны один раз — дальше имя помощника, " +
                "голос, интонация, расписание, звук, " +
                "чувствительность и записи «Своего голоса» " +
                "переходят сами: сразу после изменения и " +
                "раз в 10 минут. Поменяли на двух — " +
                "остаётся последнее.",
        fontSize = 12.sp
    )
    // est.value true means a code is held; both buttons below leave est true except unlink, which
    // flips back to the entry form.
    if (est.value) {
        Text(
            "Связано телефонов: " + BankSet.svzTelefonov(context),
            fontWeight = FontWeight.SemiBold
        )
        Text(
            "Код, чтобы связать ещё телефон: " +
                    kod.value,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        if (BankSet.svzSostoyanie.isNotEmpty()) Text(
            BankSet.svzSostoyanie, fontSize = 12.sp
        )
        Row(horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = {
                soob.value = "Обмениваюсь…"
                BankSet.sinhrSvyazkiFon(context)
            }) { Text(stringResource(R.string.k3)) }
            // The unlink callback clears kod as well as est, so a later link starts with no stale
            // code shown.
            TextButton(onClick = {
                BankSet.otvyazat(context) {
                    soob.value = it
                    est.value = false
                    kod.value = ""
                }
            }) { Text(stringResource(R.string.k4)) }
        }
    } else {
        // Only a non-null code switches to the linked branch; null keeps the form and replaces the
        // progress text with a server error, and success clears it to empty.
        Button(onClick = {
            soob.value = "Готовлю код…"
            BankSet.kodSvyazki(context) { k ->
                if (k != null) {
                    kod.value = k
                    est.value = true
                }
                soob.value =
                    if (k != null) "" else
                        "Нет связи с сервером"
            }
        }) { Text(stringResource(R.string.k5)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is forced to upper case and cut to six characters, so typing "ab12cd9" stores
            // "AB12CD"; the link button below is enabled only at exactly six.
            OutlinedTextField(
                value = vvod.value,
                onValueChange = {
                    vvod.value = it.uppercase().take(6)
                },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = {
                    Text("Код с другого телефона")
                }
            )
            Button(
                onClick = {
                    soob.value = "Связываю…"
                    BankSet.svyazat(
                        context,
                        vvod.value
                    ) {
                        soob.value = it
                        // After linking, est and kod are read back from BankSet rather than set to
                        // true, so a failed attempt leaves the unlinked form in place.
                        est.value = BankSet.svyazano(context)
                        kod.value = BankSet.svzKod(context)
                    }
                },
                enabled = vvod.value.length == 6
            ) { Text(stringResource(R.string.k6)) }
        }
    }
    // soob doubles as progress and result text; an empty value hides the line entirely.
    if (soob.value.isNotEmpty()) Text(
        soob.value, fontSize = 13.sp
    )
    if (BankSet.yaVedushchiy) {
        Text(
            "⭐ Вы — ведущий тестировщик: ваши " +
                    "настройки (голос, интонация, " +
                    "расписание, звук, чувствительность) " +
                    "сами уходят всем тестовым телефонам.",
            fontSize = 12.sp
        )
    } else {
        // The switch state is read from BankSet once per composition entry by remember; each
        // toggle updates it and writes it back immediately.
        val gotov = remember {
            mutableStateOf(BankSet.bratOtVedushchego(context))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = gotov.value,
                onCheckedChange = {
                    gotov.value = it
                    BankSet.zapisatBratOtVedushchego(
                        context, it
                    )
                }
            )
            Text(
                "  Сразу брать настройки ведущего " +
                        "тестировщика",
                fontSize = 13.sp
            )
        }
    }
}
