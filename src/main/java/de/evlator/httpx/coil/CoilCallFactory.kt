package de.evlator.httpx.coil

import android.content.Context
import android.net.ConnectivityManager
import android.os.StatFs
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.network.okhttp.OkHttpNetworkFetcher
import de.evlator.base.net.NetworkStatusTracker
import java.io.File
import okhttp3.Call
import okio.Path.Companion.toOkioPath

/**
 * Configures this [ImageLoader.Builder] with a custom OkHttp [Call.Factory] together with a disk cache
 * sized to one-fiftieth of the total space of the cache file system.
 *
 * @param context context used for resolving the cache directory
 * @param minCacheSize minimum disk cache size in bytes
 * @param maxCacheSize maximum disk cache size in bytes
 * @param components optional callback to register additional Coil components
 */
fun ImageLoader.Builder.configureCallFactoryAndDiskCache(
    context: Context,
    minCacheSize: Long = 5 * 1024 * 1024,
    maxCacheSize: Long = 50 * 1024 * 1024,
    components: ComponentRegistry.Builder.() -> Unit = {},
): ImageLoader.Builder {
    val builder1 = this

    builder1.diskCache {
        // StatFs needs an existing path, so the directory is created first.
        val directory = File(
            context.applicationContext.cacheDir,
            "image_cache"
        ).apply {
            if (!exists()) {
                mkdirs()
            }
        }

        val cacheSize = try {
            // use 1/50 of the file system size but not less than minCacheSize and no greater than maxCacheSize
            val statFs = StatFs(directory.absolutePath)
            // For example, 64 GiB / 50 is about 1.28 GiB, which the default bounds cap at 50 MiB.
            statFs.blockCountLong * statFs.blockSizeLong / 50
        } catch (e: IllegalArgumentException) {
            // StatFs throws IllegalArgumentException for a path it cannot stat; the cache then
            // uses the minimum size.
            minCacheSize
        }.coerceIn(minCacheSize, maxCacheSize)

        DiskCache.Builder()
            .directory(directory.toOkioPath())
            .maxSizeBytes(cacheSize)
            .build()
    }

    val builder = ComponentRegistry.Builder()
    // The connectivity check is true only when the tracked status is TYPE_WIFI.
    builder.add(
        factory = OkHttpNetworkFetcher.factory(
            callFactory = { CoilCallFactory() },
            connectivityChecker = {
                { NetworkStatusTracker.connectionStatus(it) == ConnectivityManager.TYPE_WIFI }
            }
        )
    )
    // let clients add their components
    components.invoke(builder)
    // Client components run after the OkHttp fetcher is added, so both end up in one registry.
    builder1.components(builder.build())

    return builder1
}

/**
 * These overloads forward to the full version with its default values.
 */
fun ImageLoader.Builder.configureCallFactoryAndDiskCache(
    context: Context,
) = configureCallFactoryAndDiskCache(context, components = {})

fun ImageLoader.Builder.configureCallFactoryAndDiskCache(
    context: Context,
    minCacheSize: Long,
) = configureCallFactoryAndDiskCache(context, minCacheSize, components = {})

fun ImageLoader.Builder.configureCallFactoryAndDiskCache(
    context: Context,
    minCacheSize: Long,
    maxCacheSize: Long,
) = configureCallFactoryAndDiskCache(context, minCacheSize, maxCacheSize, components = {})
