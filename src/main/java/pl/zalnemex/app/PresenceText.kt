package pl.zalnemex.app

import java.util.Calendar
import pl.zalnemex.client.IncomingPresence

/**
 * A contact's presence as the chat header shows it: online or in a call, else when it was last seen (a [lastSeen]
 * of 0, not shared, or one before yesterday reads "recently"); null while nothing is known.
 */
internal fun presenceText(s: Strings, p: IncomingPresence?): String? {
    when (p?.state ?: return null) {
        "online" -> return s.presenceOnline
        "busy" -> return s.presenceBusy
    }
    val now = System.currentTimeMillis()
    val min = (now - p.lastSeen) / 60_000
    val at = Calendar.getInstance().apply { timeInMillis = p.lastSeen }
    val hm = "%02d:%02d".format(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
    // Midnight that began today.
    val day = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    return s.lastSeenLine(when {
        p.lastSeen <= 0 -> s.lastSeenRecently
        min < 1 -> s.lastSeenMomentAgo
        min < 60 -> s.lastSeenMinutesAgo(min)
        p.lastSeen >= day.timeInMillis -> s.lastSeenTodayAt(hm)
        p.lastSeen >= day.apply { add(Calendar.DAY_OF_MONTH, -1) }.timeInMillis -> s.lastSeenYesterdayAt(hm)
        else -> s.lastSeenRecently
    })
}
