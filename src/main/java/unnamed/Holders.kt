package unnamed

// Mutable holders that coroutine bodies share with the blocks they start.
class ObjectHolder {
    @JvmField
    var value: Any? = null
}

/**
 * Both aliases name ObjectHolder, so the three names are interchangeable.
 */
typealias ValueHolder = ObjectHolder
typealias ValueRef = ObjectHolder

class LongHolder {
    @JvmField
    var value: Long = 0L
}

class BooleanHolder {
    @JvmField
    var value: Boolean = false
}
