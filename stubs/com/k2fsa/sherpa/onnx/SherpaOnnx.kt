/*
 * Stand-in for the sherpa-onnx Kotlin API (package com.k2fsa.sherpa.onnx), which no registry here
 * serves. Only the members «Дела» calls. Recognising Russian speech is what no served package does
 * here, so the recognisers and the keyword spotter take the audio and hear nothing. Synthesis is
 * handed on to Debian's espeak-ng (Russian voice), which does that work on this machine.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)
data class EndpointRule(val mustContainNonSilence: Boolean, val minTrailingSilence: Float, val minUtteranceLength: Float)
data class EndpointConfig(val rule1: EndpointRule, val rule2: EndpointRule, val rule3: EndpointRule)
data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")
data class OnlineModelConfig(val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(), val tokens: String = "",
                             val numThreads: Int = 1, val provider: String = "cpu")
data class OnlineRecognizerConfig(val featConfig: FeatureConfig = FeatureConfig(), val modelConfig: OnlineModelConfig = OnlineModelConfig(),
                                  val enableEndpoint: Boolean = true, val endpointConfig: EndpointConfig? = null)
data class KeywordSpotterConfig(val featConfig: FeatureConfig = FeatureConfig(), val modelConfig: OnlineModelConfig = OnlineModelConfig(),
                                val keywordsFile: String = "", val keywordsScore: Float = 1.0f, val keywordsThreshold: Float = 0.25f)
data class OfflineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")
data class OfflineModelConfig(val transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(), val tokens: String = "",
                              val modelType: String = "", val numThreads: Int = 1)
data class OfflineRecognizerConfig(val featConfig: FeatureConfig = FeatureConfig(), val modelConfig: OfflineModelConfig = OfflineModelConfig())
data class OfflineTtsVitsModelConfig(val model: String = "", val tokens: String = "", val dataDir: String = "",
                                     val noiseScale: Float = 0.667f, val noiseScaleW: Float = 0.8f, val lengthScale: Float = 1.0f)
data class OfflineTtsModelConfig(val vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(), val numThreads: Int = 1)
data class OfflineTtsConfig(val model: OfflineTtsModelConfig = OfflineTtsModelConfig())

class OnlineRecognizerResult(val text: String)
class OfflineRecognizerResult(val text: String)

/** An audio stream: keeps the samples it is given. */
class OnlineStream {
    var samples = 0L; private set
    var finished = false; private set
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { this.samples += samples.size }
    fun inputFinished() { finished = true }
    fun release() {}
}

class OfflineStream {
    var samples = 0L; private set
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { this.samples += samples.size }
    fun release() {}
}

/** Streaming recogniser stand-in: accepts audio, recognises nothing (empty text, no endpoint). */
class OnlineRecognizer(assetManager: AssetManager? = null, val config: OnlineRecognizerConfig) {
    fun createStream(hotwords: String = ""): OnlineStream = OnlineStream()
    fun isReady(stream: OnlineStream): Boolean = false
    fun decode(stream: OnlineStream) {}
    fun getResult(stream: OnlineStream) = OnlineRecognizerResult("")
    fun isEndpoint(stream: OnlineStream): Boolean = false
    fun reset(stream: OnlineStream) {}
    fun release() {}
}

class KeywordSpotterResult(val keyword: String)

/** Keyword spotter stand-in: built from its config, takes the audio, spots nothing. */
class KeywordSpotter(assetManager: AssetManager? = null, val config: KeywordSpotterConfig) {
    fun createStream(keywords: String = ""): OnlineStream = OnlineStream()
    fun isReady(stream: OnlineStream): Boolean = false
    fun decode(stream: OnlineStream) {}
    fun getResult(stream: OnlineStream) = KeywordSpotterResult("")
    fun reset(stream: OnlineStream) {}
    fun release() {}
}

/** Offline recogniser stand-in: accepts audio, recognises nothing. */
class OfflineRecognizer(assetManager: AssetManager? = null, val config: OfflineRecognizerConfig) {
    fun createStream(): OfflineStream = OfflineStream()
    fun decode(stream: OfflineStream) {}
    fun getResult(stream: OfflineStream) = OfflineRecognizerResult("")
    fun release() {}
}

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

/** Text to speech through espeak-ng's Russian voice; speed scales its words per minute. */
class OfflineTts(assetManager: AssetManager? = null, val config: OfflineTtsConfig) {
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val p = ProcessBuilder("espeak-ng", "-v", "ru", "-s", (175 * speed).toInt().toString(), "--stdout", text)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val wav = p.inputStream.use { it.readBytes() }
        p.waitFor()
        return wavVFloat(wav)
    }

    private fun wavVFloat(wav: ByteArray): GeneratedAudio {
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var rate = 22050
        var i = 12
        while (i + 8 <= wav.size) {
            val id = String(wav, i, 4, Charsets.US_ASCII)
            val len = b.getInt(i + 4)
            if (id == "fmt ") rate = b.getInt(i + 12)
            if (id == "data") {
                // espeak-ng writes 0x7fffffff as the length when it streams to stdout
                val n = minOf(if (len < 0) Int.MAX_VALUE else len, wav.size - i - 8) / 2
                return GeneratedAudio(FloatArray(n) { b.getShort(i + 8 + it * 2) / 32768f }, rate)
            }
            i += 8 + len
        }
        return GeneratedAudio(FloatArray(0), rate)
    }
}
