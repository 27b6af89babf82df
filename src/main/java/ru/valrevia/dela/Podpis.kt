package ru.valrevia.dela

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Сверка подписи Оазиса по отпечатку SHA-256 сертификата.
 */
object Podpis {

    /** Пакет Оазиса. */
    const val OAZIS_PAKET = "ru.valrevia.oazis"

    /** SHA-256 сертификата подписи Оазиса. */
    private const val OAZIS_PODPIS = "a31b23024a2a761e05da4fa21ebf700fd4db9255817093afe6fe3ad92629920c"

    /** Отпечатки SHA-256 подписей пакета (нижним регистром, без разделителей). */
    fun otpechatki(c: Context, paket: String): List<String> = try {
        // Any failure, including a package that is not installed, ends in the catch below and
        // yields an empty list.
        val pm = c.packageManager
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(paket, PackageManager.GET_SIGNING_CERTIFICATES)
            // Without signing info there are no fingerprints, so every check against this package
            // fails.
            val si = info.signingInfo ?: return emptyList()
            // With several signers, the current APK signers are used. With one, the rotation
            // history is used, so older certificates in the chain also match.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(paket, PackageManager.GET_SIGNATURES).signatures
        }
        (sigs ?: emptyArray()).map { s ->
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** Свой ли uid: это мы сами или подлинный Оазис. */
    fun svoy(c: Context, uid: Int): Boolean {
        // Our own uid passes without any signature lookup.
        if (uid == android.os.Process.myUid()) return true // это мы сами
        // A shared uid can map to several packages, and any genuine Oazis among them is enough. An
        // unknown uid gives null, which means false.
        val pakety = c.packageManager.getPackagesForUid(uid) ?: return false
        return pakety.any { paket ->
            paket == OAZIS_PAKET && otpechatki(c, paket).contains(OAZIS_PODPIS)
        }
    }

    /** Установлен ли подлинный Оазис. */
    fun oazisNastoyashchiy(c: Context): Boolean =
        otpechatki(c, OAZIS_PAKET).contains(OAZIS_PODPIS)
}
