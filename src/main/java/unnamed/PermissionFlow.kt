/*
 * Performs one of four actions, chosen by kind. Kinds 0 and 1 post two state updates around
 * reading the legacy selection flag. They then send every table name, paired with that flag, as an
 * effect or as a request. Kind 2 reports a URI, and any other kind runs the target as a scoped
 * block.
 */
package unnamed

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// Kinds 0 to 2 run on a ChannelScope and use a SaveSettingsHost target; kind 3 runs on a CoroutineScope.
class PermissionFlow(
    val kind: Int,
    val target: Any,
    val forceRefresh: Boolean,
 ) : suspend (Any?) -> Unit {

    /**
     * This constructor leaves forceRefresh false, so kind 2 built this way always checks the saved
     * URI.
     */
    constructor(host: SaveSettingsHost, kind: Int) : this(kind, host, false)

    override suspend fun invoke(scope: Any?) {
        when (kind) {
            0 -> {
                val channel = scope as ChannelScope
                channel.update(StateReducer(8))
                val enabled = (target as SaveSettingsHost).settings.getLegacySelectionFlag()
                channel.update(StateReducer(9))
                // The names keep the order in which Base64Tables.all lists the tables.
                val array = Base64Tables.all.map { it.name() }.toTypedArray()
                channel.send(TableNamesEffect(array, enabled))
            }
            1 -> {
                val channel = scope as ChannelScope
                channel.update(StateReducer(12))
                val enabled = (target as SaveSettingsHost).settings.getLegacySelectionFlag()
                channel.update(StateReducer(13))
                val array = Base64Tables.all.map { it.name() }.toTypedArray()
                channel.send(TableNamesRequest(array, enabled))
            }
            2 -> {
                val settings = (target as SaveSettingsHost).settings
                val channel = scope as ChannelScope
                // With forceRefresh set, Uri.EMPTY is sent without reading settings at all.
                if (forceRefresh) {
                    channel.send(UriEffect(Uri.EMPTY))
                    return
                }
                if (settings.hasSavedUri()) {
                    val result = settings.getSavedUri()
                    // A saved URI that fails to load falls through to NoUriEffect, the same as
                    // when none is saved, so the failure is not sent on.
                    if (result.isSuccess) {
                        channel.send(UriEffect(result.getOrThrow()))
                        return
                    }
                }
                channel.send(NoUriEffect)
            }
            else -> {
                // Any kind other than 0 to 2 lands here, and scope must then be a CoroutineScope or the
                // cast throws.
                Coroutines.runScoped(scope as CoroutineScope, forceRefresh, ScopedBlock(target, null, 0))
            }
        }
    }
}
