/*
 * Calls rabota directly in the caller's context and returns its string, with no dispatcher switch.
 */
package ru.valrevia.dela

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.rabotaCoroutine(rabota: () -> String): String = rabota()
