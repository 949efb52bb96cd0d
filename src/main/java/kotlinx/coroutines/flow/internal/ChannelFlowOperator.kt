package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.j
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val d: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    private suspend fun p(collector: FlowCollector<T>, context: CoroutineContext) {
        d(
            context,
            a(collector, coroutineContext)
        ) { q(it) }
    }

    /**
     * This is the channel path: upstream is collected through q and each value is sent into the
     * producer scope.
     */
    override suspend fun f(scope: ProducerScope<T>) =
        q(SendingCollector(scope))

    /**
     * Subclasses collect upstream into the given collector here. Both the fast paths and the
     * channel path end up here.
     */
    protected abstract suspend fun q(collector: FlowCollector<T>)

    override fun toString(): String = "$d -> ${super.toString()}"

    // collect is overridden to eliminate redundant context checks in scenario when upstream
    // context is equivalent
    override suspend fun collect(collector: FlowCollector<T>) {
        // fast path when only collect dispatcher is being changed
        if (b == -3) {
            val collectContext = coroutineContext
            val newContext = j(collectContext, a) // compute resulting collect context
            // The context is unchanged, so collecting runs directly in the caller with no channel.
            if (newContext == collectContext)
                return q(collector)
            // The interceptor is the same and only other elements differ, so the context is
            // switched without a channel.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor])
                return p(collector, newContext)
        }
        // Any other buffer setting, or a different interceptor, goes through a channel.
        super.collect(collector) // slow path
    }
}
