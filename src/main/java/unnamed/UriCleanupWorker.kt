/*
 * Runs UriCleanupTask on the receiver scope's context and turns its outcome into a Result, logging
 * a failure and, when the source qualifies, cleaning it up first. invokeRaw gets a fresh worker
 * from create, which stores the receiver in scope, and starts it with doResume. Label 0 starts the
 * task, label 1 takes the task's outcome from raw, and label 2 resumes after cleanup with the
 * failure restored from error.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.content.ContentResolver
import android.net.Uri
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

/**
 * Runs UriCleanupTask off the caller and returns its Result; on failure it may clean up the
 * source before it returns the error.
 */
class UriCleanupWorker(val sourceUri: Uri, val store: ErrorFactory, val targetUri: Uri, completion: Continuation<Any?>?, kind: Int) :
    StateMachineLambda(2, completion), RawSuspendFunction2 {
    /**
     * Keeps the failure across the cleanup suspension so that label 2 can still return it.
     */
    var error: Throwable? = null
    var state: Int = 0
    var scope: Any? = null
    val kind: Int = kind

    override fun invokeRaw(receiver: Any?, completion: Any?): Any? {
        val coroutineScope = receiver as CoroutineScope?
        return (create(completion as Continuation<Any?>, coroutineScope) as UriCleanupWorker).doResume(Unit)
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        // kind is reduced to 0 or 1 here: 0 stays 0 and any other value becomes 1. The same test
        // also picks the task kind and the cleanup argument, which is 12 for kind 0 and 4
        // otherwise.
        val worker = UriCleanupWorker(this.sourceUri, store, this.targetUri, completion, if (kind == 0) 0 else 1)
        worker.scope = value
        return worker
    }

    override fun doResume(input: Any?): Any? {
        var outcome: Any? = null
        val suspended = COROUTINE_SUSPENDED
        val coroutineScope = this.scope as CoroutineScope?
        val label = this.state
        val failure: Throwable?
        if (label == 2) {
            failure = this.error
            throwOnFailure(input)
        } else {
            when (label) {
                1 -> {
                    throwOnFailure(input)
                    outcome = (input as Result<Any?>).value
                }
                0 -> {
                    throwOnFailure(input)
                    val context = coroutineScope!!.coroutineContext
                    val task = UriCleanupTask(sourceUri, store, targetUri, null, if (kind == 0) 0 else 1)
                    // scope is cleared before withContext, because no later label reads it.
                    this.scope = null
                    this.state = 1
                    outcome = Coroutines.withContext(context, task, this)
                    if (outcome == suspended) return suspended
                }
                else -> {
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return outcome
                }
            }
            failure = Result.exceptionOrNull(outcome)
            if (failure == null) {
                return Result.success(outcome)
            }
            // On failure ErrorLogger.logError() is called before the source uri is checked.
            ErrorLogger.logError()
            // On failure, clean up what the source uri points to before reporting the error
            if (UriChecks.isCleanable(sourceUri)) {
                val contentResolver: ContentResolver = store.context.contentResolver
                this.scope = null
                this.error = failure
                this.state = 2
                if (ErrorFactory.cleanUp(store, contentResolver, sourceUri, this, if (kind == 0) 12 else 4) == suspended) {
                    return suspended
                }
            }
        }
        // This always returns a failed Result, whether or not cleanup ran.
        return Result.failure<Any?>(failure!!)
    }
}
