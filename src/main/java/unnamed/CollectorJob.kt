/*
 * Keeps the host's repository flow collected only while the host is active. Mode 1 builds a mode 0
 * job with no completion, hands it to LifecycleSupport.runWhileActive and returns Unit once that
 * call completes. Mode 0 reads the repository from the host's view model and collects its
 * observe() flow into HostCallbacks(3, host); it never returns normally. invokeRaw always goes
 * through create, so each run starts on a fresh instance whose label is 0.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Coroutine body holding two lambdas picked by mode: mode 0 collects the repository flow, mode 1
 * runs a mode 0 job through LifecycleSupport.runWhileActive with this host.
 */
class CollectorJob(
    @JvmField val host: HostScreen,
    completion: Continuation<Any?>?,
    @JvmField val mode: Int
) : StateMachineLambda(2, completion), RawSuspendFunction2 {
    /**
     * Resume point: 0 means not started and 1 means waiting on collect or runWhileActive. Any
     * other value is rejected as a resume before invoke.
     */
    @JvmField
    var label: Int = 0

    /**
     * Mode 0 ignores what doResume returns and reports suspension, because its body either
     * suspends in collect or throws. Mode 1 passes doResume's result through.
     */
    override fun invokeRaw(receiver: Any?, continuation: Any?): Any? {
        val scope = receiver as CoroutineScope?
        val completion = continuation as Continuation<Any?>
        when (mode) {
            0 -> {
                (create(completion, scope) as CollectorJob).doResume(Unit)
                return COROUTINE_SUSPENDED
            }
            else -> return (create(completion, scope) as CollectorJob).doResume(Unit)
        }
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        when (mode) {
            // Only host and mode are copied; neither mode keeps the receiver scope.
            0 -> return CollectorJob(host, completion, 0)
            else -> return CollectorJob(host, completion, 1)
        }
    }

    override fun doResume(raw: Any?): Any? {
        val suspended: Any? = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // This branch is reached on resume after collect. A failure result is rethrown
                    // here; anything else falls through to the throw below.
                    throwOnFailure(raw)
                } else {
                    throwOnFailure(raw)
                    val flow: Flow<Any?> = (host.viewModelLazy.value as HostViewModel).repository.observe()
                    val collector = HostCallbacks(3, host)
                    // The label becomes 1 before collect, so a later resume lands in the branch
                    // that only rethrows a failure.
                    label = 1
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                // collecting never completes normally
                throw KotlinNothingValueException()
            }
            else -> {
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    throwOnFailure(raw)
                } else {
                    throwOnFailure(raw)
                    val job = CollectorJob(host, null, 0)
                    label = 1
                    // Mode 1 hands a fresh mode 0 job with no completion to LifecycleSupport.runWhileActive along with the
                    // host.
                    if (LifecycleSupport.runWhileActive(host, job, this) === suspended) {
                        return suspended
                    }
                }
                // This is reached either directly or after a resume, once runWhileActive has
                // finished.
                return Unit
            }
        }
    }
}
