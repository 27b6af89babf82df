/*
 * Screens calls while a mode from Rezhimy is active. A call with no active mode, an outgoing call
 * or a call with no number gets an empty response, which lets it ring. Otherwise the contact and
 * repeat checks decide through Rezhimy.propustit. A blocked call may get an SMS reply and a spoken
 * notice queued by Rezhimy.vOchered. A repeat call that passes can also be announced.
 */
package ru.valrevia.dela

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.CallResponse.Builder

class FiltrZvonkov : CallScreeningService() {

    override fun onScreenCall(d: Call.Details) {
        val c = this
        val rezhim = Rezhimy.aktivnyy(c)
        val nomerSyr = d.handle?.schemeSpecificPart ?: ""   // сырой, как пришёл
        // Call direction exists only from API 29; on older versions every screened call counts as
        // incoming.
        val vhodyashchiy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            d.callDirection == Call.Details.DIRECTION_INCOMING else true
        if (rezhim == null || !vhodyashchiy || nomerSyr.isBlank()) {
            respondToCall(d, Builder().build()); return
        }

        val (znakom, readNomer) = Rezhimy.kontakt(c, nomerSyr)
        val povtor = Rezhimy.povtorZvonka(c, nomerSyr)
        // режим «избранные», но избранных нет — пропускаем всех
        val bezIzbrannyh = rezhim.zvonki == "izbr" && !Rezhimy.estIzbrannye(c)
        if (bezIzbrannyh)
            Sbor.sobytie(c, "zvonok_propushchen", "избранных нет — пропускаю всех")
        val propustit = bezIzbrannyh
                || Rezhimy.propustit(rezhim, znakom, povtor)
        if (!propustit) {
            // Rejects the call but keeps its log entry and notification, so the missed call stays
            // visible.
            val otvet = Builder()
                .setDisallowCall(true).setRejectCall(true)
                .setSkipCallLog(false).setSkipNotification(false)
                .build()
            respondToCall(d, otvet)
            // An SMS goes only when the mode asks for it, the number looks like a phone number and
            // mozhnoOtvetit allows a reply to that number's key.
            val smsOtpravlena = if (rezhim.smsNaZvonok && Rezhimy.etoTelefon(nomerSyr) &&
                Rezhimy.mozhnoOtvetit(c, Rezhimy.klyuchNomera(nomerSyr)))
                Rezhimy.otpravitSms(c, nomerSyr, rezhim.tekst) else false
            if (rezhim.ozvuchivat) {
                val kto = readNomer ?: "незнакомый номер"
                val soobshchenie = buildString {
                    append("Звонил ").append(kto)
                    append(if (smsOtpravlena) ", отправила СМС." else ".")
                    if (rezhim.povtornyy) append(" Если позвонит ещё раз в течение трёх минут — пропущу.")
                }
                // For an unknown number readNomer is null, so the queued entry gets an empty name.
                Rezhimy.vOchered(c, Vkhodyashchee(readNomer ?: "", soobshchenie, zvonok = true))
            }
        } else {
            respondToCall(d, Builder().build())
            if (povtor && rezhim.zvonki != "vse" && rezhim.ozvuchivat)
                Rezhimy.vOchered(c, Vkhodyashchee(readNomer ?: "",
                    "Повторный звонок от ${readNomer ?: "незнакомого номера"} — пропускаю.", zvonok = true))
        }
    }
}
