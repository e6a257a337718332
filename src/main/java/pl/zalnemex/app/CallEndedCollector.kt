/*
 * Stateless singleton collector passing each call-ended byte payload unchanged to
 * AppCore.onCallEndedRemotely.
 */
package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector

object CallEndedCollector : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        AppCore.onCallEndedRemotely(value)
    }
}
