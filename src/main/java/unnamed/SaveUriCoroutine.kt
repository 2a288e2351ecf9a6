@file:Suppress("ACCIDENTAL_OVERRIDE", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.net.Uri
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

/**
 * Runs SaveUriTask in the context of the scope given to create. The coroutine resumes with that
 * task's Result.
 */
class SaveUriCoroutine(
  val config: Config,
  val sourceUri: Uri,
  val copyFlag: Boolean,
  val targetUri: Uri,
  val settings: SaveSettings,
  val deleteOriginal: Boolean,
  completion: Continuation<Any?>?
) : SuspendBlock(2, completion),
  Function2<Any?, Any?, Any?> {
  var label = 0
  var result: Any? = null

  override fun invoke(receiver: Any?, completion: Any?): Any? {
    val scope = receiver as CoroutineScope?
    return (create(completion as Continuation<Any?>?, scope) as SaveUriCoroutine).invokeSuspend(Unit)
  }

  override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
    val coroutine = SaveUriCoroutine(config, sourceUri, copyFlag, targetUri, settings, deleteOriginal, completion)
    // The scope waits in result until the first step reads it.
    coroutine.result = value
    return coroutine
  }

  override fun invokeSuspend(value: Any?): Any? {
    val scope = result as CoroutineScope?
    val outcome: Any?
    if (label != 0) {
      if (label != 1) {
        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
        return null
      }
      throwOnFailure(value)
      // On resume the value is a Result, which is unwrapped here.
      outcome = (value as Result<Any?>).value
    } else {
      throwOnFailure(value)
      val context = scope!!.coroutineContext
      val task = SaveUriTask(config, sourceUri, copyFlag, targetUri, settings, deleteOriginal, null)
      // The scope is cleared before a possible suspension because later steps do not use it.
      result = null
      label = 1
      outcome = Coroutines.withContext(context, task, this)
      if (outcome == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    }
    // A failure of the task is returned as a failed outcome
    val error = Result.exceptionOrNull(outcome) ?: return Result.success(outcome)
    return Result.failure<Any?>(error)
  }
}
