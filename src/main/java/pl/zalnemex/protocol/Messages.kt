/*
 * Joins the id, sender and recipient with pipes after a fixed prefix, as UTF-8 bytes.
 */
package pl.zalnemex.protocol

internal fun envelopeAd(id: String, from: String, to: String): ByteArray =
    "zalnemex-env|$id|$from|$to".encodeToByteArray()
