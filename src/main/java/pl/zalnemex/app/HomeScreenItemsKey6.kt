/*
 * Adapts an item-based key function into an index-based one: index it yields key of items[it].
 */
package pl.zalnemex.app

import kotlin.jvm.internal.Lambda

internal class HomeScreenItemsKey6(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    /**
     * @param it the item index
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
