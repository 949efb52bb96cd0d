/*
 * Checks how the coroutines library built in this module behaves: that two of its internal flow
 * and select classes load from the build's own target/classes output, how flowOn and buffer move
 * values between upstream and collector, and that selectUnbiased picks among clauses that are all
 * ready. Each test runs in runBlocking, so any code given no other dispatcher stays on the test's
 * thread.
 */
package kotlinx.coroutines

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.internal.ChannelFlowOperator
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.selects.UnbiasedSelectImplementation
import kotlinx.coroutines.selects.selectUnbiased
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.CoroutineContext

class ProjectInternalsTest {
    @Test
    fun theProjectsCopiesStandInForTheLibrarysClasses() {
        for (type in listOf(ChannelFlowOperator::class.java, UnbiasedSelectImplementation::class.java)) {
            // The code source is where the class was loaded from, so a path ending in
            // /target/classes/ means this build's compiled output rather than a dependency
            // archive.
            assertTrue(type.protectionDomain.codeSource.location.path.endsWith("/target/classes/"))
        }
    }

    @Test
    fun flowOnWithoutADispatcherChangeRunsInTheCallersThread() = runBlocking(CoroutineName("down")) {
        // Only the name changes: upstream runs undispatched in the new context, downstream in its own.
        val seen = mutableListOf<String>()
        val thread = Thread.currentThread()
        flow {
            seen += "up ${currentCoroutineContext()[CoroutineName]?.name} ${Thread.currentThread() === thread}"
            emit(1)
        }.flowOn(CoroutineName("up")).collect {
            seen += "down ${currentCoroutineContext()[CoroutineName]?.name} ${Thread.currentThread() === thread}"
        }
        // Both entries end in true because flowOn got no dispatcher, so nothing leaves the
        // runBlocking thread.
        assertEquals(listOf("up up true", "down down true"), seen)

        // A context that the collector already has: upstream is collected directly, in the same context.
        lateinit var upstream: CoroutineContext
        flow { upstream = currentCoroutineContext(); emit(1) }.flowOn(CoroutineName("down")).collect {}
        assertSame(coroutineContext, upstream)
    }

    @Test
    fun flowOnAnotherDispatcherAndBufferGoThroughAChannel() = runBlocking {
        val thread = Thread.currentThread()
        val threads = mutableListOf<Thread>()
        val values = flow { for (i in 1..5) { threads += Thread.currentThread(); emit(i) } }.flowOn(Dispatchers.IO).toList()
        assertEquals(listOf(1, 2, 3, 4, 5), values)
        // Dispatchers.IO runs upstream on a pool thread, so none of the five recorded threads is
        // the test's thread.
        assertTrue(threads.none { it === thread })

        // With a buffer, upstream runs ahead of a collector that has not taken the first value yet.
        val order = mutableListOf<String>()
        flow { for (i in 1..3) { order += "emit $i"; emit(i) } }.buffer(5).collect { order += "collect $it" }
        // Capacity 5 holds all three values, so no emit suspends and the producer finishes before
        // the single thread returns to the collector.
        assertEquals(listOf("emit 1", "emit 2", "emit 3", "collect 1", "collect 2", "collect 3"), order)
    }

    @Test
    fun selectUnbiasedPicksEveryReadyClause() = runBlocking {
        val first = Channel<String>(1)
        val second = Channel<String>(1)
        // Completed at once, so onJoin is ready in every round alongside both receive clauses.
        val done = Job().apply { complete() }
        val picked = mutableSetOf<String>()
        repeat(200) {
            // With capacity 1, a value left unread by the last round makes trySend fail, so each
            // channel still holds exactly one value when select runs.
            first.trySend("first")
            second.trySend("second")
            picked += selectUnbiased<String> {
                first.onReceive { it }
                second.onReceive { it }
                done.onJoin { "joined" }
            }
        }
        // With three ready clauses chosen evenly, one given clause is never picked in 200 rounds
        // with chance (2/3)^200.
        assertEquals(setOf("first", "second", "joined"), picked)

        // Send clauses are shuffled too.
        val sent = mutableSetOf<String>()
        repeat(200) {
            // Emptying both channels leaves room for one element each, so both onSend clauses are
            // ready.
            first.tryReceive()
            second.tryReceive()
            sent += selectUnbiased<String> {
                first.onSend("to first") { "first" }
                second.onSend("to second") { "second" }
            }
        }
        assertEquals(setOf("first", "second"), sent)
    }
}
