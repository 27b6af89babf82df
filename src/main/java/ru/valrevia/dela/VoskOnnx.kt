/*
 * Opens two ONNX Runtime sessions from bert.onnx and golos.onnx in a given folder and wraps them
 * in a private VoskSeans implementation. Callers first call otkryt, which returns null if either
 * file is missing. They then call bert on token ids, or golos on per-token rows, 768-float
 * vectors, a speaker id and a speed. Each call builds input tensors, runs its session and closes
 * every tensor and result on exit. close releases both sessions.
 */
package ru.valrevia.dela

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer

// ONNX-путь Вокс: две модели, bert и golos, лежат в одной папке.
object VoskOnnx {
    @Throws(OrtException::class)
    fun otkryt(papka: File): VoskSeans? {
        val golos = File(papka, "golos.onnx"); val bert = File(papka, "bert.onnx")
        // Both files are checked before the environment is fetched or sessions are built, so a
        // missing file costs nothing.
        if (!golos.exists() || !bert.exists()) return null
        val env = OrtEnvironment.getEnvironment()
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(POTOKI)                  // потоки внутри оператора
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setExecutionMode(OrtSession.SessionOptions.ExecutionMode.PARALLEL)
            setInterOpNumThreads(2)                       // межоперационные потоки графа
        }
        // The options are needed only while the sessions are created; use closes them after.
        return opts.use {
            // The bert session is created first, so a failure here leaves nothing open.
            val bertS: OrtSession = env.createSession(bert.absolutePath, opts)
            // если вторая сессия не открылась, первую закрываем
            val golosS = try { env.createSession(golos.absolutePath, opts) } catch (t: Throwable) { bertS.close(); throw t }
            Seans(env, bertS, golosS)
        }
    }

    /**
     * The two sessions are owned here and released by close; env is the shared process-wide
     * environment and is never closed.
     */
    private class Seans(val env: OrtEnvironment, val bertS: OrtSession,
                        val golosS: OrtSession) : VoskSeans {
        @Throws(OrtException::class)
        override fun bert(ids: LongArray): Array<FloatArray> {
            // All three inputs share shape [1, n]: the mask is all ones and the type ids are all
            // zero.
            val n = ids.size; val shape = longArrayOf(1, n.toLong())
            OnnxTensor.createTensor(env, LongBuffer.wrap(ids), shape).use { gIds ->
                OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(n) { 1 }), shape).use { gMask ->
                    OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(n)), shape).use { gType ->
                        bertS.run(mapOf("input_ids" to gIds, "attention_mask" to gMask, "token_type_ids" to gType)).use { r ->
                            @Suppress("UNCHECKED_CAST") return r[0].value as Array<FloatArray>
                        }
                    }
                }
            }
        }

        @Throws(OrtException::class)
        override fun golos(fonemy: List<IntArray>, vektory: List<FloatArray>, diktor: Int, skorost: Float): FloatArray {
            // Each fonemy row needs at least 5 entries and each vektory entry at least 768, with
            // vektory at least as long as fonemy. For example, with n=2, channel 1 of token 1 goes
            // to ins[1*2+1]=ins[3].
            val n = fonemy.size
            // input: [1][5][n] (плоско, канал-major)
            val ins = LongArray(5 * n); for (c in 0 until 5) for (t in 0 until n) ins[c * n + t] = fonemy[t][c].toLong()
            // bert: [1][768][n] (плоско, канал-major)
            val bertFlat = FloatArray(768 * n); for (t in 0 until n) { val v = vektory[t]; for (d in 0 until 768) bertFlat[d * n + t] = v[d] }
            // The scales order is SHUM, 1/skorost, SHUM_DLIT, so skorost 2 gives 0.5 and skorost 0
            // gives Infinity. The length tensor holds n.
            return OnnxTensor.createTensor(env, LongBuffer.wrap(ins), longArrayOf(1, 5, n.toLong())).use { gIn ->
                OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(n.toLong())), longArrayOf(1)).use { gLen ->
                    OnnxTensor.createTensor(env, FloatBuffer.wrap(floatArrayOf(SHUM, 1f / skorost, SHUM_DLIT)), longArrayOf(3)).use { gScales ->
                        OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(diktor.toLong())), longArrayOf(1)).use { gSid ->
                            OnnxTensor.createTensor(env, FloatBuffer.wrap(bertFlat), longArrayOf(1, 768, n.toLong())).use { gBert ->
                                golosS.run(mapOf("input" to gIn, "input_lengths" to gLen, "scales" to gScales, "sid" to gSid, "bert" to gBert)).use { r ->
                                    @Suppress("UNCHECKED_CAST") val wav = (r[0].value as Array<FloatArray>)
                                    // Only the first row of the two-dimensional output is
                                    // returned.
                                    return wav[0]
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun close() {
            // Each close has its own try, so a failure closing bertS still lets golosS close;
            // errors are discarded.
            try { bertS.close() } catch (t: Throwable) {}
            try { golosS.close() } catch (t: Throwable) {}
        }
    }

    /**
     * This value is the intra-op thread count for both sessions.
     */
    private const val POTOKI = 3
    /**
     * This value and SHUM_DLIT fill the first and third slots of the scales input.
     */
    private const val SHUM = 0.8f
    private const val SHUM_DLIT = 0.8f
    const val EST = true
}
