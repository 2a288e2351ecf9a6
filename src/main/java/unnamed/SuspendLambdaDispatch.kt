/*
 * Wraps a two-argument suspend function, next, and calls it with the receiver captured by create;
 * kind selects one of six behaviours. Kinds 0 and 5 pass the receiver scope straight to next,
 * while kinds 1 and 2 wrap the ProducerScope in a LambdaFlow first; all four finish with Unit.
 * Kind 3 runs next on a PreferenceMap and freezes the map it returns. Kind 4 gives next a fresh
 * mutable copy of the received map and returns that copy. label marks the single resume point, and
 * result holds the receiver until it is used.
 */
@file:Suppress("ACCIDENTAL_OVERRIDE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class SuspendLambdaDispatch(val next: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>?, val kind: Int) :
  SuspendBlock(2, completion),
  Function2<Any?, Any?, Any?> {
  /**
   * 0 before next is called, 1 after it.
   */
  var label = 0
  /**
   * Holds the receiver from create; kind 4 replaces it with its copy so that the resume path can
   * return it.
   */
  var result: Any? = null

  /**
   * The receiver is cast according to kind, then a fresh instance holding it is built and run from
   * the start.
   */
  override fun invoke(receiver: Any?, completion: Any?): Any? {
    return when (kind) {
      0, 1, 2 -> {
        val scope = receiver as kotlinx.coroutines.channels.ProducerScope<Any?>?
        (create(completion as Continuation<Any?>?, scope) as SuspendLambdaDispatch).invokeSuspend(Unit)
      }
      3, 4 -> {
        val preferences = receiver as PreferenceMap?
        (create(completion as Continuation<Any?>?, preferences) as SuspendLambdaDispatch).invokeSuspend(Unit)
      }
      else -> {
        val scope = receiver as CoroutineScope?
        (create(completion as Continuation<Any?>?, scope) as SuspendLambdaDispatch).invokeSuspend(Unit)
      }
    }
  }

  override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
    // Kinds outside 0..4 become 5, which the else branches treat as a plain CoroutineScope
    // receiver.
    val res = SuspendLambdaDispatch(next, completion, if (kind in 0..4) kind else 5)
    res.result = value
    return res
  }

  override fun invokeSuspend(value: Any?): Any? {
    val suspended = COROUTINE_SUSPENDED
    when (kind) {
      0 -> {
        if (label != 0) {
          if (label != 1) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          throwOnFailure(value)
        } else {
          throwOnFailure(value)
          val scope = result as kotlinx.coroutines.channels.ProducerScope<Any?>
          label = 1
          if (next.invoke(scope, this) == suspended) return suspended
        }
        return Unit
      }
      1, 2 -> {
        if (label != 0) {
          if (label != 1) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          throwOnFailure(value)
        } else {
          throwOnFailure(value)
          val scope = result as kotlinx.coroutines.channels.ProducerScope<Any?>
          val flow = LambdaFlow(scope)
          label = 1
          if (next.invoke(flow, this) == suspended) return suspended
        }
        return Unit
      }
      3 -> {
        var current = value
        if (label != 0) {
          if (label != 1) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          throwOnFailure(value)
        } else {
          throwOnFailure(value)
          val preferences = result as PreferenceMap
          label = 1
          current = next.invoke(preferences, this)
          if (current == suspended) return suspended
        }
        val updated = current as PreferenceMap
        // The map from next, whether returned directly or delivered on resume, is marked frozen
        // before it is handed back.
        updated.state.frozen.set(true)
        return updated
      }
      4 -> {
        if (label != 0) {
          if (label != 1) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          // On resume the copy saved in result is returned, and next's own value is ignored.
          val updated = result as PreferenceMap?
          throwOnFailure(value)
          return updated
        }
        throwOnFailure(value)
        // Hand a mutable copy of the preferences to the next step
        val updated = PreferenceMap(LinkedHashMap((result as PreferenceMap).asMap()), false)
        // Storing the copy lets the resumed path return it if next suspends.
        result = updated
        label = 1
        if (next.invoke(updated, this) == suspended) return suspended
        return updated
      }
      else -> {
        if (label != 0) {
          if (label != 1) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          throwOnFailure(value)
        } else {
          throwOnFailure(value)
          val scope = result as CoroutineScope
          label = 1
          if (next.invoke(scope, this) == suspended) return suspended
        }
        return Unit
      }
    }
  }
}
