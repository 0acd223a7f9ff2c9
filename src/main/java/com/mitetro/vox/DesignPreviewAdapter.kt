package com.mitetro.vox

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.mitetro.vox.network.VoxApiService
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DesignPreviewAdapter(
    private var designs: List<Int>,
    private var selectedLayout: Int,
    private val onDesignClick: (Int) -> Unit
) : RecyclerView.Adapter<DesignPreviewAdapter.DesignViewHolder>() {

    companion object {
        private val DESIGN_PREVIEW_URL: String
            get() = System.getProperty("vox.server")?.let { "$it/img/design/design_%d.png" } ?: "https://previews.example/img/design/design_%d.png"
        /**
         * Shared by all adapter instances and written from IO coroutines, hence the concurrent
         * map.
         */
        private val bitmapCache = ConcurrentHashMap<String, Bitmap>()

        // Antigüedad máxima (ms) de un archivo del cache de disco para reutilizarlo
        private const val DISK_CACHE_TTL_MS = 24 * 60 * 60 * 1000L
    }

    // Directorio de cache de disco (cacheDir/design_previews)
    private lateinit var diskCacheDir: File
    // The scope of the screen showing the list, so loads still running are cancelled with it
    private var loadScope = CoroutineScope(Dispatchers.IO)

    fun replaceDesigns(newDesigns: List<Int>, selected: Int) {
        designs = newDesigns
        selectedLayout = selected

        notifyDataSetChanged()
    }

    class DesignViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val previewImage: ImageView = view.findViewById(R.id.designPreviewImage)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DesignViewHolder {

        // Inicializar directorio de cache de disco
        if (!::diskCacheDir.isInitialized) {
            // loadBitmap relies on this being set; binding always follows holder creation.
            diskCacheDir = File(parent.context.cacheDir, "design_previews")
            diskCacheDir.mkdirs()
            parent.findViewTreeLifecycleOwner()?.let { loadScope = it.lifecycleScope }
        }

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_design_preview, parent, false)

        return DesignViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: DesignViewHolder,
        position: Int
    ) {

        val layout = designs[position]
        val isSelected = layout == selectedLayout

        holder.itemView.isSelected = isSelected

        val url = DESIGN_PREVIEW_URL.format(layout)

        // Cache de memoria: respuesta instantanea
        val cached = bitmapCache[url]
        if (cached != null) {
            holder.previewImage.setImageBitmap(cached)
        } else {
            // Clears the preview a recycled holder still shows from its previous item.
            holder.previewImage.setImageDrawable(null)

            // Cargar en background: disco primero, luego red
            loadScope.launch(Dispatchers.IO) {
                val bitmap = loadBitmap(url, layout)

                withContext(Dispatchers.Main) {
                    // The holder may have been rebound to another item while loading, so the
                    // bitmap is applied only if it still sits at the same position; either way it
                    // stays cached for later binds.
                    if (holder.bindingAdapterPosition == position && bitmap != null) {
                        holder.previewImage.setImageBitmap(bitmap)
                    }
                }
            }
        }

        holder.itemView.setOnClickListener {
            selectedLayout = layout

            // Rebinds every item so the previously selected one loses its selected state.
            notifyDataSetChanged()

            onDesignClick(layout)
        }
    }

    private fun loadBitmap(url: String, layoutIndex: Int): Bitmap? {
        // 1. Verificar cache de memoria
        bitmapCache[url]?.let { return it }

        // 2. Verificar cache de disco (ignorar si tiene mas de un dia)
        val diskFile = File(diskCacheDir, "design_$layoutIndex.png")
        // A missing file reports lastModified 0, so it fails this check. Otherwise a file written
        // within the last day is reused, while an older one is downloaded and overwritten again.
        if (System.currentTimeMillis() - diskFile.lastModified() < DISK_CACHE_TTL_MS) {
            val diskBitmap = BitmapFactory.decodeFile(diskFile.absolutePath)
            if (diskBitmap != null) {
                bitmapCache[url] = diskBitmap
                return diskBitmap
            }
        }

        // 3. Descargar de la red
        val networkBitmap = VoxApiService.fetchBitmap(url) ?: return null

        // 4. Guardar en disco
        try {
            // A failed disk write is ignored; the bitmap is still cached in memory and returned.
            FileOutputStream(diskFile).use { out ->
                networkBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (_: Exception) {}

        // 5. Guardar en memoria
        bitmapCache[url] = networkBitmap

        return networkBitmap
    }

    override fun getItemCount() = designs.size
}
