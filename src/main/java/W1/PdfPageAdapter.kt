/*
 * Lists a PDF in a RecyclerView with one full-width ImageView per page: the item count comes from
 * the renderer, and each bind opens its page, draws it into a new white bitmap pageWidth pixels
 * wide and closes the page again.
 */
package W1

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * One item per PDF page, rendered pageWidth wide at the page's aspect ratio.
 */
class PdfPageAdapter(
    private val renderer: PdfRenderer,
    private val pageWidth: Int,
) : RecyclerView.Adapter<PdfPageAdapter.PageHolder>() {

    class PageHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun getItemCount() = renderer.pageCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val imageView = ImageView(parent.context)
        imageView.adjustViewBounds = true
        imageView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        return PageHolder(imageView)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        // use closes the page before any other is opened, as a PdfRenderer allows one open page at
        // a time; the height keeps the aspect ratio in Long arithmetic, so a 200 by 100 page at
        // pageWidth 800 gives 400, and never less than 1.
        renderer.openPage(position).use { page ->
            val height = (pageWidth.toLong() * page.height / page.width).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(pageWidth, height, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            holder.imageView.setImageBitmap(bitmap)
        }
    }
}
