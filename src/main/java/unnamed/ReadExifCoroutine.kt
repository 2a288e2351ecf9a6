@file:Suppress("ACCIDENTAL_OVERRIDE", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.content.ContentResolver
import android.net.Uri

/**
 * Modes 0 and 1 differ only in the mode handed to ResolverBlock.
 */
class ReadExifCoroutine(
    @JvmField val shouldPreserveOrientation: Boolean,
    @JvmField val shouldStripMetadata: Boolean,
    @JvmField val contentResolver: ContentResolver,
    @JvmField val uri: Uri,
    completion: Continuation?,
    @JvmField val mode: Int
) : SuspendBlockBase(2, completion), TwoArgFunction {

    @JvmField
    var label = 0

    @JvmField
    var scope: Any? = null

    /**
     * Each call starts a fresh copy bound to the given scope, so this instance is never run
     * itself.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        val scope = o as TaskScope
        val completion = o1 as Continuation
        return when (mode) {
            0 -> (create(completion, scope) as ReadExifCoroutine).invokeSuspend(UnitResult.INSTANCE)
            else -> (create(completion, scope) as ReadExifCoroutine).invokeSuspend(UnitResult.INSTANCE)
        }
    }

    override fun create(completion: Continuation, value: Any?): Continuation {
        return when (mode) {
            0 -> {
                val coroutine = ReadExifCoroutine(shouldPreserveOrientation, shouldStripMetadata, contentResolver, uri, completion, 0)
                coroutine.scope = value
                coroutine
            }

            else -> {
                val coroutine = ReadExifCoroutine(shouldPreserveOrientation, shouldStripMetadata, contentResolver, uri, completion, 1)
                coroutine.scope = value
                coroutine
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val shouldStripMetadata = this.shouldStripMetadata
        val shouldPreserveOrientation = this.shouldPreserveOrientation
        var outcome: Any? = null
        when (mode) {
            0 -> {
                val scope = this.scope as TaskScope?
                if (label != 0) {
                    if (label != 1) {
                        Throwers.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    CoroutineSupport.throwOnFailure(result)
                    outcome = (result as Outcome).value
                } else {
                    CoroutineSupport.throwOnFailure(result)
                    // Bit 1 requests preserving the orientation, and bit 2 requests stripping the
                    // metadata.
                    val options = OptionFlags()
                    if (shouldPreserveOrientation) {
                        options.flags = options.flags or 1
                    }
                    if (shouldStripMetadata) {
                        options.flags = options.flags or 2
                    }
                    val context = scope!!.currentContext()
                    val block = ResolverBlock(contentResolver, uri, options, null, 0)
                    // Scope is cleared and label set before suspending, so a resume takes the
                    // label 1 path.
                    this.scope = null
                    this.label = 1
                    outcome = Coroutines.withContext(context, block, this)
                    if (outcome === SuspendState.COROUTINE_SUSPENDED) {
                        return SuspendState.COROUTINE_SUSPENDED
                    }
                }
                // A failed result is replaced by an Outcome wrapping a failure built from the
                // exception; a successful result is returned boxed as an Outcome.
                val error = Outcome.exceptionOrNull(outcome)
                if (error != null) {
                    outcome = Outcome(FailureFactory.create(ErrorSource.INSTANCE, error))
                }
                return if (error != null) outcome else Outcome(outcome)
            }

            else -> {
                val scope = this.scope as TaskScope?
                if (label != 0) {
                    if (label != 1) {
                        Throwers.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    CoroutineSupport.throwOnFailure(result)
                    outcome = (result as Outcome).value
                } else {
                    CoroutineSupport.throwOnFailure(result)
                    val options = OptionFlags()
                    if (shouldPreserveOrientation) {
                        options.flags = options.flags or 1
                    }
                    if (shouldStripMetadata) {
                        options.flags = options.flags or 2
                    }
                    val context = scope!!.currentContext()
                    val block = ResolverBlock(contentResolver, uri, options, null, 1)
                    this.scope = null
                    this.label = 1
                    outcome = Coroutines.withContext(context, block, this)
                    if (outcome === SuspendState.COROUTINE_SUSPENDED) {
                        return SuspendState.COROUTINE_SUSPENDED
                    }
                }
                val error = Outcome.exceptionOrNull(outcome)
                if (error != null) {
                    outcome = Outcome(FailureFactory.create(ErrorSource.INSTANCE, error))
                }
                return if (error != null) outcome else Outcome(outcome)
            }
        }
    }
}
