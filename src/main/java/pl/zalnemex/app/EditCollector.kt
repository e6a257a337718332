package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import pl.zalnemex.client.IncomingEdit

/** Collector of incoming edit/delete signals: a missing text means the message was deleted. */
internal object EditCollector : FlowCollector<IncomingEdit> {
    override suspend fun emit(value: IncomingEdit) {
        val ed = value
        val newText = ed.text
        AppCore.messages.update { map ->
            val list = map[ed.from] ?: return@update map
            map + (ed.from to list.map { msg ->
                if (msg.id != ed.targetId) return@map msg
                // A null text is a deletion; an empty string is still an edit.
                if (newText == null) {
                    // Deletion: content and reactions vanish, but the entry itself stays (same id).
                    msg.copy(
                        text = AppCore.str().messageDeleted,
                        reactions = emptyMap(),
                        deleted = true,
                        attachment = null,
                    )
                } else {
                    // Only the text changes; reactions and attachment are kept.
                    msg.copy(text = newText, edited = true)
                }
            })
        }
        // Persists even when the target message was not found.
        AppCore.persistMessages()
    }
}
