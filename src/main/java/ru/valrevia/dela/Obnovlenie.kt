/*
 * Checks a server list for app versions newer than the installed one, downloads the chosen APK
 * into the cache and hands it to the system installer, exposing progress and messages as Compose
 * state that Knopka draws. proverit fetches and parses the list on a background thread, keeps only
 * codes above 101 and sorts them so the last entry is the newest. Knopka offers that entry, and
 * pressing its button calls skachatIPostavit. Both workers run on plain threads and post every
 * state change through glavnyy, so Compose state and startActivity are touched on the main looper.
 */
package ru.valrevia.dela

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Приложение само спрашивает свой сайт, какие есть версии новее
// установленной, скачивает APK в кэш телефона и запускает встроенный
// установщик Android. Что нового в версии — поле "chto" в ответе сервера.
object Obnovlenie {

    /**
     * kod drives filtering and sort order, fayl is appended to the base URL and passed to the file
     * check, and chto is empty when the server sends no notes.
     */
    data class Versiya(val kod: Int, val imya: String, val fayl: String, val chto: List<String>)

    // Пусто = «ничего нового»; появится новая версия — появится и кнопка.
    var novye by mutableStateOf<List<Versiya>>(emptyList())
    /**
     * Knopka shows this text inside the card while downloading and below the card or button
     * otherwise; the exact checking message also disables the check button.
     */
    var sostoyanie by mutableStateOf("")
    var hod by mutableStateOf(-1f) // <0: шкалы нет; иначе 0..1
    var oshibka by mutableStateOf(false)
    /**
     * Reset at the start of every check and set true only after a list was applied, so a failed
     * check leaves it false.
     */
    var provereno by mutableStateOf(false)

    private val glavnyy = Handler(Looper.getMainLooper())

    fun proverit(c: Context) {
        sostoyanie = "Проверяю обновления…"
        oshibka = false
        provereno = false
        /**
         * Network work stays off the main thread, and results come back only through glavnyy.
         */
        Thread {
            try {
                val json = JSONObject(ZashchitaObnovleniy.spisok("https://obnovleniya.example/oazis/dela/"))
                val massiv = json.getJSONArray("versii")
                val vse = ArrayList<Versiya>()
                for (i in 0 until massiv.length()) {
                    val o = massiv.getJSONObject(i)
                    val kod = o.getInt("kod")
                    // Только версии новее установленной (её код — 101)
                    if (kod <= 101) continue
                    // optJSONArray gives null for a missing array, so the range becomes 0 until 0
                    // and the !! below never runs on null.
                    val chto = o.optJSONArray("chto")
                    vse.add(Versiya(
                        kod, o.getString("imya"), o.getString("fayl"),
                        (0 until (chto?.length() ?: 0)).map { chto!!.getString(it) }
                    ))
                }
                // Кнопка ведёт к НОВЕЙШЕЙ новой версии — неважно, какой
                // она стоит в файле.
                if (vse.size > 1) vse.sortBy { it.kod }
                // The whole list is replaced at once, so an empty result also clears versions
                // found earlier.
                glavnyy.post {
                    novye = vse
                    provereno = true
                    sostoyanie = if (vse.isEmpty()) "✅ У вас последняя версия 4.2" else ""
                }
            } catch (e: Exception) {
                // A failure leaves novye untouched, so a previously found update card stays
                // visible.
                glavnyy.post {
                    oshibka = true
                    sostoyanie = "Не удалось проверить обновления: нет связи с сервером (${e.message})"
                }
            }
        }.start()
    }

    private fun zapros(adres: String): String {
        val c = URL(adres).openConnection() as HttpURLConnection
        // An HTTP error status makes getInputStream throw rather than return a body.
        c.connectTimeout = 15000; c.readTimeout = 15000
        return c.getInputStream().bufferedReader().use { it.readText() }
    }

