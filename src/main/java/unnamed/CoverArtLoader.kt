/*
 * Runs a batch over the given items and reports the results to the scope. It reads four save
 * settings from the owner and builds a UriBatchProcessor from them. The processor is wrapped in a
 * buffered Runner on the config dispatcher, and the output is collected by a ResolverCallback
 * bound to the scope and owner.
 */
package unnamed

import android.net.Uri

class CoverArtLoader(
    val owner: SaveSettingsOwner,
    val items: List<@JvmSuppressWildcards Any?>,
    val savePath: Uri,
 ) : suspend (ChannelScope) -> Unit {

    override suspend fun invoke(scope: ChannelScope) {
        // Read the stored options, then run the batch on the configured dispatcher
        val settings = owner.settings
        val config = owner.config

        val saveDir = settings.getSaveDirectory()
        val shareOption = settings.getImageShareByDefault()
        val legacyFlag = settings.getLegacySelectionFlag()
        val skipFlag = settings.getSavePathSelectionSkip()

        // A missing save directory throws here, before any flow is built.
        val batch = UriBatchProcessor(items as List<Uri>, config, savePath, saveDir!!, shareOption, legacyFlag, skipFlag)
        val flow = Coroutines.onContext(Coroutines.withBuffer(Runner(22, batch), 0, 3), config.dispatcher)

        flow.collect(ResolverCallback(2, scope, owner))
    }
}
