package unnamed

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.core.widget.NestedScrollView
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.imageview.ShapeableImageView
import com.calmezo.tom.exiferaser.ExifEraserActivity
import com.calmezo.tom.exiferaser.R
import java.io.InputStream
import java.io.OutputStream
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.flow.internal.ChannelFlow

// Multi-purpose holder: what most members do depends on [kind], and [value] holds the matching delegate.
class Runner : Flow, ValueSerializer, FlingTarget, ImageLoadListener, SettingsSource, DismissCommand, InstallDiagnostics {

    /**
     * Fixed by the constructor; it decides which interface members apply and what type [value]
     * must hold, so calling a member meant for another kind fails its cast.
     */
    @JvmField
    val kind: Int

    @JvmField
    var value: Any? = null

    /**
     * Kind 8 starts with an empty StateMessage, 21 with a LinkedHashSet and 23 with a
     * SelectionMessage. Every other kind gets an ArrayList that the header methods use as
     * alternating name and value entries.
     */
    constructor(t: Int) {
        kind = t
        value = when (t) {
            8 -> StateMessage(null, null, null, null, Bytes.EMPTY)
            21 -> LinkedHashSet<Any?>()
            23 -> SelectionMessage()
            else -> ArrayList<String>(20)
        }
    }

    /**
     * Leaves [value] null, so requestFocusIfNeeded returns at once for such an instance.
     */
    constructor(t: Int, s: Boolean) {
        kind = t
    }

    constructor(t: Int, o: Any?) {
        kind = t
        value = o
    }

    /**
     * Only the ImageLoaderImpl is stored; findCachedBitmap and resolveMapper read it back from
     * [value].
     */
    constructor(mapper: ImageLoaderImpl, dr: RequestService) {
        kind = 11
        value = mapper
    }

    constructor(view: View) {
        kind = 25
        // From API 30 the view goes into a ViewControllerImpl; below that, into a nested Runner of
        // kind 24.
        value = if (Build.VERSION.SDK_INT >= 30)
            ViewControllerImpl(24, view).also { it.view = view }
        else Runner(24, view)
    }

    constructor(output: ProtoOutput) {
        kind = 19
        value = output
    }

