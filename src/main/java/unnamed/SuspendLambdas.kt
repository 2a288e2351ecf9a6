@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.Continuation as KContinuation

/**
 * Base of the state-machine lambdas: create hands on to l with its arguments swapped, and a resume
 * runs n with the raw result.
 */
abstract class p91(arity: Int, completion: sj?) : SuspendLambda(arity, completion) {
    open fun l(completion: sj, value: Any?): sj =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    abstract fun n(o: Any?): Any?

    override fun create(value: Any?, completion: KContinuation<*>): KContinuation<Unit> =
        l(completion as sj, value) as KContinuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? = n(result.value)
}

/**
 * Base of the lambdas whose step function takes the raw result under the name invokeSuspend: a
 * subclass's invokeSuspend(Any?) is the method that a resume calls.
 */
abstract class SuspendBlock(arity: Int, completion: CoroutineFrame?) : SuspendLambda(arity, completion) {
    abstract fun create(completion: CoroutineFrame?, value: Any?): CoroutineFrame

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("invokeSuspendRaw")
    abstract fun invokeSuspend(value: Any?): Any?

    override fun create(value: Any?, completion: KContinuation<*>): KContinuation<Unit> =
        create(completion as CoroutineFrame, value) as KContinuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? = invokeSuspend(result.value)
}

// The same base for a subclass whose create takes a non-null continuation.
abstract class SuspendBlockBase(arity: Int, completion: Continuation?) : SuspendLambda(arity, completion) {
    abstract fun create(completion: Continuation, value: Any?): Continuation

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("invokeSuspendRaw")
    abstract fun invokeSuspend(result: Any?): Any?

    override fun create(value: Any?, completion: KContinuation<*>): KContinuation<Unit> =
        create(completion as Continuation, value) as KContinuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? = invokeSuspend(result.value)
}
