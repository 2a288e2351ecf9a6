/*
 * Runs one indexed step of a fetch chain inside a ChannelScope. It calls the source fetch picked
 * by index; on failure it emits that index's failed marker and stops. On success it asks the scope
 * to run a StepBlock for index + 1 with the same shouldFail flag, and only after runStep returns
 * does it emit that index's done marker.
 */
package unnamed

class FetchStepCoroutine(
    private val ownerHolder: FetchOwner,
    private val shouldFail: Boolean,
    private val index: Int,
) : suspend (ChannelScope) -> Unit {
    override suspend fun invoke(
        scope: ChannelScope,
    ) {
        val source = ownerHolder.source
        // Indices 0 to 4 each have their own fetch; any other value, negatives included, falls
        // through to fetchFive.
        val result = when (index) {
            0 -> source.fetchZero(shouldFail)
            1 -> source.fetchOne(shouldFail)
            2 -> source.fetchTwo(shouldFail)
            3 -> source.fetchThree(shouldFail)
            4 -> source.fetchFour(shouldFail)
            else -> source.fetchFive(shouldFail)
        }
        if (result.isFailure) {
            val marker = when (index) {
                0 -> FetchStepMarkers.ZeroFailed
                1 -> FetchStepMarkers.OneFailed
                2 -> FetchStepMarkers.TwoFailed
                3 -> FetchStepMarkers.ThreeFailed
                4 -> FetchStepMarkers.FourFailed
                else -> FetchStepMarkers.FiveFailed
            }
            scope.emit(marker)
            return
        }
        // A failed step returned above, so the next step is started only after a successful fetch.
        scope.runStep(StepBlock(index + 1, shouldFail))
        val doneMarker = when (index) {
            0 -> FetchStepMarkers.ZeroDone
            1 -> FetchStepMarkers.OneDone
            2 -> FetchStepMarkers.TwoDone
            3 -> FetchStepMarkers.ThreeDone
            4 -> FetchStepMarkers.FourDone
            else -> FetchStepMarkers.FiveDone
        }
        scope.emit(doneMarker)
    }
}
