package ru.valrevia.dela

/**
 * Текст для голоса Vosk: подготовка фразы, токенизатор словаря BERT (WordPiece) и фонемы слов из
 * словаря произношений.
 */
object VoskTekst {
    /** WordPiece по словарю vocab.txt (слово → номер строки). */
    class Tokenizer(private val slovar: HashMap<String, Int>) {
        private val unk = slovar["[UNK]"] ?: 100
        private val cls = slovar["[CLS]"] ?: 101
        private val sep = slovar["[SEP]"] ?: 102

        /** (номер слова для каждого токена, -1 у служебных; id токенов с [CLS] … [SEP]). */
        fun razobrat(tekst: String): Pair<IntArray, LongArray> {
            val slova = Regex("[\\p{L}\\d]+|[^\\s\\p{L}\\d]").findAll(tekst.lowercase()).map { it.value }.toList()
            val ids = ArrayList<Long>(); val nomera = ArrayList<Int>()
            ids += cls.toLong(); nomera += -1
            slova.forEachIndexed { n, slovo ->
                kuski(slovo).forEach { ids += it.toLong(); nomera += n }
            }
            ids += sep.toLong(); nomera += -1
            return nomera.toIntArray() to ids.toLongArray()
        }

        /** Самые длинные куски слева направо; продолжение слова — с «##». */
        private fun kuski(slovo: String): List<Int> {
            val rez = ArrayList<Int>()
            var nach = 0
            while (nach < slovo.length) {
                var kon = slovo.length
                var nashli: Int? = null
                while (kon > nach) {
                    val kusok = (if (nach > 0) "##" else "") + slovo.substring(nach, kon)
                    nashli = slovar[kusok]; if (nashli != null) break
                    kon--
                }
                if (nashli == null) return listOf(unk)
                rez += nashli; nach = kon
            }
            return rez
        }

        companion object {
            /** Для каждого слова — позиция его первого токена. */
            fun vybrat(nomera: IntArray): List<Int> =
                nomera.indices.filter { i -> nomera[i] >= 0 && (i == 0 || nomera[i - 1] != nomera[i]) }
        }
    }

    /**
     * Фонемы фразы: по словарю произношений (слово → фонемы через пробел, ударная с «+»), на каждую
     * фонему — [номер, ударение, начало слова, конец слова, 0]; и номер слова каждой фонемы.
     * Паузы между словами — фонема «_», если она есть в таблице.
     */
    fun fonemy(tekst: String, nayti: (String) -> String?, nomer: Map<String, Int>): Pair<List<IntArray>, List<Int>> {
        val fon = ArrayList<IntArray>(); val slovo = ArrayList<Int>()
        val pauza = nomer["_"]
        tekst.split(Regex("\\s+")).filter { it.isNotBlank() }.forEachIndexed { n, s ->
            val chistoe = s.lowercase().replace("+", "").trim { !it.isLetterOrDigit() && it != '-' }
            val zapis = nayti(chistoe) ?: chistoe.map { it.toString() }.joinToString(" ")
            val chasti = zapis.split(" ").filter { it.isNotEmpty() }.mapNotNull { f ->
                val udarnaya = f.endsWith("+") || f.startsWith("+")
                nomer[f.trim('+')]?.let { it to udarnaya }
            }
            chasti.forEachIndexed { i, (id, ud) ->
                fon += intArrayOf(id, if (ud) 1 else 0, if (i == 0) 1 else 0, if (i == chasti.lastIndex) 1 else 0, 0)
                slovo += n
            }
            if (pauza != null) { fon += intArrayOf(pauza, 0, 0, 0, 0); slovo += n }
        }
        return fon to slovo
    }

    /** Фраза для голоса: числа словами (Proiznoshenie), без лишних знаков, одним пробелом. */
    fun podgotovit(tekst: String): String =
        Proiznoshenie.podgotovit(tekst).replace(Regex("[«»\"“”()\\[\\]*#_]"), " ").replace(Regex("\\s+"), " ").trim()

    /** Форма слова для числа: 1 рубль, 2 рубля, 5 рублей. */
    fun forma(n: Long, odin: String, dva: String, pyat: String): String = Slova.forma((n % 100).toInt(), odin, dva, pyat)
}
