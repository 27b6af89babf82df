package ru.valrevia.dela

import ai.onnxruntime.OrtException

// Открытый сеанс моделей Вокс; close() освобождает обе сессии.
interface VoskSeans : AutoCloseable {
    @Throws(OrtException::class)
    fun bert(ids: LongArray): Array<FloatArray>

    /**
     * Both calls may throw OrtException, and the session must be closed after use.
     */
    @Throws(OrtException::class)
    fun golos(fonemy: List<IntArray>, vektory: List<FloatArray>, diktor: Int, skorost: Float): FloatArray
}
