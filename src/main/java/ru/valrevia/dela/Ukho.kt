package ru.valrevia.dela

import android.content.Context
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException

/**
 * Связь голоса с соседними сборками: название приложения для фраз, речь и команды через
 * провайдер GolosMost приложения «Дела», свои строки ключевых слов.
 */
object Ukho {
    /** Ответ моста: текст, нужно ли подтверждение и токен ожидающей команды. */
    data class OtvetMosta(val tekst: String, val nuzhnoDa: Boolean, val token: String? = null)

    /** Куда можно отправить команду: метка, пакет и адрес его GolosMost. */
    data class Cel(val tag: String, val paket: String) {
        val adres: Uri get() = Uri.parse("content://$paket.golosmost")
    }

    val CELI = listOf(Cel("DELA", Svyaz.DELA))

    /** Название приложения, как его видит пользователь. */
    fun nazvanie(c: Context): String = c.applicationInfo.loadLabel(c.packageManager).toString()

    /** «Дела. Текст» — кто говорит; без названия — текст как есть. */
    fun sPrefiksom(prilozhenie: String, tekst: String): String =
        if (prilozhenie.isBlank()) tekst else "$prilozhenie. $tekst"

    /** Это соседняя сборка, а «Дела» стоят рядом: говорить их голосом. */
    fun golosDel(c: Context): Boolean = c.packageName != Svyaz.DELA && Svyaz.estDela(c)

    private fun vyzvat(c: Context, cel: Cel, metod: String, arg: String?, extras: Bundle? = null): Bundle? = try {
        c.contentResolver.call(cel.adres, metod, arg, extras)
    } catch (e: Exception) { null }

    fun skazatGolosomDel(c: Context, tekst: String, kakBudilnik: Boolean, lichnoe: Boolean): Boolean =
        vyzvat(c, CELI.first { it.tag == "DELA" }, "skazat", tekst,
            Bundle().apply { putBoolean("budilnik", kakBudilnik); putBoolean("lichnoe", lichnoe) })?.getBoolean("ok") == true

    fun komanda(c: Context, cel: Cel, fraza: String): OtvetMosta {
        val b = vyzvat(c, cel, "komanda", fraza)
        if (b == null || !b.getBoolean("razresheno", false)) return OtvetMosta("Не получилось связаться с приложением.", false)
        return OtvetMosta(b.getString("tekst") ?: "", b.getBoolean("nuzhno_da"), b.getString("token"))
    }

    fun podtverdit(c: Context, cel: Cel, token: String?, da: Boolean): String =
        vyzvat(c, cel, "podtverdit", token ?: "", Bundle().apply { putBoolean("da", da) })?.getString("tekst")
            ?: "Не получилось связаться с приложением."

    /** Свои строки ключевых слов пользователя (файл klyuchi.txt); пусто — своих нет. */
    @Throws(IOException::class)
    fun klyuchi(c: Context): String {
        val f = File(c.filesDir, "klyuchi.txt")
        return if (f.exists()) f.readText().trim() else ""
    }
}
