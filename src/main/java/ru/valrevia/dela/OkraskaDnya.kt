package ru.valrevia.dela

/** Окраска дня: смены из графиков и особые дни. */
data class OkraskaDnya(
    /** Смены дня из графиков. */
    val smeny: List<Pair<Grafik, Smena>>,
    val osobye: List<Osobyy>
) {
    /**
     * The first shift in the list counts as the main one, or null when there are none.
     */
    val glavnayaSmena get() = smeny.firstOrNull()?.second
}
