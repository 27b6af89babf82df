/*
 * Gives other apps one entry point, ContentProvider.call. Each request first passes the caller
 * check in svoi, and only then is the method name routed to Peresylka, Rech, VoskGolos or
 * Pomoshchnik. Each answer comes back packed in a Bundle. The table operations hold no data and
 * return null or zero, so call is the only working route. A refused caller gets razresheno=false,
 * while an unknown method name gets null.
 */
package ru.valrevia.dela

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import java.security.MessageDigest

/**
 * Мост для своих приложений: подтверждение, речь, команды и имя помощника.
 */
class GolosMost : ContentProvider() {

    override fun onCreate(): Boolean = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?): Int = 0
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null

    /**
     * Только свои: само приложение, свои пакеты с той же подписью
     * или пакеты-спутники с известным отпечатком сертификата.
     */
    private fun svoi(c: Context): Boolean {
        // With no identifiable calling package, access is refused outright.
        val chuzhoy = callingPackage ?: return false
        if (chuzhoy == c.packageName) return true
        val pm = c.packageManager
        val sestry = setOf(Svyaz.DELA, Svyaz.ZARULEM, Svyaz.POPUTI)
        // A package in sestry is accepted only if it is signed with the same certificate as this
        // app.
        if (chuzhoy in sestry &&
            pm.checkSignatures(c.packageName, chuzhoy) == android.content.pm.PackageManager.SIGNATURE_MATCH) return true
        // Packages in neither list stop here. The two named here are not checked for a matching
        // signature but for a fixed certificate hash below.
        if (chuzhoy !in setOf("ru.valrevia.dengi", "ru.valrevia.biznes")) return false
        return try {
            // API 28 and later read signers from signingInfo. Older releases fall back to the
            // deprecated signatures field.
            @Suppress("DEPRECATION")
            val info = if (Build.VERSION.SDK_INT >= 28) pm.getPackageInfo(chuzhoy, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                       else pm.getPackageInfo(chuzhoy, android.content.pm.PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val certs = if (Build.VERSION.SDK_INT >= 28)
                info.signingInfo?.apkContentsSigners?.toList() ?: emptyList()
            else info.signatures?.toList() ?: emptyList()
            // Each signer's bytes are hashed with SHA-256 and written as lowercase two-digit hex,
            // so they can be compared with the lowercase constant. One matching signer is enough.
            // Any exception, such as the package not being found, counts as refusal.
            certs.any { cert ->
                val hash = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
                    .joinToString("") { "%02x".format(it) }
                hash == "7686fc075799fd7eedc2a446d1d6e70d5d36c7c830f08b2583448f1dd7e122b2"
            }
        } catch (_: Exception) { false }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Until the provider is attached, context is null and the call returns null.
        val c = context ?: return null

        if (!svoi(c)) {
            return Bundle().apply { putBoolean("razresheno", false) }
        }

        return when (method) {
            // Подтвердить или отклонить ожидающую команду; extras: da.
            "podtverdit" -> Bundle().apply {
                // A missing arg becomes an empty string. da is true only when extras explicitly
                // carry true, so an absent key means rejection.
                putString("tekst", Peresylka.podtverdit(
                    arg ?: "",
                    extras?.getBoolean("da") == true,
                ))
            }
            // Сказать текст через Речь. extras: budilnik, lichnoe.
            "skazat" -> Bundle().apply {
                putBoolean("ok", Rech.skazat(
                    c, arg ?: "",
                    extras?.getBoolean("budilnik") == true,
                    lichnoe = extras?.getBoolean("lichnoe") == true,
                    prilozhenie = "",
                ))
            }
            "golos_est" -> Bundle().apply { putBoolean("est", VoskGolos.aktiven(c)) }
            "komanda" -> {
                // This reply also sets razresheno=true, so a caller can read that one key for both
                // refused and allowed requests.
                val v = Peresylka.komanda(c, arg ?: "")
                Bundle().apply {
                    putBoolean("razresheno", true)
                    putString("tekst", v.tekst)
                    putBoolean("nuzhno_da", v.nuzhnoDa)
                    putString("token", v.token)
                }
            }
            // Имя помощника.
            "imya" -> Bundle().apply { putString("imya", Pomoshchnik.zagruzit(c)) }
            else -> null
        }
    }
}
