package ru.valrevia.dela

/**
 * Защита обновления приложения. Три независимых барьера, любой уронит установку:
 *  1) список версий подписан (ECDSA, SHA256withECDSA);
 *  2) у скачанного файла хеш == хеш из подписанного списка;
 *  3) новая версия подписана ТЕМ ЖЕ ключом, что установленное приложение.
 */
object ZashchitaObnovleniy {
    // Публичный ключ подписи списка версий (base64 X.509/SPKI).
    internal const val KLYUCH = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEWxrKnyK7Tbs/MlNkTkv+pprIit8KC5gRa9GjKzlzUvbUjWK8nmW0ovvSr7d64PrQcKM55uBBX9/wAfiIra+OUA=="

    /** sha256 каждой версии из подписанного списка — таблица для сверки скачанных файлов. */
    private val sha = java.util.concurrent.ConcurrentHashMap<String, String>()

    private fun skachat(adres: String): ByteArray {
        // Параметр t обходит кэширование ответа.
        val bez = adres + (if (adres.contains('\u003F')) "&" else "?") + "t=" + System.currentTimeMillis()
        val s = (java.net.URL(bez).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 15000; useCaches = false
        }
        return s.inputStream.use { it.readBytes() }
    }

    /** Качает, проверяет подпись списка; возвращает json; заполняет таблицу хешей. */
    fun spisok(baza: String): String {
        val tela = skachat(baza + "istoriya-versiy.json")
        // The signature file is base64 text; trim drops a trailing newline before decoding.
        val sig = String(skachat(baza + "istoriya-versiy.json.sig")).trim()
        val zakon = try {
            val kluch = java.security.KeyFactory.getInstance("EC")
                .generatePublic(java.security.spec.X509EncodedKeySpec(
                    android.util.Base64.decode(KLYUCH, android.util.Base64.DEFAULT)))
            java.security.Signature.getInstance("SHA256withECDSA").run {
                initVerify(kluch); update(tela); verify(android.util.Base64.decode(sig, android.util.Base64.DEFAULT))
            }
        } catch (e: Exception) {
            // Any failure to build the key or decode the signature counts as an invalid signature,
            // so a malformed .sig rejects the list.
            false
        }
        // The signature is checked before any JSON parsing, so the hash table is never filled from
        // unverified bytes.
        if (!zakon) throw SecurityException("список версий не прошёл проверку подписи — обновление отклонено (защита от подмены)")
        val json = String(tela)
        val m = org.json.JSONObject(json)
        val v = m.getJSONArray("versii")
        for (i in 0 until v.length()) {
            val o = v.getJSONObject(i)
            // Entries without sha256 are skipped, so installing those files later fails. A
            // repeated fayl keeps the last hash.
            val h = o.optString("sha256"); if (h.isNotBlank()) sha[o.getString("fayl")] = h.lowercase()
        }
        return json
    }

    /** Перед установкой: хеш скачанного == из подписанного списка, и версия — нашим ключом. */
    fun proverit(c: android.content.Context, fayl: String, apk: java.io.File) {
        // The table is only in memory, so spisok must succeed in this process before proverit.
        // Otherwise every file is rejected.
        val ozhidaetsya = sha[fayl] ?: run {
            apk.delete(); throw SecurityException("версии нет в подписанном списке — обновление отклонено")
        }
        val md = java.security.MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB chunks so the whole APK is never held in memory.
        apk.inputStream().use { vh -> val b = ByteArray(65536); while (true) { val n = vh.read(b); if (n < 0) break; md.update(b, 0, n) } }
        // Lowercase hex, matching the lowercased hashes stored from the list.
        val daden = md.digest().joinToString("") { "%02x".format(it) }
        if (daden != ozhidaetsya) { apk.delete(); throw SecurityException("скачанный файл не совпал с подписанным списком — обновление отклонено") }
        if (!totZheKlyuch(c, apk)) { apk.delete(); throw SecurityException("новая версия подписана чужим ключом — обновление отклонено") }
    }

    /** Системная проверка: общий сертификат подписи у установленного и скачанного APK. */
    private fun totZheKlyuch(c: android.content.Context, apk: java.io.File): Boolean {
        val pm = c.packageManager
        return if (android.os.Build.VERSION.SDK_INT >= 28) {
            val mine = pm.getPackageInfo(c.packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.otp()
            val novo = pm.getPackageArchiveInfo(apk.path, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                ?.signingInfo?.apkContentsSigners?.otp()
            // If the installed app's signers can't be read, this is false. Set equality ignores
            // order but requires every signer to match.
            mine != null && mine == novo
        } else {
            @Suppress("DEPRECATION")
            val mine = pm.getPackageInfo(c.packageName, android.content.pm.PackageManager.GET_SIGNATURES).signatures?.otp()
            @Suppress("DEPRECATION")
            val novo = pm.getPackageArchiveInfo(apk.path, android.content.pm.PackageManager.GET_SIGNATURES)?.signatures?.otp()
            mine != null && mine == novo
        }
    }

    private fun Array<android.content.pm.Signature>.otp() =
        map { java.security.MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
            .joinToString("") { b -> "%02x".format(b) } }.toSet()
}
