package pl.zalnemex.client

import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

import pl.zalnemex.protocol.GroupCallInvite
import pl.zalnemex.protocol.GroupCallJoin
import pl.zalnemex.protocol.GroupCallKey
import pl.zalnemex.protocol.GroupCallLeave
import pl.zalnemex.protocol.VoiceWire
import pl.zalnemex.protocol.toHex

/**
 * Zarządza grupowymi rozmowami audio. `callUuid` identyfikuje riff:
 *  - inicjator generuje losowy callUuid i wysyła zaproszenia członkom grupy,
 *  - odbiorca dostaje zaproszenie przez [incomingCalls] i może dołączyć przez [join].
 */
class GroupCallManager(
    private val client: ZalnemexClient,
    private val myPhone: String,
    private val relayHost: String,
    private val relayPort: Int,
    private val membersOf: (groupId: String) -> List<String>,
) {
    /**
     * With extraBufferCapacity = 8, emit suspends the whole signal collector once eight invites
     * wait unread, which also delays key, join and leave handling.
     */
    private val incomingFlow = MutableSharedFlow<IncomingGroupCall>(extraBufferCapacity = 8)
    val incomingCalls: SharedFlow<IncomingGroupCall> = incomingFlow
    /** callUuid(hex) -> aktywny riff */
    private val active = ConcurrentHashMap<String, ActiveGroupCall>()

    private val rng = SecureRandom()

    fun start(scope: CoroutineScope) {
        scope.launch {
            client.signals.collect { signal ->
                when (val msg = signal.message) {
                    is GroupCallInvite -> {
                        // Nie akceptujemy automatycznie: zaproszenie trafia do incomingCalls.
                        incomingFlow.emit(
                            IncomingGroupCall(signal.from, msg.callUuid, msg.groupId, msg.heartbeat)
                        )
                    }
                    is GroupCallKey -> {
                        // Keys, joins and leaves for a callUuid not in active are dropped; only
                        // invites are handled without a registered call.
                        active[msg.callUuid.toHex()]
                            ?.onPeerKey(signal.from, msg.senderId, msg.key)
                    }
                    is GroupCallJoin -> {
                        active[msg.callUuid.toHex()]
                            ?.onPeerJoin(signal.from, msg.senderId, scope)
                    }
                    is GroupCallLeave -> {
                        active[msg.callUuid.toHex()]
                            ?.onPeerLeave(signal.from, scope)
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Inicjator: generuje callUuid, dołącza do riffa i wysyła zaproszenia
     * pozostałym członkom grupy.
     */
    suspend fun startCall(groupId: String, scope: CoroutineScope): ActiveGroupCall {
        // Sixteen random bytes from SecureRandom make a callUuid collision between independently
        // started calls unlikely.
        val callUuid = ByteArray(VoiceWire.UUID_LEN).also { rng.nextBytes(it) }
        val call = join(callUuid, groupId, scope)
        // Each invite is sent separately, so a failed send to one member does not stop invites to
        // the rest.
        for (member in members(groupId)) {
            runCatching {
                client.sendSignal(
                    to = member,
                    message = GroupCallInvite(callUuid, groupId),
                )
            }
        }
        return call
    }

    /** Zaproszenie pojedynczej osoby do TRWAJĄCEGO riffa (dołączanie w trakcie rozmowy). */
    suspend fun addToCall(call: ActiveGroupCall, phone: String) {
        // A failed send is thrown to the caller, who reports it.
        client.sendSignal(
            to = phone,
            message = GroupCallInvite(call.callUuid, call.groupId, heartbeat = false),
        )
    }

    /** Dołączenie do riffa; zwraca istniejący, jeśli już jest aktywny. */
    suspend fun join(callUuid: ByteArray, groupId: String, scope: CoroutineScope): ActiveGroupCall {
        // A repeated join for the same callUuid returns the existing call, so no second
        // ActiveGroupCall, selfId or announcement is created for it.
        active[callUuid.toHex()]?.let { return it }
        val call = ActiveGroupCall(
            client = client,
            myPhone = myPhone,
            callUuid = callUuid,
            groupId = groupId,
            mySenderId = rng.nextInt(),
            relay = InetSocketAddress(relayHost, relayPort),
            currentMembers = { members(groupId) },
        )
        // The call is registered before start and announceSelf, so GroupCallKey and GroupCallJoin
        // signals that arrive during those steps already find it in active.
        active[callUuid.toHex()] = call
        try {
            client.announceCall(callUuid)
            call.start(scope)
            call.announceSelf()
        } catch (e: Throwable) {
            // A join that fails on the way is unregistered and closed, so the next join starts afresh.
            active.remove(callUuid.toHex(), call)
            call.close()
            throw e
        }
        return call
    }

    suspend fun leave(call: ActiveGroupCall) {
        // Removing the call first means incoming signals for this callUuid are ignored while the
        // call closes and the leave messages go out.
        active.remove(call.callUuid.toHex())
        call.close()
        // Jawny leave do wszystkich pozostałych członków grupy.
        for (member in members(call.groupId)) {
            runCatching {
                client.sendSignal(
                    to = member, message = GroupCallLeave(call.callUuid),
                )
            }
        }
    }

    /**
     * Zmiana sieci — każdy aktywny riff ponownie wiąże swoje gniazdo;
     * błędy pojedynczych riffów są pomijane.
     */
    fun onNetworkChanged() {
        // The failure of one call to rebind does not stop the remaining calls from rebinding.
        for (call in active.values) runCatching { call.rebindNetwork() }
    }

    /**
     * Ponownie ogłasza WSZYSTKIE trwające riffy; błędy pojedynczych ogłoszeń są pomijane.
     */
    suspend fun reannounceActive() {
        for (call in active.values) runCatching { client.announceCall(call.callUuid) }
    }

    /**
     * The caller's own phone is filtered out so invites and leaves are never sent to oneself.
     */
    private fun members(groupId: String) =
        membersOf(groupId).filter { it != myPhone }
}
