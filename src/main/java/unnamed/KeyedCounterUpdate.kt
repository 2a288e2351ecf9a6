/*
 * Performs one versioned write inside a FileWriteScope. It atomically increments the owner's
 * version counter, stores the new number in counterRef.version and writes value through the scope.
 * When publish is true, it then pushes Data(hash of value, version, value) into the owner's
 * in-memory cache. savedRef and scope carry the reference and scope across a suspension, and label
 * records which of the two suspending steps to resume after.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class KeyedCounterUpdate(
    @JvmField val counterRef: VersionRef,
    @JvmField val owner: SingleProcessDataStore,
    @JvmField val value: Any?,
    @JvmField val publish: Boolean,
    completion: Continuation<Any?>?
) : StateMachineLambda(2, completion), RawSuspendFunction2 {
    @JvmField
    var savedRef: VersionRef? = null

    @JvmField
    var label: Int = 0

    @JvmField
    var scope: Any? = null

    override fun invokeRaw(receiver: Any?, completion: Any?): Any? {
        val writeScope = receiver as FileWriteScope?
        return (create(completion as Continuation<Any?>, writeScope) as KeyedCounterUpdate).doResume(Unit)
    }

    override fun create(completion: Continuation<Any?>, receiver: Any?): Continuation<Any?> {
        val update = KeyedCounterUpdate(counterRef, owner, value, publish, completion)
        update.scope = receiver
        return update
    }

    override fun doResume(raw: Any?): Any? {
        var result = raw
        val currentLabel = label
        val value = this.value
        val owner = this.owner
        val counterRef = this.counterRef
        val suspended = COROUTINE_SUSPENDED
        // Label 2 means writeData has already finished, so only a failure is rethrown before
        // publishing.
        if (currentLabel == 2) {
            throwOnFailure(raw)
        } else {
            val ref: VersionRef?
            val writeScope: FileWriteScope?
            if (currentLabel != 0) {
                if (currentLabel != 1) {
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                ref = savedRef
                writeScope = scope as FileWriteScope?
                throwOnFailure(raw)
            } else {
                throwOnFailure(raw)
                writeScope = scope as FileWriteScope?
                val coordinator = owner.versionCounter()
                scope = writeScope
                savedRef = counterRef
                label = 1
                // incrementAndGet returns the new count, so a counter at 4 stamps version 5 and
                // concurrent updates each get a distinct number.
                val boxed: Any = (coordinator.version.value as AtomicInteger).incrementAndGet()
                if (boxed === suspended) {
                    return suspended
                }
                result = boxed
                ref = counterRef
            }
            ref!!.version = (result as Number).toInt()
            // The saved reference and scope are cleared before writing, so the frame does not hold
            // them while waiting on writeData.
            scope = null
            savedRef = null
            label = 2
            if (writeScope!!.writeData(this, value) === suspended) {
                return suspended
            }
        }
        if (publish) {
            // A null value hashes to 0, and the version stamped above is stored alongside it.
            owner.inMemoryCache.tryUpdate(Data(value?.hashCode() ?: 0, counterRef.version, value))
        }
        return Unit
    }
}
