package ru.valrevia.dela

// Исключение, прерывающее разговор; несёт флаг «прочитано».
class PrervanRazgovorom(val prochitano: Boolean) : RuntimeException()
