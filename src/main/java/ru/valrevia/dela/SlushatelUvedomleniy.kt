package ru.valrevia.dela

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Слушатель уведомлений: пока включён режим (или голосовой режим), сообщения мессенджеров от тех, кого режим называет,
 * ставятся в очередь входящего с ответом через поле быстрого ответа (RemoteInput).
 */
class SlushatelUvedomleniy : NotificationListenerService() {
    companion object {
        @Volatile var ekzemplyar: SlushatelUvedomleniy? = null
        @Volatile var posledneeUv = 0L

        /** Ответ через поле быстрого ответа: тот же текст под каждый ключ действия. */
        fun otvetit(c: android.content.Context, a: Notification.Action, tekst: String): Boolean = try {
            val v = Intent()
            val b = Bundle()
            a.remoteInputs.forEach { b.putCharSequence(it.resultKey, tekst) }
            RemoteInput.addResultsToIntent(a.remoteInputs, v, b)
            a.actionIntent.send(c, 0, v)
            true
        } catch (e: Exception) { false }
    }

    override fun onListenerConnected() { ekzemplyar = this }
    override fun onListenerDisconnected() { if (ekzemplyar === this) ekzemplyar = null }
    override fun onDestroy() { if (ekzemplyar === this) ekzemplyar = null; super.onDestroy() }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        posledneeUv = System.currentTimeMillis()
        if (sbn.packageName == packageName || sbn.isOngoing) return
        // Голосовой режим без включённого режима читает сообщения людей (личные чаты).
        val r = Rezhimy.aktivnyy(this) ?: if (Rezhimy.golosovoy(this)) Rezhim("golosovoy", "Голосовой", "🗣") else return
        if (!r.ozvuchivat && !r.otvetMessenger && !r.smsNaSms) return
        val n = sbn.notification ?: return
        val ot = n.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
        val tekst = n.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
        val otvet = n.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() } ?: return   // не переписка
        val gruppa = n.extras?.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION) == true
        val podkhodit = when (r.kogo) {
            "lichnye" -> !gruppa
            "kontakty" -> !gruppa && Rezhimy.kontaktPoImeni(this, ot)
            "izbr_kontakty" -> !gruppa && Rezhimy.kontaktPoImeni(this, ot, true)
            else -> true
        }
        if (!podkhodit) return
        // Ответ режима: СМС-приложению — если «на СМС ответить СМС», мессенджеру — если «отвечать в мессенджерах».
        val avto = if (sbn.packageName == Telephony.Sms.getDefaultSmsPackage(this)) r.smsNaSms else r.otvetMessenger
        if (avto && r.tekst.isNotBlank() && !gruppa && Rezhimy.mozhnoOtvetit(this, ot)) otvetit(this, otvet, r.tekst)
        if (!r.ozvuchivat) return
        val gde = try { packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString() } catch (e: Exception) { "" }
        Rezhimy.vOchered(this, Vkhodyashchee(ot, tekst, gde, otvetit = { t -> otvetit(this, otvet, t) },
            klyuchUv = sbn.key, vremyaUv = sbn.postTime, paket = Rezhimy.nastoyashchiyPaket(sbn.packageName, n.channelId)))
    }

}
