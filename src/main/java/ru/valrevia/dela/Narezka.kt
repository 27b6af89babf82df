package ru.valrevia.dela

import android.content.Context

/**
 * Нарезка слова на куски BPE-словаря (rech/bpe.vocab): из всех разрезов выбирается тот,
 * у которого сумма очков кусков наибольшая.
 *
 * Если слово не режется на куски словаря — null.
 */
object Narezka {

    private var ocenki: Map<String, Float>? = null

    // словарь «кусок → очки» читается из assets один раз
    private fun slovar(c: Context): Map<String, Float> {
        ocenki?.let { return it }
        val map = c.assets.open("rech/bpe.vocab").bufferedReader().useLines { line ->
            line.mapNotNull { sr ->
                val kol = sr.split("\t")
                if (kol.size != 2) null else kol[0] to kol[1].toFloat()
            }.toMap()
        }
        ocenki = map
        return map
    }

    /** Куски слова или null, если нарезать его не удалось. */
    fun narezat(c: Context, slovo: String): List<String>? = narezat(slovar(c), slovo)

    fun narezat(slovar: Map<String, Float>, slovo: String): List<String>? {
        val s = slovo.trim().lowercase().replace(" ", "")
        val n = s.length
        val best = DoubleArray(n + 1) { -1e18 }
        val prev = IntArray(n + 1) { -1 }
        best[0] = 0.0
        val maxLen = 16 // куски длиннее не пробуем
        for (i in 0 until n) {
            if (best[i] < -1e17) continue
            for (j in i + 1..minOf(n, i + maxLen)) {
                val ot = s.substring(i, j)
                val o = slovar[ot] ?: continue
                if (ot == "") continue
                if (best[i] + o > best[j]) {
                    best[j] = best[i] + o
                    prev[j] = i
                }
            }
        }
        if (best[n] < -1e17) return null
        val kusy = ArrayList<String>()
        var t = n
        while (t > 0) {
            val a = prev[t]
            kusy.add(s.substring(a, t))
            t = a
        }
        return kusy.reversed()
    }
}
