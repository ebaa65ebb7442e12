/*
 * Adapts flow collection to a plain callback: every emitted computation is forwarded together with
 * the fit and target fixed at construction.
 */
package ixlavik.ui.graphs

import kotlinx.coroutines.flow.FlowCollector

private class ComputationScopeCollector<T>(
    private val onComputationScopeChanged: (GraphFit, T, CumulativeEffectComputation) -> Unit,
    private val graphFit: GraphFit,
    private val target: T,
) : FlowCollector<CumulativeEffectComputation> {
    override suspend fun emit(value: CumulativeEffectComputation) {
        // The callback is not suspending, so emit returns only after it finishes.
        onComputationScopeChanged(graphFit, target, value)
    }
}
