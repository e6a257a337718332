package pl.zalnemex.client

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

/**
 * Opus voice codec built on the pure-Java `io.github.jaredmdobson.concentus` codec.
 * Format: 48 kHz mono signed-16 PCM, 20 ms frames (FRAME_SAMPLES = 960).
 *
 * Tuning: default 32 kb/s, VBR, in-band FEC enabled, 5 % expected packet loss, voice signal,
 * complexity 5.
 *
 * Encoder bitrate and expected loss are tunable via [Encoder.tune]; PLC lives in [Decoder.conceal].
 */
object VoiceCodec {
    const val SAMPLE_RATE = 48_000
    /**
     * 960 samples / 48,000 Hz = 20 ms; encode and decode always pass exactly this count, so
     * callers must supply full 960-sample frames.
     */
    const val FRAME_SAMPLES = 960        // 20 ms @ 48 kHz mono
    /**
     * Output buffer bound for one encoded packet; the encoder is given out.size as its limit.
     */
    const val MAX_PACKET = 1500
    const val DEFAULT_BITRATE = 32_000

    class Encoder(bitrate: Int = DEFAULT_BITRATE) {
        private val enc = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            setBitrate(bitrate)
            setUseVBR(true)
            setUseInbandFEC(true)
            // Expected loss percent lets the encoder spend bits on in-band FEC, which decodeFec on
            // the receiving side depends on.
            packetLossPercent = 5
            signalType = OpusSignal.OPUS_SIGNAL_VOICE
            complexity = 5
        }
        /**
         * Reused scratch buffer; encode returns a trimmed copy so callers never see it overwritten
         * by the next frame.
         */
        private val out = ByteArray(MAX_PACKET)

        /** Current encoder bitrate (bps), or [DEFAULT_BITRATE] if it can't be read. */
        fun getBitrate(): Int = runCatching { enc.bitrate }.getOrDefault(DEFAULT_BITRATE)

        /**
         * Re-tune the encoder's bitrate + expected packet loss. Returns failure rather than
         * throwing.
         */
        fun tune(bitrate: Int, lossPct: Int): Result<Unit> = runCatching {
            // Bitrate is applied before loss, so if setting loss throws, the new bitrate still
            // stays in effect.
            enc.setBitrate(bitrate)
            enc.packetLossPercent = lossPct
        }

        /** Returns a fresh opus packet for the 960-sample [pcm] frame, or null on error. */
        fun encode(pcm: ShortArray): ByteArray? = try {
            // A non-positive length is treated as failure and yields null rather than an empty
            // packet.
            val n = enc.encode(pcm, 0, FRAME_SAMPLES, out, 0, out.size)
            if (n > 0) out.copyOf(n) else null
        } catch (_: Exception) {
            null
        }
    }

    class Decoder {
        private val dec = OpusDecoder(SAMPLE_RATE, 1)
        /**
         * Shared output buffer for decode, decodeFec and conceal; each returns a copy, so results
         * stay valid after later calls.
         */
        private val pcm = ShortArray(FRAME_SAMPLES)

        /** Decodes one opus packet to PCM samples, or null on error. */
        fun decode(packet: ByteArray): ShortArray? = try {
            val n = dec.decode(packet, 0, packet.size, pcm, 0, FRAME_SAMPLES, /*decodeFec*/ false)
            if (n > 0) pcm.copyOf(n) else null
        } catch (_: Exception) {
            null
        }

        /** Recovers the frame immediately preceding [nextPacket] from its in-band FEC data,
         *  or null if the next packet carries no FEC / decoding fails. */
        fun decodeFec(nextPacket: ByteArray): ShortArray? = try {
            // Passing true asks the decoder for the earlier frame's FEC copy, not the next
            // packet's own audio; the next packet must still be decoded normally afterwards.
            val n = dec.decode(nextPacket, 0, nextPacket.size, pcm, 0, FRAME_SAMPLES, /*decodeFec*/ true)
            if (n > 0) pcm.copyOf(n) else null
        } catch (_: Exception) {
            null
        }

        /** Generates one frame of packet-loss-concealment (null packet → concealment). */
        fun conceal(): ShortArray? = try {
            // A null packet with zero length makes the decoder synthesise concealment audio from
            // its internal state.
            val n = dec.decode(null, 0, 0, pcm, 0, FRAME_SAMPLES, /*decodeFec*/ false)
            if (n > 0) pcm.copyOf(n) else null
        } catch (_: Exception) {
            null
        }
    }
}
