/*
 * Exposes stored preferences as suspend getters and setters, and adds entry points that read,
 * clean, copy and move documents. Each reader takes the first emission of
 * dataSource.settingsFlow(), looks up one PreferenceKey and falls back to a default when the key
 * is absent or the flow ends empty. Each writer and document operation runs on the injected
 * dispatcher. It calls a block object, built with its arguments and an integer selector, as a
 * suspend lambda over the current scope and returns that block's Result.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Satisfies ErrorFactory through the overriding context property. Every withContext call in this
 * class switches to the dispatcher given here.
 */
class SaveSettings(
    override val context: Context,
    val dataSource: SettingsSource,
    val dispatcher: CoroutineDispatcher
) : ErrorFactory {

    /**
     * Initialized at its declaration rather than in init, and read only by
     * getRandomizeFileNamesFlag.
     */
    private val randomizeFileNames = PreferenceKey<Boolean>("randomize_file_names")
    val defaultPathOpen: PreferenceKey<String>
    val defaultPathSave: PreferenceKey<String>
    val autoDelete: PreferenceKey<Boolean>
    val imageOrientation: PreferenceKey<Int>
    val imageShareByDefault: PreferenceKey<Boolean>
    val defaultDisplayNameSuffix: PreferenceKey<Boolean>
    val legacyImageSelection: PreferenceKey<Boolean>
    val savePathSelectionSkip: PreferenceKey<Boolean>
    private val nightMode: PreferenceKey<Boolean>

    /**
     * Runs after randomizeFileNames is initialized, because Kotlin executes property initializers
     * and init blocks in declaration order.
     */
    init {
        defaultPathOpen = PreferenceKey("default_path_open")
        defaultPathSave = PreferenceKey("default_path_save")
        autoDelete = PreferenceKey("auto_delete")
        imageOrientation = PreferenceKey("image_orientation")
        imageShareByDefault = PreferenceKey("image_share_by_default")
        defaultDisplayNameSuffix = PreferenceKey("default_display_name_suffix")
        legacyImageSelection = PreferenceKey("legacy_image_selection")
        savePathSelectionSkip = PreferenceKey("save_path_selection_skip")
        nightMode = PreferenceKey("night_mode")
    }

    suspend fun resolvePathOpen(): Uri {
        // a failed read ends the flow without a value, so the default is used
        val result = dataSource.settingsFlow()
            .catch { }
            .map { settings -> settings[defaultPathOpen]?.let(Uri::parse) }
            .firstOrNull()
        // Uri.EMPTY covers a missing key, an empty flow and a failed read alike, so this method
        // never returns null.
        return result ?: Uri.EMPTY
    }

    suspend fun resolvePathSave(): Uri {
        // Follows the same pattern as resolvePathOpen but reads defaultPathSave, turning any
        // stored string into a Uri with Uri.parse.
        val result = dataSource.settingsFlow()
            .catch { }
            .map { settings -> settings[defaultPathSave]?.let(Uri::parse) }
            .firstOrNull()
        return result ?: Uri.EMPTY
    }

    suspend fun queryTitle(
        resolver: ContentResolver,
        uri: Uri,
        extractTitle: Boolean = true
    ) = withContext(dispatcher) {
        // The query runs on the dispatcher and its value is returned. extractTitle passes straight
        // through and defaults to true.
        QueryBlock(resolver, uri, extractTitle).value
    }

    /**
     * Always passes shouldPreserveOrientation as true and goes through queryDocumentOrLegacy, not
     * queryDocument.
     */
    suspend fun queryDocumentDefault(
        resolver: ContentResolver,
        uri: Uri,
        shouldStripMetadata: Boolean = true
    ) = queryDocumentOrLegacy(resolver, uri, true, shouldStripMetadata)

    /**
     * Differs from queryDocumentOrLegacy only in the last selector, 1 here and 0 there. Both pass
     * null as the fifth argument and cast the block to a suspend lambda returning
     * Result<CleanedImage>.
     */
    suspend fun queryDocument(
        resolver: ContentResolver,
        uri: Uri,
        shouldPreserveOrientation: Boolean,
        shouldStripMetadata: Boolean
    ) = withContext(dispatcher) {
        (ReadExifCoroutine(shouldPreserveOrientation, shouldStripMetadata, resolver, uri, null, 1) as suspend CoroutineScope.() -> Result<CleanedImage>)(this)
    }

    suspend fun getSaveDirectory(): String? {
        val result = dataSource.settingsFlow()
            .catch { }
            .map { settings -> settings[defaultPathSave] }
            .firstOrNull()
        // Returns an empty string when the key is missing or the read fails, so the nullable
        // return type never actually yields null.
        return result ?: ""
    }

    suspend fun getImageOrientation(): Int? {
        // Unlike the sibling readers this chain has no catch, so an exception from the settings
        // flow reaches the caller. A missing key yields DefaultValues.imageOrientation.
        val result = dataSource.settingsFlow()
            .map { settings -> settings[imageOrientation] }
            .firstOrNull()
        return result ?: DefaultValues.imageOrientation
    }

    suspend fun getPreferencesSnapshot() = withContext(dispatcher) {
        // SettingsBlock runs with selector 9, and its result is cast unchecked to
        // Result<PreferenceMap>.
        SettingsBlock(this@SaveSettings, 9)(this) as Result<PreferenceMap>
    }

    suspend fun getDefaultPathSaveFlag() = withContext(dispatcher) {
        // Same shape as getPreferencesSnapshot, with selector 2 and an unchecked cast to
        // Result<Uri>.
        SettingsBlock(this@SaveSettings, 2)(this) as Result<Uri>
    }

    suspend fun getAutoDeleteFlag() = withContext(dispatcher) {
        // Selector 3, with an unchecked cast to Result<Boolean>.
        SettingsBlock(this@SaveSettings, 3)(this) as Result<Boolean>
    }

    suspend fun getImageShareByDefault(): Boolean {
        val result = dataSource.settingsFlow()
            .catch { }
            .map { settings -> settings[imageShareByDefault] }
            .firstOrNull()
        // Comparing with true turns both null (from a missing key or a failed read) and false into
        // false.
        return result == true
    }

    suspend fun getDisplayNameSuffixFlag(): Boolean {
        val result = dataSource.settingsFlow()
            .catch { }
            .map { settings -> settings[defaultDisplayNameSuffix] }
            .firstOrNull()
        // Applies the same false-when-missing rule as getImageShareByDefault.
        return result == true
    }

    suspend fun getLegacySelectionFlag(): Boolean {
        val result = dataSource.settingsFlow()
            .catch { }
            .map { settings -> settings[legacyImageSelection] }
            .firstOrNull()
        return result == true
    }

    suspend fun getSavePathSelectionSkip(): Boolean {
        val result = dataSource.settingsFlow()
            .catch { }
            .map { settings -> settings[savePathSelectionSkip] }
            .firstOrNull()
        return result == true
    }

    suspend fun getNightModeFlag(): Boolean {
        val result = dataSource.settingsFlow()
            .catch { }
            .map { settings -> settings[nightMode] }
            .firstOrNull()
        return result == true
    }

    suspend fun getRandomizeFileNamesFlag(): Boolean {
        val result = dataSource.settingsFlow()
            .catch { }
            .map { settings -> settings[randomizeFileNames] }
            .firstOrNull()
        return result == true
    }

    /**
     * The Boolean setters each build a BooleanBlock from this instance, the new value and their
     * own selector, using 0 through 5 in order down the file.
     */
    suspend fun setAutoDeleteFlag(value: Boolean) =
        withContext(dispatcher) { BooleanBlock(this@SaveSettings, value, 0)(this) }

    /**
     * key is handed to StringBlock as its value, with selector 10. The block is cast to a suspend
     * lambda yielding Result<Unit>.
     */
    suspend fun writeSetting(key: String) =
        withContext(dispatcher) { (StringBlock(this@SaveSettings, key, 10) as suspend CoroutineScope.() -> Result<Unit>)(this) }

    /**
     * IntBlock takes selector 2 here, which is a separate block type from the BooleanBlock setter
     * that also uses 2.
     */
    suspend fun writeIntSetting(value: Int) =
        withContext(dispatcher) { IntBlock(this@SaveSettings, value, 2)(this) }

    /**
     * moveDocument and copyDocument share UriCleanupWorker and differ only in the last argument, 0
     * for move and 1 for copy. Both yield Result<Uri>.
     */
    suspend fun moveDocument(sourceUri: Uri, destinationUri: Uri) =
        withContext(dispatcher) { (UriCleanupWorker(sourceUri, this@SaveSettings, destinationUri, null, 0) as suspend CoroutineScope.() -> Result<Uri>)(this) }

    suspend fun copyDocument(sourceUri: Uri, destinationUri: Uri) =
        withContext(dispatcher) { (UriCleanupWorker(sourceUri, this@SaveSettings, destinationUri, null, 1) as suspend CoroutineScope.() -> Result<Uri>)(this) }

    suspend fun setImageOrientationFlag(value: Boolean) =
        withContext(dispatcher) { BooleanBlock(this@SaveSettings, value, 1)(this) }

    suspend fun setImageShareFlag(value: Boolean) =
        withContext(dispatcher) { BooleanBlock(this@SaveSettings, value, 2)(this) }

    suspend fun setDisplayNameSuffixFlag(value: Boolean) =
        withContext(dispatcher) { BooleanBlock(this@SaveSettings, value, 3)(this) }

    suspend fun setLegacySelectionFlag(value: Boolean) =
        withContext(dispatcher) { BooleanBlock(this@SaveSettings, value, 4)(this) }

    suspend fun setSavePathSelectionSkipFlag(value: Boolean) =
        withContext(dispatcher) { BooleanBlock(this@SaveSettings, value, 5)(this) }

    /**
     * This is the selector 0 variant that queryDocumentDefault calls. Like queryDocument, it runs
     * on the dispatcher.
     */
    suspend fun queryDocumentOrLegacy(
        resolver: ContentResolver,
        uri: Uri,
        shouldPreserveOrientation: Boolean,
        shouldStripMetadata: Boolean
    ) = withContext(dispatcher) {
        (ReadExifCoroutine(shouldPreserveOrientation, shouldStripMetadata, resolver, uri, null, 0) as suspend CoroutineScope.() -> Result<CleanedImage>)(this)
    }

}
