package pl.zalnemex.app

import kotlinx.coroutines.delay
import pl.zalnemex.client.ActiveGroupCall

// Poller aktualizujący liczniki ramek co 500 ms. Kończy się sam, gdy aktywne
// połączenie przestaje być tym samym obiektem.
internal suspend fun AppCore.pollCallStats(call: ActiveGroupCall) {
  // Identity check, not equality, so a new call object ends this loop even if it compares equal.
  while (AppCore.activeGroupCall.value === call) {
    AppCore.callStats.value = call.sentFrames to call.receivedFrames
    AppCore.callStatsNerd.value = AppCore.buildNerdStatsGroup(call)
    delay(500)
  }
}