    fun skachatIPostavit(c: Context, v: Versiya) {
        sostoyanie = "Качаю ${v.imya}…"
        // Setting hod to 0 at once swaps the update button for the progress bar, so the card
        // cannot start a second download.
        hod = 0f; oshibka = false
        Thread {
            try {
                val cache = File(c.cacheDir, "obnovleniya"); cache.mkdirs()
                // The file name is fixed, so each download overwrites the previous APK.
                val fayl = File(cache, "dela.apk")
                val conn = URL("https://obnovleniya.example/oazis/dela/" + v.fayl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 60000
                // Неизвестный размер — -1
                val razmer = conn.contentLengthLong.takeIf { it > 0 } ?: -1L
                conn.inputStream.use { vhod -> fayl.outputStream().use { iz ->
                    val bufer = ByteArray(65536); var vsego = 0L; var posledniy = 0L
                    while (true) {
                        val n = vhod.read(bufer)
                        if (n < 0) break
                        iz.write(bufer, 0, n); vsego += n
                        // The UI is updated only after more than 512 KiB since the last update.
                        // With a 20 MiB file at 5 MiB, hod is 0.25 and the text reads "25 % · 5 из
                        // 20 МБ". With an unknown size, the bar stays at 0 and the text reads "5
                        // из ? МБ".
                        if (vsego - posledniy > 512 * 1024) {
                            posledniy = vsego
                            // This copy freezes the counter for the posted lambda, which would
                            // otherwise read whatever later value the loop has reached.
                            val vsego = vsego
                            glavnyy.post {
                                hod = if (razmer > 0) vsego.toFloat() / razmer else 0f
                                sostoyanie = "Качаю ${v.imya}: ${if (razmer > 0) "${vsego * 100 / razmer} % · " else ""}${vsego / 1048576} из ${if (razmer > 0) "${razmer / 1048576}" else "?"} МБ"
                            }
                        }
                    }
                } }
                // Проверка скачанного файла — ДО установщика.
                ZashchitaObnovleniy.proverit(c, v.fayl, fayl)
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws and the catch reports it.
                val uri = FileProvider.getUriForFile(c, c.packageName + ".fayly", fayl)
                glavnyy.post {
                    // hod goes back below zero before the installer opens, which returns the card
                    // to button mode.
                    hod = -1f
                    sostoyanie = "Скачано — подтвердите установку в окне Android"
                    // NEW_TASK lets a non-activity context start the installer, and the read grant
                    // lets it open the content URI.
                    c.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            } catch (e: Exception) {
                // Resetting hod brings back the status line, the red error colour and the retry
                // button.
                glavnyy.post { hod = -1f; oshibka = true; sostoyanie = "Ошибка скачивания: ${e.message}" }
            }
        }.start()
    }

    @Composable
    fun Knopka(context: Context) {
        // Есть новые версии — карточка с «что нового» и кнопкой
        // обновления до новейшей; нет — кнопка проверки.
        if (novye.isNotEmpty()) {
            // The ascending sort in proverit makes last() the highest kod.
            val glavnaya = novye.last()
            val cvetTeksta = Color(0xFF0D2A4A)
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFFE3F2FD), contentColor = cvetTeksta
                )
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Обновление: ${glavnaya.imya} · новых версий: ${novye.size}",
                        color = cvetTeksta, fontWeight = FontWeight.Bold)
                    // Shows notes for up to the three newest versions, newest first.
                    novye.reversed().take(3).forEach { v ->
                        v.chto.forEach { Text("• ${v.imya}: $it", color = cvetTeksta, fontSize = 13.sp) }
                    }
                    if (hod >= 0f) {
                        LinearProgressIndicator(progress = { hod },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).height(8.dp),
                            color = Color(0xFF1565C0), trackColor = Color(0xFFBBDEFB))
                        Text(sostoyanie, color = cvetTeksta, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    } else {
                        Button({ skachatIPostavit(context, glavnaya) }, Modifier.padding(top = 6.dp)) {
                            Text("Обновить до ${glavnaya.imya}")
                        }
                    }
                }
            }
        } else {
            // The comparison is against the literal checking text, so it must stay identical to
            // the text set in proverit.
            Button({ proverit(context) }, enabled = sostoyanie != "Проверяю обновления…") {
                Text("Проверить обновления")
            }
        }
        // Hidden while downloading, because the card already shows the status under the bar.
        if (sostoyanie.isNotEmpty() && hod < 0f)
            Text(sostoyanie, Modifier.padding(top = 4.dp),
                color = if (oshibka) Color(0xFFD32F2F) else OazisCveta.tekst,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Retries the download of the newest version if one is known; otherwise it repeats the
        // check.
        if (oshibka) TextButton({ if (novye.isNotEmpty()) skachatIPostavit(context, novye.last()) else proverit(context) }) {
            Text("Повторить")
        }
    }
}
