package unnamed

import android.content.ContentResolver
import android.net.Uri

/**
 * Runs UriCleanupTask off the caller and returns its dy0 outcome; on failure it may clean up the
 * source before it returns the error.
 */
class UriCleanupWorker(val sourceUri: Uri, val store: ErrorFactory, val targetUri: Uri, property: sj?, kind: Int)
          : p91(2,property), t30 {
      var error : Throwable? = null
      var state : Int = 0
      var scope : Any? = null
      val kind : Int = kind

  override fun d(o: Any?, o1: Any?) : Any?{
    val receiver = o as rk?
    return ( (l(o1 as sj, receiver)) as UriCleanupWorker).n(hd1.a)
  }

 override fun l(property: sj, j: Any?) : sj {
        // Any kind other than zero becomes 1, so only two variants of the task exist.
        val b = UriCleanupWorker(this.sourceUri , store , this.targetUri,  property, if (kind == 0) 0 else 1)
        b.scope = j
        return b
    }

  override fun n(input: Any?): Any? {
        var outcome: Any? = null
        val suspended = sk.COROUTINE_SUSPENDED
        val coroutineScope = this.scope as rk?
        val label = this.state
        val failure: Throwable?
        if (label == 2) {
            failure = this.error
            qo0.t(input)
        } else {
            when (label) {
                1 -> {
                    qo0.t(input)
                    outcome = (input as dy0).c
                }
                0 -> {
                    qo0.t(input)
                    val context = coroutineScope!!.i()
                    val task = UriCleanupTask(sourceUri, store, targetUri, null, if (kind == 0) 0 else 1)
                    // The scope is not needed after the hand-off; label 1 reads the outcome from
                    // input.
                    this.scope = null
                    this.state = 1
                    outcome = vc1.L(context, task, this)
                    if (outcome == suspended) return suspended
                }
                else -> {
                    e.p("call to 'resume' before 'invoke' with coroutine")
                    return outcome
                }
            }
            failure = dy0.a(outcome)
            if (failure == null) {
                return dy0(outcome)
            }
            // On failure vr0.f() is called before the source uri is checked.
            vr0.f()
            // On failure, clean up what the source uri points to before reporting the error
            if (UriChecks.isCleanable(sourceUri)) {
                val contentResolver: ContentResolver = store.context.contentResolver
                this.scope = null
                this.error = failure
                // The failure is saved before suspending so that label 2 can still return it once
                // cleanUp finishes.
                this.state = 2
                if (ErrorFactory.cleanUp(store, contentResolver, sourceUri, this, if (kind == 0) 12 else 4) == suspended) {
                    return suspended
                }
            }
        }
        // This always returns a failed dy0, whether or not cleanup ran.
        return dy0(qo0.f(failure))
  }
}
