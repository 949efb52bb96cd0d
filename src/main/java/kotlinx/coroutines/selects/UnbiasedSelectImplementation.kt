package kotlinx.coroutines.selects

import kotlin.PublishedApi

/**
 * Unlike [SelectImplementation], this class randomly shuffles the clauses
 * before registering them to achieve the unbiased behavior.
 */
@PublishedApi
internal open class UnbiasedSelectImplementation<R> protected constructor() : SelectImplementation<R>(null) {

    /**
     * Clauses are buffered here rather than registered at once, so that they can be reordered
     * before p runs.
     */
    private val g: MutableList<ClauseData<R>> = ArrayList()

    // Invoked at the very beginning of the [p] function,
    // allows to shuffle the clauses and then invoke the [super.p] function.
    private fun D() {
        // The finally block empties the buffer even when a registration throws, so no clauses
        // carry over.
        try {
            // Register all the clauses in a random order.
            g.shuffle()
            for (clauseData in g) clauseData.x()
        } finally {
            // Clear the buffer.
            g.clear()
        }
    }

    override fun b(clause: SelectClause0, function: suspend () -> R) {
        g.add(ClauseData(
            clause.b(), clause.a(),
            clause.d(),
            i(), function,
            clause.c()
        ))
    }

    override fun f(clause: SelectClause1, function: suspend (Any?) -> R) {
        g.add(ClauseData(
            clause.b(), clause.a(),
            clause.d(),
            null, function,
            clause.c()
        ))
    }

    override suspend fun p(): R {
        // Must run before super.p so that every clause is registered in its shuffled order before
        // selection starts.
        D()
        return super.p()
    }
}
