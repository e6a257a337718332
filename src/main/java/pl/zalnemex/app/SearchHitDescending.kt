/*
 * Orders search hits by descending at, swapping compareValues' arguments to reverse.
 */
package pl.zalnemex.app

internal object SearchHitDescending : Comparator<AppCore.SearchHit> {
    override fun compare(a: AppCore.SearchHit, b: AppCore.SearchHit): Int {
        return compareValues(b.at, a.at)
    }
}
