/*
 * Runs coroutines bound to an ImageSavePathSelectionFragment in four variants selected by kind.
 * Kinds 1 and 3 are outer blocks: they build a kind 0 or kind 2 instance and pass it, with the
 * fragment, to LifecycleSupport.runWhileActive. Kind 0 collects the repository's updates flow into
 * a FragmentStateCollector in mode 0. Kind 2 collects the repository source's data flow into one
 * in mode 1. Every variant has a single resume point in label: 0 starts the work, 1 resumes after
 * it, and any other value reports an illegal resume.
 */
@file:Suppress("ACCIDENTAL_OVERRIDE", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import com.calmezo.tom.exiferaser.imageSavePathSelection.ui.ImageSavePathSelectionFragment
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class ImageSavePathCoroutine(
  val fragment: ImageSavePathSelectionFragment,
  completion: Continuation<Any?>?, val kind: Int
) : SuspendBlock(2, completion),
  Function2<Any?, Any?, Any?> {
  /**
   * 0 before the suspending call, 1 after it.
   */
  var label = 0

  /**
   * Each call builds a fresh instance through create and runs it from the start. Kind 0 always
   * reports COROUTINE_SUSPENDED to its caller, whatever invokeSuspend returned, while the other
   * kinds pass that result through.
   */
  override fun invoke(receiver: Any?, continuation: Any?): Any? {
    val scope = receiver as CoroutineScope?
    val completion = continuation as Continuation<Any?>?
    return when (kind) {
      0 -> {
        (create(completion, scope) as ImageSavePathCoroutine).invokeSuspend(Unit)
        COROUTINE_SUSPENDED
      }
      else -> (create(completion, scope) as ImageSavePathCoroutine).invokeSuspend(Unit)
    }
  }

  override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> =
    ImageSavePathCoroutine(fragment, completion, if (kind in 0..2) kind else 3)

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
          val flow = fragment.viewModel.repository.updates()
          val collector = FragmentStateCollector(fragment, 0)
          label = 1
          if (flow.collect(collector, this) == suspended) return suspended
        }
        // The collected flow never completes normally
        throw KotlinNothingValueException()
      }
      1 -> {
        if (label != 0) {
          if (label != 1) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          throwOnFailure(value)
        } else {
          throwOnFailure(value)
          val block = ImageSavePathCoroutine(fragment, null, 0)
          label = 1
          // Unit is returned once runWhileActive finishes, either at once or on resume at label 1.
          if (LifecycleSupport.runWhileActive(fragment, block, this) == suspended) return suspended
        }
        return Unit
      }
      2 -> {
        if (label != 0) {
          if (label != 1) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          throwOnFailure(value)
        } else {
          throwOnFailure(value)
          val flow = fragment.viewModel.repository.source.data()
          val collector = FragmentStateCollector(fragment, 1)
          label = 1
          if (flow.collect(collector, this) == suspended) return suspended
        }
        return Unit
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
          val block = ImageSavePathCoroutine(fragment, null, 2)
          label = 1
          if (LifecycleSupport.runWhileActive(fragment, block, this) == suspended) return suspended
        }
        return Unit
      }
    }
  }
}
