package ru.valrevia.dela

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Срабатывание часового напоминания: спросить о делах на сегодня; при ошибке записать её и перевзвести. */
class ChasPriemnik : BroadcastReceiver() {
    /**
     * Profil.zagruzit runs outside the try, so a failure there skips both the reminder and the
     * re-arm.
     */
    override fun onReceive(c: Context, i: Intent) {
        Profil.zagruzit(c)
        if (i.action == Spros.CHITAT) { Govorun.skazat(c, i.getStringExtra("tekst") ?: return); return }
        try {
            Chasovoe.srabotat(c)
        } catch (e: Throwable) {
            Sbor.oshibka(c, "chas", e)
            // Re-arm here so a failed run does not end the reminder chain.
            Chasovoe.postavit(c)
        }
    }
}
