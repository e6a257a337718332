package pl.zalnemex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

internal class HomeScreenItemsRow24(
    private val items: List<Any?>,
    private val strings: Strings,
    private val onOpenChat: (String) -> Unit,
    private val namesRefresh: State<Any?>,
    private val mutedSet: State<Set<String>>,
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * @param index the index in the data set
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // The dirty bitmask packs two bits of change state per parameter: bits 1-2 for scope, bits
        // 4-5 for index.
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Only when the caller left the scope bits unset do we ask the composer; 4 means changed,
        // 2 means unchanged.
        if ((changed and 0x6) == 0) {
            dirty =
                dirty or
                    (
                        if (composer.changed(scope)) {
                            4
                        } else {
                            2
                        }
                    )
        }
        // Same for index in bits 4-5: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty =
                dirty or
                    (
                        if (composer.changed(index)) {
                            32
                        } else {
                            16
                        }
                    )
        }
        // Mask 0x93 selects both "unchanged" bits plus bit 0; 0x92 means neither input changed and
        // nothing forces recomposition, so the row is skipped.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // Items in this list must be String ids; any other type throws ClassCastException
            // here.
            val wid = items[index] as String
            composer.startReplaceGroup(-425608060)
            // Reading the refresh state here subscribes this row, so bumping it recomposes and
            // rereads the name.
            val refresh = homeScreenNamesRefresh(namesRefresh)
            composer.startReplaceGroup(-706465940)
            // The contact name is cached until the refresh counter or the id changes.
            val nameInvalid = composer.changed(refresh) or composer.changed(wid)
            var cachedName = composer.rememberedValue()
            // Composer.Empty marks the first composition, when no slot value exists yet.
            if (nameInvalid || cachedName === Composer.Empty) {
                cachedName = AppCore.contactName(wid)
                composer.updateRememberedValue(cachedName)
            }
            val contactName = cachedName as String?
            composer.endReplaceGroup()
            // A null contact name falls back to showing the raw id.
            val name = contactName ?: wid
            val archLabel = strings.archivedLabel
            val isMuted = wid in homeScreenMutedSet(mutedSet)
            composer.startReplaceGroup(-706455834)
            // The click lambda is rebuilt only when the callback or id changes, keeping its
            // identity stable so ConversationRow can skip.
            val clickInvalid = composer.changed(onOpenChat) or composer.changed(wid)
            var cachedClick = composer.rememberedValue()
            if (clickInvalid || cachedClick === Composer.Empty) {
                cachedClick = homeScreenOpenChatAction(onOpenChat, wid)
                composer.updateRememberedValue(cachedClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = cachedClick as () -> Unit
            composer.endReplaceGroup()
            ConversationRow(
                wid,
                name,
                archLabel,
                false,
                isMuted,
                true,
                onClick,
                wid,
                false,
                null,
                composer,
                199680,
                768,
            )
            // Closes the outer replace group opened before reading the refresh state; start and
            // end calls must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
