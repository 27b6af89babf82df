package ru.valrevia.dela

/** Число со словом в нужной форме: «1 дело», «2 дела», «5 дел». */
object Slova {
    /** Форма для n: odin — 1, 21, 101…; dva — 2–4, 22–24…; pyat — остальные (5–20, 11–14…). */
    fun forma(n: Int, odin: String, dva: String, pyat: String): String {
        val m = Math.abs(n)
        return when {
            m % 10 == 1 && m % 100 != 11 -> odin
            m % 10 in 2..4 && m % 100 !in 12..14 -> dva
            else -> pyat
        }
    }

    private fun s(n: Int, odin: String, dva: String, pyat: String) = "$n ${forma(n, odin, dva, pyat)}"

    fun del(n: Int) = s(n, "дело", "дела", "дел")
    fun zadach(n: Int) = s(n, "задача", "задачи", "задач")
    fun raz(n: Int) = s(n, "раз", "раза", "раз")
    /** Винительный падеж: «через 1 минуту», «за 21 минуту». */
    fun minut(n: Int) = s(n, "минуту", "минуты", "минут")
    fun chasov(n: Int) = s(n, "час", "часа", "часов")
    fun dney(n: Int) = s(n, "день", "дня", "дней")
}
