package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    private suspend fun collectWithContextUndispatched(collector: FlowCollector<T>, context: CoroutineContext) {
        withContextUndispatched(
            context,
            withUndispatchedContextCollector(collector, coroutineContext)
        ) { flowCollect(it) }
    }

    /**
     * This is the channel path: upstream is collected through flowCollect and each value is sent
     * into the producer scope.
     */
    override suspend fun collectTo(scope: ProducerScope<T>) =
        flowCollect(SendingCollector(scope))

    /**
     * Subclasses collect upstream into the given collector here. Both the fast paths and the
     * channel path end up here.
     */
    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    override fun toString(): String = "$flow -> ${super.toString()}"

    // collect is overridden to eliminate redundant context checks in scenario when upstream
    // context is equivalent
    override suspend fun collect(collector: FlowCollector<T>) {
        // fast path when only collect dispatcher is being changed
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            val newContext = collectContext + context // compute resulting collect context
            // The context is unchanged, so collecting runs directly in the caller with no channel.
            if (newContext == collectContext)
                return flowCollect(collector)
            // The interceptor is the same and only other elements differ, so the context is
            // switched without a channel.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor])
                return collectWithContextUndispatched(collector, newContext)
        }
        // Any other buffer setting, or a different interceptor, goes through a channel.
        super.collect(collector) // slow path
    }
}

// Values are emitted back in the collector's own context, switched to without dispatching.
private fun <T> withUndispatchedContextCollector(collector: FlowCollector<T>, emitContext: CoroutineContext) =
    if (collector is SendingCollector || collector is NopCollector) collector
    else FlowCollector<T> { value -> withContextUndispatched(emitContext, value) { collector.emit(it) } }
