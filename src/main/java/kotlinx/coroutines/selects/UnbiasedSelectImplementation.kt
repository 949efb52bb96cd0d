package kotlinx.coroutines.selects

import kotlin.PublishedApi
import kotlin.coroutines.CoroutineContext

/**
 * Unlike [SelectImplementation], this class randomly shuffles the clauses
 * before registering them to achieve the unbiased behavior.
 */
@PublishedApi
internal open class UnbiasedSelectImplementation<R>(context: CoroutineContext) : SelectImplementation<R>(context) {

    /**
     * Clauses are buffered here rather than registered at once, so that they can be reordered
     * before doSelect runs.
     */
    private val clausesToRegister: MutableList<ClauseData> = ArrayList()

    // Invoked at the very beginning of the [doSelect] function,
    // allows to shuffle the clauses and then invoke the [super.doSelect] function.
    private fun shuffleAndRegisterClauses() {
        // The finally block empties the buffer even when a registration throws, so no clauses
        // carry over.
        try {
            // Register all the clauses in a random order.
            clausesToRegister.shuffle()
            for (clauseData in clausesToRegister) clauseData.register()
        } finally {
            // Clear the buffer.
            clausesToRegister.clear()
        }
    }

    override fun SelectClause0.invoke(block: suspend () -> R) {
        clausesToRegister.add(ClauseData(
            clauseObject, regFunc,
            processResFunc,
            PARAM_CLAUSE_0, block,
            onCancellationConstructor
        ))
    }

    override fun <Q> SelectClause1<Q>.invoke(block: suspend (Q) -> R) {
        clausesToRegister.add(ClauseData(
            clauseObject, regFunc,
            processResFunc,
            null, block,
            onCancellationConstructor
        ))
    }

    override fun <P, Q> SelectClause2<P, Q>.invoke(param: P, block: suspend (Q) -> R) {
        clausesToRegister.add(ClauseData(
            clauseObject, regFunc,
            processResFunc,
            param, block,
            onCancellationConstructor
        ))
    }

    override suspend fun doSelect(): R {
        // Must run before super.doSelect so that every clause is registered in its shuffled order before
        // selection starts.
        shuffleAndRegisterClauses()
        return super.doSelect()
    }
}
