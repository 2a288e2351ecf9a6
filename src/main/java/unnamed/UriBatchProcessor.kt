package unnamed

import android.net.Uri
import kotlinx.coroutines.withContext

class UriBatchProcessor(
    private val entries: List<Uri>,
    private val sink: Config,
    private val sourceUri: Uri,
    private val sourceName: String,
    private val replaceExisting: Boolean,
    private val skipExisting: Boolean,
    private val verify: Boolean,
) : suspend (ProducerScope<CaptureResult>) -> Unit {
    override suspend fun invoke(coroutineScope: ProducerScope<CaptureResult>) {
        var processed = 0
        val total = entries.size
        entries.forEach { entry ->
            processed += 1
            // Integer percent after each entry, e.g. 1 of 3 gives 33, 3 of 3 gives 100; an empty
            // list never divides.
            val progress = minOf(processed * 100 / total, 100)
            // Each entry is processed on the sink's dispatcher, one at a time, in list order.
            val result = withContext(sink.dispatcher) {
                UriEntryProcessor(
                    progress = progress,
                    entry = entry,
                    sink = sink,
                    sourceUri = sourceUri,
                    sourceName = sourceName,
                    replaceExisting = replaceExisting,
                    skipExisting = skipExisting,
                    verify = verify,
                ).run()
            }
            coroutineScope.send(result)
        }
        // Sent after every per-entry result, including when the list is empty.
        coroutineScope.send(CaptureComplete)
    }
}
