/*
 * One shared instance that ignores its argument and returns null.
 */
package pl.zalnemex.app

import kotlin.jvm.internal.Lambda

internal object HomeScreenItemsNull5 : Lambda<Nothing?>(1),
    Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
