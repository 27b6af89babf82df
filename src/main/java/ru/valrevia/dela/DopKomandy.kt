/*
 * Contract for turning text into a Plan, or null.
 */
package ru.valrevia.dela

import android.content.Context
import java.time.LocalDateTime

interface DopKomandy {
    fun ponyat(c: Context, t: String, seychas: LocalDateTime): Plan?
}
