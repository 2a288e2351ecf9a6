@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Base of the state-machine lambdas: create hands on to the create that takes the completion first,
 * and a resume runs doResume with the raw result.
 */
abstract class StateMachineLambda(arity: Int, completion: Continuation<Any?>?) : SuspendLambda(arity, completion) {
    /**
     * The default throws, so a subclass that is started through create must override this.
     */
    open fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    abstract fun doResume(raw: Any?): Any?

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        create(completion as Continuation<Any?>, value) as Continuation<Unit>

    /**
     * The Result is unwrapped without a check, so a failure reaches doResume as a value and is
     * never thrown here; doResume has to tell a failure apart itself.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? = doResume(result.value)
}

/**
 * Base of the lambdas whose step function takes the raw result under the name invokeSuspend: a
 * subclass's invokeSuspend(Any?) is the method that a resume calls.
 */
abstract class SuspendBlock(arity: Int, completion: Continuation<Any?>?) : SuspendLambda(arity, completion) {
    /**
     * Here the completion may be null. In SuspendBlockBase it may not.
     */
    abstract fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?>

    /**
     * Result is an inline class, so invokeSuspend(Result) and invokeSuspend(Any?) would both take
     * an Object on the JVM; the new name keeps the two signatures apart.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("invokeSuspendRaw")
    abstract fun invokeSuspend(value: Any?): Any?

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        create(completion as Continuation<Any?>, value) as Continuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? = invokeSuspend(result.value)
}

// The same base for a subclass whose create takes a non-null continuation.
abstract class SuspendBlockBase(arity: Int, completion: Continuation<Any?>?) : SuspendLambda(arity, completion) {
    abstract fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?>

    /**
     * The same rename as in SuspendBlock, for the same signature clash.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("invokeSuspendRaw")
    abstract fun invokeSuspend(result: Any?): Any?

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        create(completion as Continuation<Any?>, value) as Continuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? = invokeSuspend(result.value)
}
