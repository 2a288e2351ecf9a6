/*
 * Runs one image-processing operation through executeAndPersistMediaOperation and turns the option
 * holders into a FinishedSingleState for the caller. All OptionValue holders go into an
 * ImageProcessingBlock, and their current values are read only after the operation returns.
 * options.usePrimary picks whether the before or after filename and uri are reported, and
 * requestId passes through unchanged so the result can be matched to its request.
 */
package unnamed

import android.graphics.ColorSpace
import android.net.Uri

import com.calmezo.tom.exiferaser.core.image.ImageProcessingSummary
import kotlinx.coroutines.CoroutineScope

class ImageSummaryTask(
    private val options: ProcessingOptions,
    private val filenameBefore: OptionValue<String?>,
    private val filenameAfter: OptionValue<String?>,
    private val mimeType: OptionValue<String?>,
    private val author: OptionValue<String?>,
    private val uriBefore: OptionValue<Uri?>,
    private val uriAfter: OptionValue<Uri?>,
    private val colorSpaceProfile: OptionValue<ColorSpace.Named?>,
    private val requestId: Int,
    private val exifReader: ExifReader,
    private val processor: ImageProcessor,
    private val isImageSelectionMode: Boolean,
    private val originalFilename: String,
    private val originalUri: Uri,
    private val isSuffixEnabled: Boolean,
    private val preserveOriginal: Boolean,
) {
    suspend fun CoroutineScope.summarize(): FinishedSingleState {
        // The call suspends until the operation finishes and receives the caller's
        // coroutineContext along with the block.
        val result = executeAndPersistMediaOperation(
            coroutineContext,
            ImageProcessingBlock(
                uriAfter,
                exifReader,
                filenameAfter,
                processor,
                author,
                mimeType,
                colorSpaceProfile,
                isImageSelectionMode,
                filenameBefore,
                originalFilename,
                uriBefore,
                originalUri,
                isSuffixEnabled,
                preserveOriginal,
                options
            )
        )
        // A failure is only logged; the summary is still built from whatever the block stored.
        result.onFailure {
            ErrorLogger.logError()
        }
        val name: String?
        val uri: Uri
        // When usePrimary is true, the before pair is reported, otherwise the after pair; the
        // chosen uri must be non-null or the !! throws NullPointerException, while the name may
        // stay null.
        if (options.usePrimary) {
            name = filenameBefore.value
            uri = uriBefore.value!!
        } else {
            name = filenameAfter.value
            uri = uriAfter.value!!
        }
        val summary = ImageProcessingSummary(
            name,
            mimeType.value,
            author.value,
            uri,
            options.usePrimary,
            colorSpaceProfile.value
        )
        return FinishedSingleState(summary, requestId)
    }
}
