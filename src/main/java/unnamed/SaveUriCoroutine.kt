@file:Suppress("ACCIDENTAL_OVERRIDE", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.net.Uri

/**
 * Runs SaveUriTask in the context of the scope given to create. The coroutine resumes with that
 * task's Outcome.
 */
class SaveUriCoroutine(
  val activity: Config,
  val sourceUri: Uri,
  val copyFlag: Boolean,
  val targetUri: Uri,
  val settings: SaveSettings,
  val deleteOriginal: Boolean,
  completion: CoroutineFrame?
) : SuspendBlock(2, completion),
  FunctionInvoker {
  var label = 0
  var result: Any? = null

  override fun invoke(p1: Any?, p2: Any?): Any? {
    val scope = p1 as CoroutineHost?
    return (create(p2 as CoroutineFrame?, scope) as SaveUriCoroutine).invokeSuspend(UnitValue.INSTANCE)
  }

  override fun create(completion: CoroutineFrame?, value: Any?): CoroutineFrame {
    val coroutine = SaveUriCoroutine(activity, sourceUri, copyFlag, targetUri, settings, deleteOriginal, completion)
    // The scope waits in result until the first step reads it.
    coroutine.result = value
    return coroutine
  }

  override fun invokeSuspend(value: Any?): Any? {
    val scope = result as CoroutineHost?
    val outcome: Any?
    if (label != 0) {
      if (label != 1) {
        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
        return null
      }
      ResultChecks.throwOnFailure(value)
      // On resume the value is an Outcome, which is unwrapped here.
      outcome = (value as Outcome).value
    } else {
      ResultChecks.throwOnFailure(value)
      val context = scope!!.context()
      val task = SaveUriTask(activity, sourceUri, copyFlag, targetUri, settings, deleteOriginal, null)
      // The scope is cleared before a possible suspension because later steps do not use it.
      result = null
      label = 1
      outcome = CoroutineSupport.switchContext(context, task, this)
      val suspended = SuspendState.COROUTINE_SUSPENDED
      if (outcome == suspended) return suspended
    }
    // A failure of the task is returned as a failed outcome
    val error = Outcome.exceptionOf(outcome) ?: return Outcome(outcome)
    val failure = FailureFactory.create(FailureTag.INSTANCE, error)
    return Outcome(failure)
  }
}
