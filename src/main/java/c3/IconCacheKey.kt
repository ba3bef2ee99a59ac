package c3

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.module.GlideModule
import com.bumptech.glide.signature.ObjectKey
import com.galtenor.kxqp.util.IconLoader

/** An app icon to load: the saved icon file at [path], else the icon of the installed [pkg]. */
data class IconCacheKey(val pkg: String?, val path: String)

/** Lets the image loader load an [IconCacheKey] (declared in the manifest as a GlideModule). */
class IconGlideModule : GlideModule {
    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.prepend(IconCacheKey::class.java, Drawable::class.java, object : ModelLoaderFactory<IconCacheKey, Drawable> {
            override fun build(factory: MultiModelLoaderFactory) = IconModelLoader(context.applicationContext)
            override fun teardown() {}
        })
    }
}

class IconModelLoader(private val context: Context) : ModelLoader<IconCacheKey, Drawable> {
    override fun handles(model: IconCacheKey) = true

    override fun buildLoadData(model: IconCacheKey, width: Int, height: Int, options: Options) =
        ModelLoader.LoadData(ObjectKey(model), object : DataFetcher<Drawable> {
            override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Drawable>) {
                val icon = IconLoader.loadIcon(context, model.path, model.pkg)
                if (icon != null) callback.onDataReady(icon) else callback.onLoadFailed(IllegalStateException("no icon: $model"))
            }
            override fun cleanup() {}
            override fun cancel() {}
            override fun getDataClass() = Drawable::class.java
            override fun getDataSource() = DataSource.LOCAL
        })
}