    constructor(threadFactory: ThreadFactory) {
        kind = 28
        // With no core threads and a SynchronousQueue, each task goes to an idle thread or a new
        // one, with no upper limit. Idle threads end after 60 seconds.
        value = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(), threadFactory)
    }

    fun writeRecord(record: Bytes) {
        val buffer = value as ProtoOutput
        buffer.writeBytes(record)
    }

    // Writes seven bits per byte, setting the high bit while more bytes follow.
    fun writeVarint(i: Int) {
        // Example: 300 is written as 0xAC, 0x02.
        var value = i
        val buffer = this.value as ProtoOutput
        while (true) {
            if (value and 0x7f.inv() == 0) break
            buffer.writeByte(value and 0x7f or 0x80)
            // ushr shifts in zeros, so negative values still end the loop: -1 takes five bytes.
            value = value ushr 7
        }
        buffer.writeByte(value)
    }

    /**
     * Same encoding for Long. A negative value takes ten bytes because ushr clears the sign.
     */
    fun writeVarlong(l: Long) {
        var value = l
        val buffer = this.value as ProtoOutput
        while (true) {
            if (value and 0x7fL.inv() == 0L) break
            buffer.writeByte(value.toInt() and 0x7f or 0x80)
            value = value ushr 7
        }
        // The remainder is below 0x80 here, so toInt drops nothing.
        buffer.writeByte(value.toInt())
    }

    override fun logCompressedDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Codes 6, 7 and 8 are logged as errors together with [value], which must then be a Throwable
     * or null. Other codes are logged at debug level, and an unknown code logs an empty message.
     * The code is always stored on the receiver.
     */
    override fun reportResult(code: Int, value: Any?) {
        val profileInstallResult = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            7 -> "RESULT_IO_EXCEPTION"
            2 -> "RESULT_ALREADY_INSTALLED"
            4 -> "RESULT_NOT_WRITABLE"
            8 -> "RESULT_PARSE_EXCEPTION"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code == 8
            || code == 7
            || code == 6
        ) {
            Log.e("ProfileInstaller", profileInstallResult, value as Throwable?)
        } else Log.d("ProfileInstaller", profileInstallResult)
        (this.value as ProfileInstallReceiver).resultCode = code
    }

    /**
     * Sets the image to CENTER, then calls startPostponedEnterTransition() when bindingAdapterPosition
     * is at least the position found. With no view found the position is -1, so any non-negative
     * bindingAdapterPosition triggers it.
     */
    override fun onLoadFailed() {
        val holder = value as ImageViewHolder
        (holder.itemBinding.image as ShapeableImageView).scaleType = ImageView.ScaleType.CENTER
        val f = holder.fragment
        val size = holder.bindingAdapterPosition
        val layoutManager = (f.binding!! as DetailsBinding).recyclerView.layoutManager!!
        layoutManager as LinearLayoutManager
        val lastCompletelyVisibleItemPosition =
            layoutManager.findLastVisibleItemPosition()
        if (size >= lastCompletelyVisibleItemPosition) {
            f.startPostponedEnterTransition()
        }
    }

    /**
     * Same check as onLoadFailed, with the image scale type left unchanged.
     */
    override fun onLoadSucceeded() {
        val holder = value as ImageViewHolder
        val f = holder.fragment
        val size = holder.bindingAdapterPosition
        val layoutManager = (f.binding!! as DetailsBinding).recyclerView.layoutManager!!
        layoutManager as LinearLayoutManager
        val lastVisibleItemPosition =
            layoutManager.findLastVisibleItemPosition()
        if (size >= lastVisibleItemPosition) {
            f.startPostponedEnterTransition()
        }
    }

    fun requestLayoutPass() {
        (this.value as ControllerHolder).controller.requestLayout()
    }

    /**
     * Kind 1 starts the block undispatched in a new scope, kind 7 forwards to the wrapped Flow,
     * and every other kind runs [value] as a two-argument function.
     */
    override fun runCoroutine(downstream: FlowCollector, completion: Continuation<Any?>): Any? {
        return when (kind) {
            1 -> {
                val block = CollectBlock(value as ChannelFlow<Any?>, downstream, null)
                val scope = ScopeCoroutine(completion, completion.context)
                val result = Coroutines.startUndispatched(scope, scope, block)
                if (result === COROUTINE_SUSPENDED) result else Unit
            }

            7 -> {
                val upstream = value as Flow
                val result = upstream.runCoroutine(ForwardingCollector(downstream, 1), completion)
                if (result === COROUTINE_SUSPENDED) result else Unit
            }

            else -> {
                val continuation: CollectContinuation
                // A set sign bit on label marks a resumed call of this function. It is cleared and
                // the continuation reused so its saved collector survives.
                if (completion is CollectContinuation && (completion.label and Int.MIN_VALUE) != 0) {
                    completion.label -= Int.MIN_VALUE
                    continuation = completion
                } else {
                    continuation = CollectContinuation(this, completion)
                }
                val invokeResult = continuation.result
                val collector: ContinuationBase
                // Label 1 is the only valid resume point; any other non-zero label is rejected.
                if (continuation.label != 0) {
                    if (continuation.label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    collector = continuation.collectorRef
                    try {
                        throwOnFailure(invokeResult)
                    } catch (e: Throwable) {
                        // The collector is released before a failure propagates, as on the normal
                        // path.
                        collector.releaseIntercepted()
                        throw e
                    }
                } else {
                    throwOnFailure(invokeResult)
                    // The saved context must already be set at this point.
                    val safeCollector = CheckedCollector(downstream, continuation.savedContext!!)
                    val outcome: Any?
                    try {
                        // Collector and label are stored before invoke so that a later resume
                        // finds them.
                        continuation.collectorRef = safeCollector
                        continuation.label = 1
                        val collected = (value as Function2<Any?, Any?, Any?>).invoke(safeCollector, continuation)
                        outcome = if (collected !== COROUTINE_SUSPENDED) Unit else collected
                    } catch (e: Throwable) {
                        safeCollector.releaseIntercepted()
                        throw e
                    }
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    collector = safeCollector
                }
                collector.releaseIntercepted()
                Unit
            }
        }
    }

    override fun updateData(transform: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? =
        (value as SettingsSource).updateData(TransformBlock(transform, null, 3), continuation)

    /**
     * Kind 8 returns the StateMessage and all other kinds the SelectionMessage, matching the
     * default set up by the one-argument constructor.
     */
    override fun getDefaultValue(): Any {
        return when (kind) {
            8 -> value as StateMessage
            else -> value as SelectionMessage
        }
    }

    /**
     * Serializes the argument, not [value], using the writer held by the message itself.
     */
    override fun writeTo(outputStream: OutputStream, value: Any?) {
        when (kind) {
            8 -> {
                val message = value as StateMessage
                return message.writer.writeTo(outputStream, message)
            }

            else -> {
                val message = value as SelectionMessage
                return message.writer.writeTo(outputStream, message)
            }
        }
    }

    override fun readFrom(inputStream: InputStream): Any {
        when (kind) {
            8 -> {
                return StateMessage.PARSER.parse(SourceInput(BufferedByteSource(Streams.source(inputStream))))
            }

            else -> {
                return SelectionMessage.PARSER.parse(SourceInput(BufferedByteSource(Streams.source(inputStream))))
            }
        }
    }

    /**
     * The background and icon-size lookups have no effect here. The single TypedValue is
     * overwritten by each lookup, so its resourceId is read right after the lookup it belongs to.
     */
    fun applySplashTheme() {
        val typedValue = TypedValue()
        val theme = (this.value as ExifEraserActivity).theme
        theme.resolveAttribute(R.attr.windowSplashScreenBackground, typedValue, true)
        if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, typedValue, true)) {
            ResourceLoader.loadDrawable(this.value as ExifEraserActivity, typedValue.resourceId)
        }
        theme.resolveAttribute(R.attr.splashScreenIconSize, typedValue, true)
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, typedValue, true)) {
            val postSplashScreenTheme = typedValue.resourceId
            // A resource id of 0 means no theme was set, so the current theme is kept.
            if (postSplashScreenTheme != 0) {
                (this.value as ExifEraserActivity).setTheme(postSplashScreenTheme)
            }
        }
    }

    override fun getData(): Flow {
        return (value as SettingsSource).getData()
    }

    override fun getVerticalScrollFactor(): Float {
        return -((value as NestedScrollView).verticalScrollFactorCompat)
    }

    override fun fling(velocityY: Float): Boolean {
        // A zero velocity returns false without stopping a scroll already under way.
        if (velocityY == 0f) return false
        // The running animation is aborted before fling receives the velocity, truncated to Int.
        stopScroll()
        (this.value as NestedScrollView).fling(velocityY.toInt())
        return true
    }

    override fun stopScroll() {
        (this.value as NestedScrollView).fling(0)
    }

    override fun dismissView(child: View): Boolean {
        val swipeDismissBehavior = this.value as SwipeDismissBehavior<*>

        return if (swipeDismissBehavior.canSwipeDismissView(child)) {
            // Layout direction 1 is right-to-left.
            val isRtl = child.layoutDirection == 1
            val swipeDirection = swipeDismissBehavior.swipeDirection
            // Direction 0 in RTL or 1 in LTR moves the child left by its width, and any other case
            // moves it right. Example: width 200, e = 1, LTR gives an offset of -200.
            val outOfScreen = (swipeDirection == 0 && isRtl) || (swipeDirection == 1 && !isRtl)
            val translationSign = if (outOfScreen) -1 else 1
            val offsetPx = translationSign * child.width
            child.offsetLeftAndRight(offsetPx)
            child.setAlpha(0.0f)
            swipeDismissBehavior.listener?.onDismiss(child)
            true
        } else false
    }

    fun addHeader(name: String, value: String) {
        // Names and values alternate; the value is trimmed and the name kept as given.
        val v = this.value as ArrayList<String>
        v += name
        v += value.trim()
    }

    /**
     * The name must be non-empty and contain only 0x21..0x7E, so a space fails as 0x20. The value
     * is not checked.
     */
    fun checkAndAddHeader(name: String, value: String) {
        if (name.isEmpty()) {
            Errors.illegalArgument("name is empty")
            return
        }
        for (i in name.indices) {
            val c = name[i]
            if (c !in '\u0021'..'\u007e') {
                Failures.failWith(Formatting.format("Unexpected char %#04x at %d in header name: %s", c.code, i, name))
                return
            }
        }
        addHeader(name, value)
    }

    fun removeHeader(name: String) {
        val v = this.value as ArrayList<String>
        var i = 0
        while (i < v.size) {
            // Names match without regard to case, and every matching pair is removed.
            if (name.equals(v[i], ignoreCase = true)) {
                v.removeAt(i) // name
                v.removeAt(i) // value
                // Net zero step: the pair that shifted into slot i is checked next.
                i -= 2
            }
            i += 2
        }
    }

    fun toHeaders(): HeaderList {
        // toTypedArray copies, so later changes to the list do not reach the result.
        return HeaderList((this.value as ArrayList<String>).toTypedArray())
    }

    fun requestFocusIfNeeded() {
        val v = value as View? ?: return
        val rootView = v.rootView
        // An ordinary view uses whatever already holds focus in its root. An edit-mode view or
        // text editor requests focus for itself. The content view is the fallback.
        val hasFocus = if (!v.isInEditMode && !v.onCheckIsTextEditor()) {
            rootView.findFocus()
        } else {
            v.requestFocus()
            v
        }

        val targetView = hasFocus ?: rootView.findViewById(android.R.id.content)

        if (targetView?.hasWindowFocus() == true) {
            targetView.post(PostedAction(15, targetView))
        }
    }

    fun getCachedEntry(): SnapshotHandle? {
        val value = this.value as CacheEditor
        val cache = value.cache
        // complete(true) and the lookup share the cache monitor, so other code locking on it
        // cannot run between them.
        val snapshot = synchronized(cache) {
            value.complete(true)
            cache.get(value.entry.key)
        }
        if (snapshot != null) {
            return SnapshotHandle(snapshot)
        }
        return null
    }

    fun findCachedBitmap(
        bitmapa: LoadRequest,
        key: CacheKey,
        sizeResolver: TargetSize,
        scale: ScaleMode
    ): CachedValue? {
        // With memory-cache reads disabled, null is returned without consulting either cache.
        if (bitmapa.memoryCachePolicy.readEnabled) {
            val memoryCache = (value as ImageLoaderImpl).memoryCacheLazy.value as MemoryCacheImpl?
            var cached: CachedValue? = null
            if (memoryCache != null) {
                cached = memoryCache.strongCache.get(key)
                if (cached == null) {
                    val weakCache = memoryCache.weakCache
                    synchronized(weakCache) {
                        // The first weak entry whose bitmap has not been collected is used.
                        val list = (weakCache.keyedEntries as LinkedHashMap<Any?, Any?>)[key] as ArrayList<*>?
                        if (list != null) {
                            for (i in 0 until list.size) {
                                val entry = list[i] as WeakEntry
                                val bitmap = entry.bitmapRef.get() as Bitmap?
                                cached = if (bitmap != null) CachedValue(bitmap, entry.extras) else null
                                if (cached != null) break
                            }
                            // Stale weak references are purged every few lookups.
                            if (weakCache.operationCount++ >= 10) {
                                weakCache.cleanUp()
                            }
                        }
                    }
                }
            }
            val found = cached
            if (found != null) {
                val cachedBitmap = found.bitmap
                val config = cachedBitmap.config
                val valid: Boolean
                // A bitmap with no config is judged as ARGB_8888.
                if (!RequestService.isConfigValid(bitmapa, config ?: Bitmap.Config.ARGB_8888)) {
                    valid = false
                } else {
                    val isSampled = found.extras["coil#is_sampled"] as? Boolean ?: false
                    // An ORIGINAL-size request accepts only a bitmap that was not sampled.
                    if (SizeMath.areEqual(sizeResolver, TargetSize.ORIGINAL)) {
                        valid = !isSampled
                    } else {
                        val transformationSize = key.extras["coil#transformation_size"] as String?
                        if (transformationSize != null) {
                            // A recorded transformation size must equal the requested size as a
                            // string.
                            valid = transformationSize == sizeResolver.toString()
                        } else {
                            val width = cachedBitmap.width
                            val height = cachedBitmap.height
                            val widthDimension = sizeResolver.width
                            // A dimension given in anything other than pixels counts as unbounded.
                            val targetWidth = if (widthDimension is PixelDimension) widthDimension.px else Int.MAX_VALUE
                            val heightDimension = sizeResolver.height
                            val targetHeight = if (heightDimension is PixelDimension) heightDimension.px else Int.MAX_VALUE
                            val multiplier = SizeMath.sizeMultiplier(width, height, targetWidth, targetHeight, scale)
                            val allowInexact = RequestChecks.allowInexactSize(bitmapa)
                            valid = run {
                                if (allowInexact) {
                                    // Clamping stops the check from scaling up. Example:
                                    // multiplier 0.5 with width 400 matches target width 200.
                                    val clamped = if (multiplier > 1.0) 1.0 else multiplier
                                    if (Math.abs(targetWidth - width * clamped) <= 1.0
                                        || Math.abs(targetHeight - clamped * height) <= 1.0
                                    ) {
                                        return@run true
                                    }
                                } else if ((targetWidth == Int.MIN_VALUE || targetWidth == Int.MAX_VALUE
                                            || Math.abs(targetWidth - width) <= 1)
                                    && (targetHeight == Int.MIN_VALUE || targetHeight == Int.MAX_VALUE
                                            || Math.abs(targetHeight - height) <= 1)
                                ) {
                                    return@run true
                                }
                                (multiplier == 1.0 || allowInexact) && !(multiplier > 1.0 && isSampled)
                            }
                        }
                    }
                }
                if (valid) {
                    return found
                }
            }
        }
        return null
    }

    fun resolveMapper(
        ba: LoadRequest,
        o: Any,
        dr: LoadOptions,
        listener: LoadListener
    ): CacheKey? {
        val f = ba.transformations
        val keyers = (value as ImageLoaderImpl).components.keyers
        var key: String? = null
        // The first keyer registered for a supertype of [o] that returns a non-null key wins. If
        // none does, no cache key is made.
        for (i in 0 until keyers.size) {
            val entry = keyers[i] as Pair<Any?, Any?>
            val keyer = entry.first as Keyer
            if ((entry.second as Class<*>).isAssignableFrom(o.javaClass)) {
                key = keyer.key(o, dr)
                if (key != null) break
            }
        }
        if (key == null) return null

        val extras = ba.parameters.entryMap
        val value: Map<Any?, Any?>
        if (extras.isEmpty()) {
            value = EmptyMap.INSTANCE
        } else {
            value = LinkedHashMap()
            val iterator = extras.entries.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                Failures.fail()
                return null
            }
        }
        // Without transformations or extras, every key shares the same empty map.
        if (f.isEmpty() && value.isEmpty()) {
            return CacheKey(key, EmptyMap.INSTANCE)
        }
        val newValue = LinkedHashMap(value)
        if (!f.isEmpty()) {
            if (f.size > 0) {
                Failures.fail()
                return null
            }
            newValue["coil#transformation_size"] = dr.size.toString()
        }
        return CacheKey(key, newValue)
    }

    companion object {
        /**
         * The bitmap is wrapped with the request's resources and marked as coming from the memory
         * cache. A missing disk key stays null and a missing sampled flag counts as false.
         */
        @JvmStatic
        fun toSuccessResult(
            chain: InterceptorChain?,
            request: LoadRequest,
            key: CacheKey,
            cached: CachedValue
        ): LoadSuccess {
            val drawable = BitmapDrawable(request.context.resources, cached.bitmap)
            val extras = cached.extras
            val diskCacheKey = extras["coil#disk_cache_key"] as? String
            val isSampled = extras["coil#is_sampled"] as? Boolean ?: false
            val isPlaceholderCached = chain != null && chain.isPlaceholderCached
            return LoadSuccess(drawable, request, DataOrigin.MEMORY_CACHE, key, diskCacheKey, isSampled, isPlaceholderCached)
        }
    }
}
