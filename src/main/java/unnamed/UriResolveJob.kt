/*
 * Emits a resolved-uri event into a channel, first asking the controller's resolver when the given
 * uri is not usable. Mode 0 checks UriChecks.isValid, resolves through resolveUri when that check
 * fails, and always emits UriResolvedEvent. Mode 1 checks UriChecks.isNotEmpty, resolves through
 * resolveSelection when that check fails, and emits SelectionResolvedEvent only if the final uri
 * passes isValid. In both modes a failed resolution becomes Uri.EMPTY. The label goes from 0 to 1
 * after the resolver call and to 2 after emit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.net.Uri
import java.util.Objects
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class UriResolveJob(
    @JvmField val uri: Uri?,
    @JvmField val controller: UriController,
    completion: Continuation<Any?>?,
    @JvmField val mode: Int
) : StateMachineLambda(2, completion), RawSuspendFunction2 {
    @JvmField
    var label: Int = 0

    /**
     * Holds the ChannelScope while a resolver call is pending; it becomes null once emit starts.
     */
    @JvmField
    var receiver: Any? = null

    override fun invokeRaw(receiver: Any?, continuation: Any?): Any? {
        val collector = receiver as ChannelScope?
        val completion = continuation as Continuation<Any?>
        when (mode) {
            0 -> return (create(completion, collector) as UriResolveJob).doResume(Unit)
            else -> return (create(completion, collector) as UriResolveJob).doResume(Unit)
        }
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        val controller = this.controller
        val uri = this.uri
        when (mode) {
            0 -> {
                val job = UriResolveJob(uri, controller, completion, 0)
                // The collector passed to invoke is kept as receiver so doResume can reach it after a
                // suspension.
                job.receiver = value
                return job
            }
            else -> {
                val job = UriResolveJob(uri, controller, completion, 1)
                job.receiver = value
                return job
            }
        }
    }

    override fun doResume(raw: Any?): Any? {
        var result: Any? = Unit
        val controller = this.controller
        val suspended = COROUTINE_SUSPENDED
        var uri: Uri? = this.uri
        when (mode) {
            0 -> {
                val collector = receiver as ChannelScope?
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        // Label 2 resumes after emit, where only a failure remains to be rethrown
                        // before returning Unit.
                        if (currentLabel == 2) {
                            throwOnFailure(raw)
                            return result
                        }
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    throwOnFailure(raw)
                    // On resume from the resolver, the boxed value is unwrapped, and a failure
                    // maps to Uri.EMPTY just as on the direct path below.
                    val resolved = (raw as Result<Any?>).value
                    // A failure result from the resolver is turned into Uri.EMPTY rather
                    // than thrown.
                    uri = (if (resolved is Result.Failure) Uri.EMPTY else resolved) as Uri?
                } else {
                    throwOnFailure(raw)
                    if (!UriChecks.isValid(uri)) {
                        val resolver = controller.resolver
                        receiver = collector
                        label = 1
                        val resolved = resolver.resolveUri(this)
                        if (resolved === suspended) {
                            return suspended
                        }
                        // a failed lookup falls back to an empty uri
                        uri = (if (resolved is Result.Failure) Uri.EMPTY else resolved) as Uri?
                    }
                }
                // requireNonNull throws NullPointerException if the uri is null at this point.
                val event = UriResolvedEvent(Objects.requireNonNull<Uri>(uri))
                // The receiver is dropped before emit, because only label 2 runs afterwards and it
                // needs nothing saved.
                receiver = null
                label = 2
                // If emit completes without suspending, the job ends at once with Unit.
                if (collector!!.emit(event, this) !== suspended) {
                    return result
                }
                result = suspended
                return result
            }
            else -> {
                val collector = receiver as ChannelScope?
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        if (currentLabel == 2) {
                            throwOnFailure(raw)
                            return result
                        }
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    throwOnFailure(raw)
                    val resolved = (raw as Result<Any?>).value
                    uri = (if (resolved is Result.Failure) Uri.EMPTY else resolved) as Uri?
                } else {
                    throwOnFailure(raw)
                    // Mode 1 asks the resolver only when the uri is empty, whereas mode 0 asks
                    // whenever it is not valid.
                    if (!UriChecks.isNotEmpty(uri)) {
                        val resolver = controller.resolver
                        receiver = collector
                        label = 1
                        val resolved = resolver.resolveSelection(this)
                        if (resolved === suspended) {
                            return suspended
                        }
                        uri = (if (resolved is Result.Failure) Uri.EMPTY else resolved) as Uri?
                    }
                }
                // Unlike mode 0, a uri that still fails isValid ends the job without emitting.
                // uri!! throws NullPointerException on null.
                if (!UriChecks.isValid(uri!!)) {
                    return result
                }
                val event = SelectionResolvedEvent(uri)
                receiver = null
                label = 2
                if (collector!!.emit(event, this) !== suspended) {
                    return result
                }
                result = suspended
                return result
            }
        }
    }
}
