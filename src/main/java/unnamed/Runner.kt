/*
 * Bundles many unrelated adapters in one class: each constructor sets kind and stores a delegate
 * or some state in value. Most methods cast value to the type they expect, so calling a method
 * meant for another role fails with a ClassCastException. The roles include a base-128 varint
 * writer over ProtoOutput and profile-install result logging. Others are image-list transition
 * callbacks, flow collection, serializer defaults for two message types, a nested-scroll fling
 * target, swipe dismissal, a name/value header list, focus handling, and memory-cache lookup and
 * key building for an image loader. No state is shared between roles except value itself.
 */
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
import androidx.profileinstaller.ProfileInstaller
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
     * Selects the branch in the kind-switching methods: in runCoroutine 1 and 7 choose two
     * collection routes, in the serializer methods 8 chooses StateMessage, and other values fall
     * to the default branches.
     */
    @JvmField
    val kind: Int

    /**
     * Delegate or state for the current role; its runtime type must match the type the called
     * method casts it to.
     */
    @JvmField
    var value: Any? = null

    /**
     * Kinds 8 and 23 get a default message instance and 21 gets an empty LinkedHashSet. Any other
     * kind gets a header list with capacity 20, which the header methods expect.
     */
    constructor(kind: Int) {
        this.kind = kind
        value = when (kind) {
            8 -> StateMessage(null, null, null, null, Bytes.EMPTY)
            21 -> LinkedHashSet<Any?>()
            23 -> SelectionMessage()
            else -> ArrayList<String>(20)
        }
    }

    /**
     * Leaves value null; the Boolean argument is ignored and only selects this overload.
     */
    constructor(kind: Int, s: Boolean) {
        this.kind = kind
    }

    constructor(kind: Int, value: Any?) {
        this.kind = kind
        this.value = value
    }

    /**
     * Only the ImageLoaderImpl is stored; findCachedBitmap and newCacheKey read it back from
     * [value].
     */
    constructor(mapper: ImageLoaderImpl, requestService: RequestService) {
        // Kind 11 marks the image-loader role; requestService is not kept.
        kind = 11
        value = mapper
    }

    constructor(view: View) {
        kind = 25
        // From API 30 the delegate is a ViewControllerImpl with its view set; older versions get a
        // nested Runner of kind 24 that holds the view directly.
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
        // With zero core threads, no upper bound and a SynchronousQueue, each task goes straight
        // to an idle thread or a new one, and idle threads end after 60 seconds.
        value = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(), threadFactory)
    }

    fun writeRecord(record: Bytes) {
        val buffer = value as ProtoOutput
        buffer.writeBytes(record)
    }

    // Writes seven bits per byte, setting the high bit while more bytes follow.
    fun writeVarint(i: Int) {
        // Example: 300 writes 0xAC (the low seven bits 0x2C plus the continuation bit) and then
        // 0x02. ushr shifts in zeros, so a negative int ends after five bytes instead of looping.
        var value = i
        val buffer = this.value as ProtoOutput
        while (true) {
            if (value and 0x7f.inv() == 0) break
            buffer.writeByte(value and 0x7f or 0x80)
            value = value ushr 7
        }
        buffer.writeByte(value)
    }

    /**
     * Same scheme as writeVarint for 64 bits; a negative long takes ten bytes.
     */
    fun writeVarlong(l: Long) {
        var value = l
        val buffer = this.value as ProtoOutput
        while (true) {
            if (value and 0x7fL.inv() == 0L) break
            buffer.writeByte(value.toInt() and 0x7f or 0x80)
            value = value ushr 7
        }
        buffer.writeByte(value.toInt())
    }

    override fun logCompressedDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * The parameter value carries the Throwable for error codes and shadows the field, so the
     * receiver is read through this.value.
     */
    override fun reportResult(code: Int, value: Any?) {
        val profileInstallResult = when (code) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only parse, IO and baseline-not-found results are logged as errors with the throwable
        // attached. All other codes go to debug, and an unknown code is logged with an empty
        // message.
        if (code == ProfileInstaller.RESULT_PARSE_EXCEPTION
            || code == ProfileInstaller.RESULT_IO_EXCEPTION
            || code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND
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
        val fragment = holder.fragment
        val position = holder.bindingAdapterPosition
        // The fragment's binding must be non-null and its RecyclerView must use a
        // LinearLayoutManager; otherwise this line throws.
        val layoutManager = (fragment.binding!! as DetailsBinding).recyclerView.layoutManager!!
        layoutManager as LinearLayoutManager
        val lastVisibleItemPosition =
            layoutManager.findLastVisibleItemPosition()
        // Example: a holder at position 5 with last visible position 5 starts the transition,
        // while position 3 does not.
        if (position >= lastVisibleItemPosition) {
            fragment.startPostponedEnterTransition()
        }
    }

    /**
     * Same check as onLoadFailed, with the image scale type left unchanged.
     */
    override fun onLoadSucceeded() {
        val holder = value as ImageViewHolder
        val fragment = holder.fragment
        val position = holder.bindingAdapterPosition
        val layoutManager = (fragment.binding!! as DetailsBinding).recyclerView.layoutManager!!
        layoutManager as LinearLayoutManager
        val lastVisibleItemPosition =
            layoutManager.findLastVisibleItemPosition()
        if (position >= lastVisibleItemPosition) {
            fragment.startPostponedEnterTransition()
        }
    }

    fun requestLayoutPass() {
        (this.value as ControllerHolder).controller.requestLayout()
    }

    /**
     * Collects this flow into downstream along a route chosen by kind, and returns
     * COROUTINE_SUSPENDED or Unit.
     */
    override fun runCoroutine(downstream: FlowCollector, completion: Continuation<Any?>): Any? {
        return when (kind) {
            1 -> {
                // Kind 1 runs a CollectBlock over the ChannelFlow in value, undispatched, inside a
                // ScopeCoroutine built on the caller's continuation and context.
                val block = CollectBlock(value as ChannelFlow<Any?>, downstream, null)
                val scope = ScopeCoroutine(completion, completion.context)
                val result = Coroutines.startUndispatched(scope, scope, block)
                if (result === COROUTINE_SUSPENDED) result else Unit
            }

            7 -> {
                val upstream = value as Flow
                // Kind 7 treats value as an upstream Flow and collects it with downstream wrapped
                // in ForwardingCollector(downstream, 1).
                val result = upstream.runCoroutine(ForwardingCollector(downstream, 1), completion)
                if (result === COROUTINE_SUSPENDED) result else Unit
            }

            else -> {
                val continuation: CollectContinuation
                // Other kinds treat value as a suspending block that takes a collector. A
                // CollectContinuation with the sign bit set in label is being resumed, so the bit
                // is cleared and the continuation reused.
                if (completion is CollectContinuation && (completion.label and Int.MIN_VALUE) != 0) {
                    completion.label -= Int.MIN_VALUE
                    continuation = completion
                } else {
                    continuation = CollectContinuation(this, completion)
                }
                val invokeResult = continuation.result
                val collector: ContinuationBase
                if (continuation.label != 0) {
                    if (continuation.label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resume the collector stored before suspension is released even when the
                    // result is a failure, and then the failure is rethrown.
                    collector = continuation.collectorRef
                    try {
                        throwOnFailure(invokeResult)
                    } catch (e: Throwable) {
                        collector.releaseIntercepted()
                        throw e
                    }
                } else {
                    throwOnFailure(invokeResult)
                    // savedContext must be set on the continuation; downstream is wrapped in a
                    // CheckedCollector bound to it.
                    val safeCollector = CheckedCollector(downstream, continuation.savedContext!!)
                    val outcome: Any?
                    try {
                        // The collector and label are stored before the block runs, so a later
                        // resume can find and release the same collector.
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
                // Reached after the block finishes without suspending or after a successful
                // resume; on each path the collector is released once.
                collector.releaseIntercepted()
                Unit
            }
        }
    }

    /**
     * The transform is wrapped in TransformBlock(transform, null, 3) before being passed to the
     * SettingsSource held in value.
     */
    override fun updateData(transform: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? =
        (value as SettingsSource).updateData(TransformBlock(transform, null, 3), continuation)

    /**
     * Returns the message stored by the kind constructor: the StateMessage for kind 8, otherwise
     * the SelectionMessage from kind 23. For any other stored type the cast fails.
     */
    override fun getDefaultValue(): Any {
        return when (kind) {
            8 -> value as StateMessage
            else -> value as SelectionMessage
        }
    }

    /**
     * Kind 8 writes a StateMessage and other kinds a SelectionMessage, each through the message's
     * own writer; the value parameter is written, not the field.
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
                // The stream is adapted into a buffered byte source and read by the message type's
                // PARSER.
                return StateMessage.PARSER.parse(SourceInput(BufferedByteSource(Streams.source(inputStream))))
            }

            else -> {
                return SelectionMessage.PARSER.parse(SourceInput(BufferedByteSource(Streams.source(inputStream))))
            }
        }
    }

    /**
     * Reads splash attributes from the activity's theme. The animated icon drawable is loaded only
     * if its attribute resolves, and the post-splash theme is applied only if it resolves to a
     * non-zero resource id.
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
            if (postSplashScreenTheme != 0) {
                (this.value as ExifEraserActivity).setTheme(postSplashScreenTheme)
            }
        }
    }

    override fun getData(): Flow {
        return (value as SettingsSource).getData()
    }

    override fun getVerticalScrollFactor(): Float {
        // The sign is inverted relative to the NestedScrollView's vertical scroll factor.
        return -((value as NestedScrollView).verticalScrollFactorCompat)
    }

    override fun fling(velocityY: Float): Boolean {
        // A zero velocity returns false and leaves any running scroll untouched.
        if (velocityY == 0f) return false
        // The running animation is aborted before fling receives the velocity, truncated to Int.
        stopScroll()
        (this.value as NestedScrollView).fling(velocityY.toInt())
        return true
    }

    /**
     * Stopping is done as a zero-velocity fling on the scroll view.
     */
    override fun stopScroll() {
        (this.value as NestedScrollView).fling(0)
    }

    override fun dismissView(child: View): Boolean {
        val swipeDismissBehavior = this.value as SwipeDismissBehavior<*>

        // When the behavior refuses the child, the child is left unmoved and false is returned.
        return if (swipeDismissBehavior.canSwipeDismissView(child)) {
            val isRtl = child.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val swipeDirection = swipeDismissBehavior.swipeDirection
            // Direction 0 in RTL or 1 in LTR moves the child left by its width, and any other case
            // moves it right. Example: width 200, swipeDirection = 1, LTR gives an offset of -200.
            val outOfScreen = (swipeDirection == 0 && isRtl) || (swipeDirection == 1 && !isRtl)
            val translationSign = if (outOfScreen) -1 else 1
            val offsetPx = translationSign * child.width
            child.offsetLeftAndRight(offsetPx)
            // After the offset the child is made invisible through alpha, and then the listener,
            // if one is set, is told of the dismissal.
            child.setAlpha(0.0f)
            swipeDismissBehavior.listener?.onDismiss(child)
            true
        } else false
    }

    /**
     * Stores the name and the trimmed value as two adjacent entries, so names sit at even indices
     * and values at odd ones; the name is stored as given.
     */
    fun addHeader(name: String, value: String) {
        val headers = this.value as ArrayList<String>
        headers += name
        headers += value.trim()
    }

    fun checkAndAddHeader(name: String, value: String) {
        // An empty name is reported through Errors.illegalArgument and nothing is added.
        if (name.isEmpty()) {
            Errors.illegalArgument("name is empty")
            return
        }
        for (i in name.indices) {
            val c = name[i]
            // Only visible ASCII 0x21 through 0x7E is allowed, so space, tab, control and
            // non-ASCII characters stop the add. Example: "X Y" fails at index 1.
            if (c !in '\u0021'..'\u007e') {
                Failures.failWith(Formatting.format("Unexpected char %#04x at %d in header name: %s", c.code, i, name))
                return
            }
        }
        addHeader(name, value)
    }

    fun removeHeader(name: String) {
        val headers = this.value as ArrayList<String>
        var i = 0
        // Compares names case-insensitively at even indices and removes every matching pair. After
        // a removal i steps back, so the pair that moved into slot i is checked too. Example:
        // ["A","1","a","2"] with name "a" empties the list.
        while (i < headers.size) {
            if (name.equals(headers[i], ignoreCase = true)) {
                headers.removeAt(i) // name
                headers.removeAt(i) // value
                i -= 2
            }
            i += 2
        }
    }

    /**
     * The flat name/value list is copied into an array for HeaderList.
     */
    fun toHeaders(): HeaderList {
        return HeaderList((this.value as ArrayList<String>).toTypedArray())
    }

    fun requestFocusIfNeeded() {
        // A null value makes this a no-op.
        val view = value as View? ?: return
        val rootView = view.rootView
        // In edit mode, or when the view is a text editor, the view requests focus and becomes the
        // target. Otherwise the currently focused view under the root is used.
        val focused = if (!view.isInEditMode && !view.onCheckIsTextEditor()) {
            rootView.findFocus()
        } else {
            view.requestFocus()
            view
        }

        // With nothing focused, the root's android.R.id.content view is the fallback.
        val targetView = focused ?: rootView.findViewById(android.R.id.content)

        // PostedAction(15, targetView) is posted only when the target's window has focus; a null
        // target does nothing.
        if (targetView?.hasWindowFocus() == true) {
            targetView.post(PostedAction(15, targetView))
        }
    }

    fun getCachedEntry(): SnapshotHandle? {
        val editor = this.value as CacheEditor
        val cache = editor.cache
        // Completing the editor and reading the entry happen under one lock on the cache, so no
        // other holder of that lock runs between them. The method returns null when the cache has
        // no snapshot for the key.
        val snapshot = synchronized(cache) {
            editor.complete(true)
            cache.get(editor.entry.key)
        }
        if (snapshot != null) {
            return SnapshotHandle(snapshot)
        }
        return null
    }

    fun findCachedBitmap(
        request: LoadRequest,
        key: CacheKey,
        size: TargetSize,
        scale: ScaleMode
    ): CachedValue? {
        // Returns null when memory-cache reads are disabled, when nothing is cached for the key,
        // or when the cached bitmap does not fit the request.
        if (request.memoryCachePolicy.readEnabled) {
            val memoryCache = (value as ImageLoaderImpl).memoryCacheLazy.value
            var cached: CachedValue? = null
            if (memoryCache != null) {
                // The strong cache is checked first; the weak cache is searched only on a miss.
                cached = memoryCache.strongCache.get(key)
                if (cached == null) {
                    val weakCache = memoryCache.weakCache
                    synchronized(weakCache) {
                        val list = weakCache.keyedEntries[key]
                        if (list != null) {
                            for (i in 0 until list.size) {
                                val entry = list[i]
                                // The first entry whose bitmap is still reachable wins; cleared
                                // references are skipped.
                                val bitmap = entry.bitmapRef.get()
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
                // A null bitmap config is checked as ARGB_8888.
                if (!RequestService.isConfigValid(request, config ?: Bitmap.Config.ARGB_8888)) {
                    valid = false
                } else {
                    val isSampled = found.extras["coil#is_sampled"] as? Boolean ?: false
                    // For the original size only an unsampled bitmap is accepted.
                    if (SizeMath.areEqual(size, TargetSize.ORIGINAL)) {
                        valid = !isSampled
                    } else {
                        val transformationSize = key.extras["coil#transformation_size"] as String?
                        if (transformationSize != null) {
                            // When the key records a transformation size, the bitmap is valid only
                            // if it was made for this exact size string.
                            valid = transformationSize == size.toString()
                        } else {
                            val width = cachedBitmap.width
                            val height = cachedBitmap.height
                            val widthDimension = size.width
                            // A non-pixel dimension becomes Int.MAX_VALUE, which the exact check
                            // treats as matching any size.
                            val targetWidth = if (widthDimension is PixelDimension) widthDimension.px else Int.MAX_VALUE
                            val heightDimension = size.height
                            val targetHeight = if (heightDimension is PixelDimension) heightDimension.px else Int.MAX_VALUE
                            val multiplier = SizeMath.sizeMultiplier(width, height, targetWidth, targetHeight, scale)
                            val allowInexact = RequestChecks.allowInexactSize(request)
                            // If neither tolerance check passes, the fallback accepts a multiplier
                            // of exactly 1.0, or any multiplier under inexact sizing. It still
                            // refuses a sampled bitmap that would need enlarging, meaning a
                            // multiplier above 1.0.
                            valid = run {
                                if (allowInexact) {
                                    // Under inexact sizing the multiplier is capped at 1.0 and a
                                    // one-pixel tolerance applies to either side. Example: a
                                    // 400-wide bitmap with multiplier 0.5 and target width 200
                                    // gives |200 - 200| = 0, so it is valid.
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
                                    // Exact sizing passes when both sides are within one pixel;
                                    // for example, a target of 101x99 matches a 100x100 bitmap.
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

    fun newCacheKey(
        request: LoadRequest,
        data: Any,
        options: LoadOptions,
        listener: LoadListener
    ): CacheKey? {
        val transformations = request.transformations
        // Each keyer entry pairs a Keyer with the class it handles.
        val keyers = (value as ImageLoaderImpl).components.keyers
        var key: String? = null
        // The first keyer registered for a supertype of [data] that returns a non-null key wins. If
        // none does, no cache key is made.
        for (i in 0 until keyers.size) {
            val entry = keyers[i]
            val keyer = entry.first as Keyer
            if ((entry.second as Class<*>).isAssignableFrom(data.javaClass)) {
                key = keyer.key(data, options)
                if (key != null) break
            }
        }
        // Without a key nothing can be cached for data, so null is returned.
        if (key == null) return null

        val extras = request.parameters.entryMap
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
        // With no transformations and empty parameters, the key carries the shared empty map as
        // extras.
        if (transformations.isEmpty() && value.isEmpty()) {
            return CacheKey(key, EmptyMap.INSTANCE)
        }
        val newValue = LinkedHashMap(value)
        if (!transformations.isEmpty()) {
            if (transformations.size > 0) {
                Failures.fail()
                return null
            }
            // The size string stored here is what findCachedBitmap later compares against the
            // requested size.
            newValue["coil#transformation_size"] = options.size.toString()
        }
        return CacheKey(key, newValue)
    }

    companion object {
        @JvmStatic
        fun toSuccessResult(
            chain: InterceptorChain?,
            request: LoadRequest,
            key: CacheKey,
            cached: CachedValue
        ): LoadSuccess {
            // Wraps the cached bitmap in a BitmapDrawable that uses the request context's
            // resources, and reports it as coming from the memory cache.
            val drawable = BitmapDrawable(request.context.resources, cached.bitmap)
            val extras = cached.extras
            val diskCacheKey = extras["coil#disk_cache_key"] as? String
            // A missing or non-Boolean is_sampled extra counts as false, and the disk cache key is
            // null unless it is stored as a String.
            val isSampled = extras["coil#is_sampled"] as? Boolean ?: false
            // Without a chain the placeholder flag is false.
            val isPlaceholderCached = chain != null && chain.isPlaceholderCached
            return LoadSuccess(drawable, request, DataOrigin.MEMORY_CACHE, key, diskCacheKey, isSampled, isPlaceholderCached)
        }
    }
}
