/*
 * Debounces an upstream flow: a producer job feeds each upstream value into a rendezvous channel,
 * and a loop keeps the latest one in a shared holder. Each round works out the timeout for the
 * held value. It then either emits the value at once or races a timer against the next receive in
 * a select session. The loop returns when the holder contains the DONE marker.
 */
package unnamed

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

public class DebounceCollector
public constructor(private val timeoutSelector: (Any?) -> Any?, private val upstream: kotlinx.coroutines.flow.Flow<Any?>) {
    public suspend operator fun invoke(scope: CoroutineScope, sink: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        // Upstream values are forwarded through a zero-capacity channel;
        // FlowSymbols.NULL stands for a null value and FlowSymbols.DONE ends the loop.
        val block = ForwardBlock(upstream, null, 5)
        // Rendezvous capacity with SUSPEND overflow makes the producer wait until the loop
        // receives each value.
        val channel = ChannelFactory.create(Channel.RENDEZVOUS, BufferOverflow.SUSPEND, 4)
        val context = ScopeContexts.combine(scope, EmptyCoroutineContext)
        val values = ProducerJob(context, channel)
        // The producer has to be running before the loop, because every round registers a receive
        // on its channel.
        values.start(CoroutineStart.DEFAULT, values, block)
        val latest = ObjectHolder()
        while (true) {
            val data = latest.value
            if (data === FlowSymbols.DONE) return
            val timeout = LongHolder()
            if (data != null) {
                val value = if (data === FlowSymbols.NULL) null else data
                // The selector's result has to be a Number: for example, an Int of 300 becomes
                // 300L, and any other type fails the cast.
                timeout.value = (timeoutSelector.invoke(value) as Number).toLong()
                val timeoutMillis = timeout.value
                require(timeoutMillis >= 0L) { "Debounce timeout should not be negative" }
                // A zero timeout emits the held value right away and clears the holder, so no
                // timer clause is registered in this round.
                if (timeoutMillis == 0L) {
                    val pending = latest.value
                    sink.emit(if (pending === FlowSymbols.NULL) null else pending)
                    latest.value = null
                }
            }
            val session = SelectSession(coroutineContext)
            // The timer clause is offered only while a value is still held, and it is handed the
            // sink and the holder.
            if (latest.value != null) {
                session.register(
                    ClauseEntry(
                        session,
                        TimeoutClause(timeout.value),
                        TimeoutRegister,
                        IgnoreResult,
                        SelectSymbols.CLAUSE_PARAM,
                        EmitPendingBlock(sink, latest, null, 2),
                        null
                    ),
                    false
                )
            }
            val receive = values.receiveClause()
            session.register(
                ClauseEntry(
                    session,
                    receive.clauseObject,
                    ReceiveRegister,
                    ReceiveResult,
                    null,
                    ReceiveBlock(latest, sink, null, 0),
                    receive.onCancellation
                ),
                false
            )
            // A clause can already be chosen during registration; in that case the session
            // completes directly instead of suspending.
            if (session.isSelected()) session.complete() else session.awaitSelect()
        }
    }
}
