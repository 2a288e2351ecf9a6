package unnamed

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

fun getLifecycleScope(owner: LifecycleOwner) = owner.lifecycleScope

// Runs block each time the owner is started, until it is destroyed.
@Suppress("UNCHECKED_CAST")
suspend fun LifecycleOwner.whileStarted(block: suspend CoroutineScope.() -> Unit) {
    // The raw continuation goes to runWhileActive, and whatever it returns, COROUTINE_SUSPENDED
    // included, becomes this call's result.
    suspendCoroutineUninterceptedOrReturn<Any?> { LifecycleSupport.runWhileActive(this, block as Function2<Any?, Any?, Any?>, it) }
}
