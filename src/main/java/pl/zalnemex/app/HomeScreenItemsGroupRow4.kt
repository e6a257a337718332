package pl.zalnemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda

/**
 * Lazy-list row for search hits: a full-width column holding a clickable label and a divider.
 */
internal class HomeScreenItemsGroupRow4(
    private val items: List<Any?>,
    private val onOpenGroup: (AppCore.SearchHit) -> Unit,
    private val onOpenChat: (String) -> Unit,
    private val query: MutableState<String>,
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
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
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
        // Mask 0x93 selects both "unchanged" bits plus bit 0; 0x92 means neither scope nor index
        // changed, so the row is skipped.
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
            // Items in this list must be AppCore.SearchHit; any other type throws
            // ClassCastException here.
            val h = items[index] as AppCore.SearchHit
            composer.startReplaceGroup(-432692614)
            val modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
            // Inlined Column layout: measure policy, node creation and node updates.
            sourceInformationMarkerStart(
                composer,
                -483455358,
                "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo",
            )
            val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh",
            )
            val compositeKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp",
            )
            // Compose UI nodes need an Applier; without one composition cannot create nodes and
            // fails here.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On first insertion a new node is built; on recomposition the existing node is reused
            // in place.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is stored in a slot so the node is updated only on insertion or when
            // the hash actually differs.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            composer.startReplaceGroup(-443948033)
            // The query state object is left out of the change check, since its holder stays the
            // same across recompositions.
            val clickInvalid =
                composer.changed(h) or composer.changed(onOpenGroup) or composer.changed(onOpenChat)
            var cachedClick = composer.rememberedValue()
            if (clickInvalid || cachedClick === Composer.Empty) {
                cachedClick =
                    homeScreenHitClick(
                        h,
                        onOpenGroup,
                        onOpenChat,
                        query,
                    )
                composer.updateRememberedValue(cachedClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = cachedClick as () -> Unit
            composer.endReplaceGroup()
            // Trailing ints are the changed and default bitmasks; 510 marks the nine optional
            // arguments after onClick as defaulted.
            TextButton(
                onClick,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                rememberComposableLambda(975834602, true, homeScreenHitLabel(h), composer, 54),
                composer,
                805306368,
                510,
            )
            // Final 7 defaults the modifier, thickness and color arguments.
            HorizontalDivider(null, 0f, 0L, composer, 0, 7)
            // The four marker ends close, from inner to outer, the Column content,
            // ReusableComposeNode, Layout and Column markers; endNode must sit between the first
            // two.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
