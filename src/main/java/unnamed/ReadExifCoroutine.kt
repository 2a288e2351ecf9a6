/*
 * Runs a ResolverBlock for a ContentResolver and Uri as a resumable coroutine body. invoke makes a
 * fresh copy bound to the given CoroutineScope and starts it. invokeSuspend packs the two boolean
 * options into flag bits and runs the block through Coroutines.withContext with the scope's
 * context. The two mode values follow the same path and differ only in the last argument handed to
 * ResolverBlock. The outcome is returned wrapped as a Result, either success or failure.
 */
@file:Suppress("ACCIDENTAL_OVERRIDE", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.content.ContentResolver
import android.net.Uri
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class ReadExifCoroutine(
    @JvmField val shouldPreserveOrientation: Boolean,
    @JvmField val shouldStripMetadata: Boolean,
    @JvmField val contentResolver: ContentResolver,
    @JvmField val uri: Uri,
    completion: Continuation<Any?>?,
    @JvmField val mode: Int
) : SuspendBlockBase(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Is 0 before the first step and 1 once withContext has been called; any other value on entry
     * is rejected through Errors.illegalState.
     */
    @JvmField
    var label = 0

    /**
     * Holds the receiver handed to create; it is read as the CoroutineScope on the first step and
     * cleared before suspending.
     */
    @JvmField
    var scope: Any? = null

    override fun invoke(receiver: Any?, continuation: Any?): Any? {
        val scope = receiver as CoroutineScope
        val completion = continuation as Continuation<Any?>
        return when (mode) {
            0 -> (create(completion, scope) as ReadExifCoroutine).invokeSuspend(Unit)
            else -> (create(completion, scope) as ReadExifCoroutine).invokeSuspend(Unit)
        }
    }

    /**
     * Each call returns a new instance with the same options, resolver, Uri and mode, so one
     * template can be started many times without sharing label or scope.
     */
    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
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
        var outcome: Any? = null
        when (mode) {
            0 -> {
                val scope = this.scope as CoroutineScope?
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    throwOnFailure(result)
                    // On resume the value produced by withContext arrives boxed in a Result and is
                    // unwrapped here before being rewrapped below.
                    outcome = (result as Result<Any?>).value
                } else {
                    throwOnFailure(result)
                    // Flag bit 1 means preserve orientation and bit 2 means strip metadata; with
                    // both options true the flags gain 3, and with neither they stay unchanged.
                    val options = OptionFlags()
                    if (shouldPreserveOrientation) {
                        options.flags = options.flags or 1
                    }
                    if (shouldStripMetadata) {
                        options.flags = options.flags or 2
                    }
                    // The scope must have been set by create; a null scope makes the !! throw a
                    // NullPointerException here.
                    val context = scope!!.coroutineContext
                    val block = ResolverBlock(contentResolver, uri, options, null, 0)
                    // The scope reference is dropped before the call, since only label and the
                    // resumed result drive the next step.
                    this.scope = null
                    // Label becomes 1 before withContext so that, if it suspends, the resume
                    // enters the branch that unwraps the result instead of starting the block
                    // again.
                    this.label = 1
                    outcome = Coroutines.withContext(context, block, this)
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // A failed result is replaced by a failed Result built from the
                // exception; a successful result is returned boxed as a Result.
                val error = Result.exceptionOrNull(outcome)
                if (error != null) {
                    outcome = Result.failure<Any?>(error)
                }
                return if (error != null) outcome else Result.success(outcome)
            }

            else -> {
                val scope = this.scope as CoroutineScope?
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    throwOnFailure(result)
                    outcome = (result as Result<Any?>).value
                } else {
                    throwOnFailure(result)
                    val options = OptionFlags()
                    if (shouldPreserveOrientation) {
                        options.flags = options.flags or 1
                    }
                    if (shouldStripMetadata) {
                        options.flags = options.flags or 2
                    }
                    val context = scope!!.coroutineContext
                    // Same steps as mode 0; only this final ResolverBlock argument differs.
                    val block = ResolverBlock(contentResolver, uri, options, null, 1)
                    this.scope = null
                    this.label = 1
                    outcome = Coroutines.withContext(context, block, this)
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                val error = Result.exceptionOrNull(outcome)
                if (error != null) {
                    outcome = Result.failure<Any?>(error)
                }
                return if (error != null) outcome else Result.success(outcome)
            }
        }
    }
}
