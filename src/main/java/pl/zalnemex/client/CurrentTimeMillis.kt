package pl.zalnemex.client

/**
 * Clock source as a function, so a caller can pass another one.
 */
private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
