package ru.valrevia.dela

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * После перезагрузки заново ставит напоминания, применяет настройки Sluh
 * и переподключает слушатели.
 */
class PosleZagruzki : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Not wrapped in runCatching: if this throws, the steps below do not run.
        Napominaniya.vse(c)
        Sluh.primenit(c)
        // Переподключить слушатель уведомлений; ошибки игнорируются
        runCatching { Rezhimy.perepodklyuchitSlushatel(c) }
        // Необязательный PpZapusk вызывается через отражение; если его нет — ничего не делаем
        runCatching {
            val ppZapusk = Class.forName("ru.valrevia.dela.PpZapusk")
            // A null receiver needs a static method; errors thrown inside it are swallowed too.
            ppZapusk.getMethod("posleZagruzki", Context::class.java).invoke(null, c)
        }
    }
}
