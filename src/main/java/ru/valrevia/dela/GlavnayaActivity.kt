package ru.valrevia.dela

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay
import java.time.LocalDate

class GlavnayaActivity : ComponentActivity() {

    /**
     * A counter rather than a flag: each increment is a new value, so repeated refreshes are never
     * merged.
     */
    var obnovit by mutableIntStateOf(0)
    var golos by mutableStateOf(false)
    var vkladka by mutableStateOf("dela")
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Razbor.chasy = Nastroyki.chasy(this)
        Napominaniya.kanal(this)
        Napominaniya.vse(this)
        Golos.podgotovit(this)
        Obnovlenie.proverit(this)
        Sbor.otpravit(this)

        // Параметры запуска: голосовой ввод и нужная вкладка
        golos = intent?.getBooleanExtra("golos", false) ?: false
        vkladka = intent?.getStringExtra("vkladka") ?: "dela"
        // Открыли по тапу на уведомление — показать окно Банка
        if (intent?.getStringExtra("okno") == "golos") Bank.oknoIzUvedomleniya = true
        BankSet.priZapuske(this)
        BankSet.slushatNastroyki(this)
        Profil.zagruzit(this)
        Podpiska.pervyyZapusk(this)
        Sluh.perenestiStaroe(this)
        // За рулём: активный режим выключаем, голосовой сбрасываем
        if (Svyaz.estZarulem(this)) {
            if (Rezhimy.aktivnyyId(this) != null) Rezhimy.vyklyuchit(this)
            if (Rezhimy.golosovoy(this)) Rezhimy.zapisatGolosovoy(this, false)
        }
        Tema.zagruzit(this)

        // Выключаем принудительную инверсию цветов в Android 10+
        if (Build.VERSION.SDK_INT >= 29) {
            // isForceDarkAllowed exists only from API 29.
            window.decorView.isForceDarkAllowed = false
        }

        setContent {
            // каждые 10 минут: если сменилась дата — пересоздаём напоминания; обновляем экран
            LaunchedEffect(Unit) {
                var data = LocalDate.now()
                while (true) {
                    // 10 × 60 × 1000 = 600000 ms.
                    delay(10 * 60 * 1000L)
                    // The date is compared only on each tick, so reminders are rebuilt up to 10
                    // minutes after midnight; obnovit is bumped on every tick regardless.
                    if (LocalDate.now() != data) { data = LocalDate.now(); Napominaniya.vse(this@GlavnayaActivity) }
                    obnovit++
                }
            }

            // каждые 30 сек — синхронизация и облачные ссылки Банка
            LaunchedEffect(Unit) {
                while (true) {
                    // 30 × 1000 = 30000 ms. Both loops are tied to this composition and stop when
                    // it leaves.
                    delay(30 * 1000L)
                    SinhrSet.sinhrSeychas(this@GlavnayaActivity)
                    BankSet.sinhrSvyazkiFon(this@GlavnayaActivity) // облачные ссылки Банка с других устройств
                }
            }

            // Цвет иконок системных панелей
            LaunchedEffect(Tema.temnaya) {
                // Keyed on the theme, so it reruns on every switch; a dark theme gives light
                // icons.
                WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !Tema.temnaya
                WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = !Tema.temnaya
            }

            OazisTema {
                // Тестеры: без допуска показываем экран входа
                Testery.izmeneniya
                if (!Testery.mozhno(this)) {
                    Testery.EkranVhoda(this)
                } else {
                    // The first argument is the sum of both counters, so a bump to either one
                    // changes it and the screen is rebuilt.
                    Ekran(obnovit + Izmeneniya.nomer, golos, { golos = false }, vkladka) {
                        obnovit++; Vidzhety.obnovit(this)
                    }
                }
            }
        }
    }

    // Приложение уже открыто — повторный тап по уведомлению: принимаем новый intent
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Unlike onCreate, a missing extra here keeps the current value: golos is only ever
        // raised, and the tab changes only when "vkladka" is present.
        if (i.getBooleanExtra("golos", false)) golos = true
        i.getStringExtra("vkladka")?.let { vkladka = it }
        // Тап на уведомление — открываем Банк
        if (i.getStringExtra("okno") == "golos") Bank.oknoIzUvedomleniya = true
    }

    override fun onStop() {
        super.onStop()
        // Ушли с экрана, пока слушали микрофон, — отменяем
        if (Golos.sostoyanie == Golos.Sostoyanie.SLUSHAYU) {
            Sbor.sobytie(this, "knopka_mik_v_fone", "ушли с экрана во время 🎤")
            Golos.otmenit()
        }
        // Ушли с экрана во время записи — останавливаем её
        if (Bank.pishemSeychas()) Bank.ostanovitZapis()
        // The pause is cleared only when no Bank recording is still running.
        if (!Bank.idetZapis) Sluh.pauza = false
        Sbor.sobytie(this, "prilozhenie_v_fon")
        BankSet.priUhode(this)
    }
    override fun onResume() { super.onResume()
        Testery.proveritEsliPora(this)
        Sbor.sobytie(this, "prilozhenie_otkryto")
        SinhrSet.sinhrSeychas(this) // вернулись в приложение — сразу синхронизируем
        Napominaniya.vse(this) // дата могла смениться, пока были в фоне
        Sluh.primenit(this) // применить выключатель слушателя
        Rezhimy.perepodklyuchitSlushatel(this)
        obnovit++ // пересобрать экран
    }
}
