package ru.valrevia.dela

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Фоновое слушание (запускает Sluh.primenit): сервис переднего плана с микрофоном. Пока оно идёт,
 * озвучивает очередь входящего (Sluh.ochered) и держит Sluh.sostoyanie; в паузе (Sluh.pauza),
 * во время разговора и когда микрофон держит старшее приложение — молчит.
 */
class SluhSluzhba : Service() {
    companion object { private const val NOMER = 7701; private const val KANAL = "dela_sluh" }
    @Volatile private var idem = false
    private var potok: Thread? = null

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(KANAL, "Слушаю", NotificationManager.IMPORTANCE_LOW))
        val uv = NotificationCompat.Builder(this, KANAL).setSmallIcon(R.drawable.znachok_uvedomleniya)
            .setContentTitle("${Pomoshchnik.zagruzit(this)} слушает").setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOMER, uv, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(NOMER, uv)
        if (potok == null) {
            idem = true
            potok = Thread { rabota() }.also { it.start() }
        }
        return START_STICKY
    }

    private fun rabota() {
        while (idem) {
            val pochemu = Sluh.neSlushaem(this, false)
            Sluh.sostoyanie = when {
                Sluh.pauza -> "пауза"
                Razgovor.idet(this) -> "идёт разговор"
                pochemu != null -> pochemu
                else -> "слушаю"
            }
            if (Sluh.sostoyanie == "слушаю") {
                val v = Sluh.ochered.poll()
                if (v != null) {
                    Govorun.skazatIZhdat(this, if (v.ot.isBlank() || v.zvonok) v.tekst else "${v.ot}: ${v.tekst}")
                    continue
                }
            }
            try { Thread.sleep(300) } catch (_: InterruptedException) { break }
        }
    }

    override fun onDestroy() {
        idem = false
        potok?.interrupt(); potok = null
        Sluh.sostoyanie = "выключено"
        super.onDestroy()
    }
}
