// Stand-in, not the real thing: Robolectric has no PDF engine, so this shadow of
// android.graphics.pdf.PdfRenderer takes the page count (its page objects) and the page size (its
// MediaBox, or US Letter) from the file's bytes, and renders nothing. Test scope only.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    lateinit var realRenderer: PdfRenderer
    private var pageCount = 0
    var width = 612
    var height = 792

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        pageCount = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
        Regex("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").find(text)?.let { box ->
            val (x1, y1, x2, y2) = box.destructured.toList().map { it.toDouble() }
            width = (x2 - x1).toInt()
            height = (y2 - y1).toInt()
        }
    }

    @Implementation
    fun getPageCount() = pageCount

    /**
     * openPage here never checks whether a page is already open, while the real PdfRenderer throws
     * IllegalStateException in that case.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        from(PdfRenderer::class.java, realRenderer),
        from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: ShadowPdfRenderer

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract(renderer)
    }

    @Implementation
    fun getWidth() = document.width

    @Implementation
    fun getHeight() = document.height

    /**
     * render leaves the bitmap untouched, whereas the real page draws its content into it.
     */
    @Implementation
    fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) {}

    @Implementation
    fun close() {}
}
