/*
 * Sends one CaptureResult per URI to the producer scope, then CaptureComplete. Entries run
 * strictly in list order: each goes through UriEntryProcessor with its progress percentage, and
 * its result is sent before the next entry starts.
 */
package unnamed

import android.net.Uri
import kotlinx.coroutines.withContext

class UriBatchProcessor(
    private val entries: List<Uri>,
    private val config: Config,
    private val savePath: Uri,
    private val defaultSavePath: String,
    private val shareByDefault: Boolean,
    private val legacySelection: Boolean,
    private val skipPathSelection: Boolean,
) : suspend (ProducerScope<CaptureResult>) -> Unit {
    override suspend fun invoke(coroutineScope: ProducerScope<CaptureResult>) {
        var processed = 0
        val total = entries.size
        entries.forEach { entry ->
            processed += 1
            // Integer percentage of entries handled so far; with 3 entries it is 33, 66, then 100.
            // An empty list never enters the loop, so total is never zero here.
            val progress = minOf(processed * 100 / total, 100)
            // Each entry is processed on the config's dispatcher, one at a time, in list order.
            val result = withContext(config.dispatcher) {
                UriEntryProcessor(
                    progress = progress,
                    entry = entry,
                    config = config,
                    savePath = savePath,
                    defaultSavePath = defaultSavePath,
                    shareByDefault = shareByDefault,
                    legacySelection = legacySelection,
                    skipPathSelection = skipPathSelection,
                ).run()
            }
            coroutineScope.send(result)
        }
        // Sent once after the loop, including when entries is empty.
        coroutineScope.send(CaptureComplete)
    }
}
