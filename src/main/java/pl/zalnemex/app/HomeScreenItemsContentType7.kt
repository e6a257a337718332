/*
 * Adapts an item-based contentType into an index-based one over items; valid indices are 0 until
 * items.size.
 */
package pl.zalnemex.app

import kotlin.jvm.internal.Lambda

internal class HomeScreenItemsContentType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    /**
     * @param it the item index
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
