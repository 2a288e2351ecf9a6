package unnamed

/**
 * Coroutine body holding two lambdas picked by mode: mode 0 collects the repository flow, mode 1
 * runs a mode 0 job through zn0.r with this host.
 */
class CollectorJob(
    @JvmField val host: HostScreen,
    completion: sj?,
    @JvmField val mode: Int
) : p91(2, completion), t30 {
    @JvmField
    var label: Int = 0

    override fun d(o: Any?, o1: Any?): Any? {
        val unit = hd1.a
        val scope = o as rk?
        val completion = o1 as sj
        when (mode) {
            0 -> {
                (l(completion, scope) as CollectorJob).n(unit)
                return sk.COROUTINE_SUSPENDED
            }
            else -> return (l(completion, scope) as CollectorJob).n(unit)
        }
    }

    override fun l(completion: sj, o: Any?): sj {
        val host = this.host
        when (mode) {
            0 -> return CollectorJob(host, completion, 0)
            else -> return CollectorJob(host, completion, 1)
        }
    }

    override fun n(o: Any?): Any? {
        val host = this.host
        val suspended: Any? = sk.COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        e.p("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // Resumed after the flow collection suspended; collection has no normal end,
                    // so this path falls through to the throw below.
                    qo0.t(o)
                } else {
                    qo0.t(o)
                    // The collector is built with tag 3 and the host; events from observe() go to
                    // it.
                    val flow: ry = (host.viewModelLazy.value as HostViewModel).repository.observe()
                    val collector = HostCallbacks(3, host)
                    // Label set before collecting so a resume lands in the branch above.
                    label = 1
                    if (flow.b(collector, this) === suspended) {
                        return suspended
                    }
                }
                // collecting never completes normally
                throw gh()
            }
            else -> {
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        e.p("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    qo0.t(o)
                } else {
                    qo0.t(o)
                    val job = CollectorJob(host, null, 0)
                    label = 1
                    // Mode 1 hands a fresh mode 0 job with no completion to zn0.r along with the
                    // host.
                    if (zn0.r(host, job, this) === suspended) {
                        return suspended
                    }
                }
                return hd1.a
            }
        }
    }
}
