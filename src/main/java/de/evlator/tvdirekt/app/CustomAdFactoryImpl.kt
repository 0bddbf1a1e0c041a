/*
 * Builds horizontally scrolling recipe ads and fills them with recipe lists loaded from a JSON
 * URL. createAd inflates a RecyclerView, then passes the companion's getData a callback that the
 * view's tag keeps alive. getData answers from a cache keyed by ad id while an entry is at most an
 * hour old. Otherwise it adds the callback to a running CustomAdTask with the same URL and id, or
 * starts a new one. On success the task caches the parsed recipes and notifies its weakly held
 * callbacks, which read the cache and hand the list to the adapter.
 */
package de.evlator.tvdirekt.app

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.evlator.ads.CustomAdSettings
import de.evlator.ads.ICustomAdFactory
import de.evlator.app.ContextProvider
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.jsonx.JsonReader
import de.evlator.model.EatClubRecipe
import de.evlator.model.EatClubRecipeExternalData
import de.evlator.tvdirekt.model.CustomAdRecyclerAdapter
import androidx.recyclerview.widget.LinearSnapHelper

import dalvodex.tvdirekt.R

import java.lang.ref.WeakReference
import java.net.URL

class CustomAdFactoryImpl : ICustomAdFactory {
    /**
     * Like onResume and onPause, this only logs, and only when DEBUG is on; no data is reloaded.
     */
    override fun onRefresh(
        ctx: Context,
        adView: View?,
    ) {
        logMe("onRefresh")
    }

    override fun onResume(adView: View?) {
        logMe("onResume")
    }

    override fun onPause(adView: View?) {
        logMe("onPause")
    }

    override fun onDestroy(adView: View?) {
        logMe("onDestroy")
        // Views are matched by identity. Cleared references are skipped but stay in the list, and
        // the loop breaks right after removeAt so it never continues over shifted indices.
        if (adView != null) {
            for (i in customAdList.indices) {
                val ref = customAdList[i].get() ?: continue
                if (adView === ref) {
                    customAdList.removeAt(i)
                    // Clearing the tag drops the only strong reference to the ad's callback, so
                    // the task's weak reference can be collected and a late result no longer
                    // reaches this view.
                    ref.tag = null
                    break
                }
            }
        }
    }

    /**
     * The layout is inflated without a parent, which this suppression covers.
     */
    @SuppressLint("InflateParams")
    override fun createAd(
        ctx: Context,
        settings: CustomAdSettings,
    ): View? {
        logMe("createAd")

        // Without an ad id or a data URL no view is created and nothing is requested.
        if (settings.adId.isBlank() || settings.dataUrl.isNullOrBlank()) {
            return null
        }

        val view =
            LayoutInflater
                .from(ctx)
                .inflate(R.layout.custom_ad_horizontal_recycler_view, null, false)

        // If the layout has no RecyclerView under this id, the bare view is returned, with no data
        // requested and no tracking.
        val adContainer: RecyclerView? =
            (view.findViewById<View?>(R.id.custom_ad_container) as? RecyclerView)

        if (adContainer != null) {
            val adapter = CustomAdRecyclerAdapter()
            // When the adapter asks to slide, this scrolls one item past the first visible one if
            // that item exists: with 5 items and position 3 visible it scrolls to 4, and at
            // position 4 it does nothing.
            adapter.requestSlideListener =
                CustomAdRecyclerAdapter.RequestSlideListener {
                    val adView = adContainer
                    val layoutManager = adView.layoutManager as? LinearLayoutManager ?: return@RequestSlideListener
                    val visibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    val itemCount = adapter.itemCount
                    if (itemCount > visibleItemPosition + 1) {
                        adView.smoothScrollToPosition(visibleItemPosition + 1)
                    }
                }
            adContainer.adapter = adapter
            // The snap helper makes flings settle on a single item.
            LinearSnapHelper().attachToRecyclerView(adContainer)

            // On a cache hit getData calls onFinished at once, before createAd returns, so the
            // adapter must already be set here.
            getData(
                adId = settings.adId,
                url = settings.dataUrl!!,
                object : ITaskCallback {
                    // The init block runs while the object is built, before getData receives it,
                    // so the tag already holds it when any notification can fire.
                    init {
                        // the view's tag keeps the weakly referenced callback alive
                        view.tag = this
                        logMe("set callback with hash = " + hashCode())
                    }

                    // The data is not passed in; it is read from the shared cache, and a missing
                    // entry leaves the adapter unchanged.
                    override fun onFinished() {
                        logMe("getData finished")
                        // The result is looked up by this ad's id.
                        val adData = adDataMap[settings.adId] ?: return
                        (adContainer.adapter as? CustomAdRecyclerAdapter)?.setData(adData.adData)
                    }

                    // A failure hands the adapter null.
                    override fun onFailed() {
                        logMe("getData failed")
                        (adContainer.adapter as? CustomAdRecyclerAdapter)?.setData(null)
                    }
                },
            )

            // Views are held weakly so that this list never keeps a discarded ad alive.
            customAdList.add(WeakReference(view))
        }

        return view
    }

    companion object {
        private const val TAG = "CustomAdFactoryImpl"
        private const val DEBUG = false

        private fun logMe(text: String) {
            @Suppress("KotlinConstantConditions")
            if (DEBUG) {
                Log.e(TAG, text)
            }
        }

        /**
         * These collections belong to the companion, so every factory instance shares the same
         * views, tasks and cache.
         */
        private val customAdList: MutableList<WeakReference<View>> = ArrayList()
        private val taskList: MutableList<CustomAdTask> = ArrayList()
        private val adDataMap: HashMap<String, AdData> = HashMap()
        /**
         * An entry is dropped at the next getData for its id once its age is over this limit.
         */
        private const val LIFE_TIME = (1000 * 60 * 60 // an hour in milliseconds
                ).toLong()

        /**
         * Only daId is a constructor property, so equals and hashCode compare just the id.
         */
        data class AdData(
            val daId: String,
        ) {
            var time: Long = 0
            var adData: List<EatClubRecipe>? = null
            var dataUrl: String? = null
        }

        /**
         * Returns the first task whose URL matches, or null.
         */
        @Synchronized
        private fun getTaskByUrl(url: String): CustomAdTask? {
            for (task in taskList) {
                if (url == task.dataUrl) {
                    return task
                }
            }
            return null
        }

        @Synchronized
        private fun getTaskById(adId: String): CustomAdTask? {
            for (task in taskList) {
                if (adId == task.adId) {
                    return task
                }
            }
            return null
        }

        /**
         * Locks the companion and then each collection in turn, so a cache lookup and a task
         * lookup for the same ad never interleave.
         */
        @Synchronized
        private fun getData(
            adId: String,
            url: String,
            callback: ITaskCallback? = null,
        ) {
            logMe("getData for adId = $adId and url = $url")
            synchronized(adDataMap) {
                val now = System.currentTimeMillis()
                var data = adDataMap[adId]
                // For example, an entry with time 0 is kept at now = 3,600,000 and removed at now
                // = 3,600,001.
                if (data != null && data.time + LIFE_TIME < now) {
                    logMe("data to old, remove")
                    adDataMap.remove(adId)
                    data = null
                }
                if (data != null) {
                    logMe("data found")
                    // On a hit the callback runs on the caller's thread while the locks are still
                    // held.
                    callback?.onFinished()
                    return
                }
            }

            logMe("try request data")
            synchronized(taskList) {
                // get running task for this ad id and url if any
                var task = getTaskByUrl(url)?.takeIf { it.adId == adId }
                if (task != null) {
                    if (callback != null) {
                        task.addCallback(callback)
                    }
                }

                if (task == null) {
                    logMe("create task for adId = $adId and url = $url")
                    // The task is listed before it starts, so a later getData for the same URL and
                    // id joins it instead of starting a second download.
                    task = CustomAdTask(adId = adId, dataUrl = url, callback = callback)
                    taskList.add(task)
                    task.execute(3)
                } else {
                    logMe("there is already a task for this url running, add callback and skip")
                }
            }
        }

        @Synchronized
        private fun addData(data: AdData) {
            logMe("add data: " + data.daId + ", " + data.dataUrl)
            synchronized(adDataMap) {
                adDataMap.put(data.daId, data)
            }
        }

        /**
         * Downloads one ad's JSON, parses it in onProcess, then reports through onFinish or
         * onFailure to the callbacks it has collected.
         */
        class CustomAdTask(
            internal val adId: String,
            internal val dataUrl: String,
            callback: ITaskCallback? = null,
        ) : HttpClientJsonReaderTask() {
            private val callbacks: MutableList<WeakReference<ITaskCallback>> =
                ArrayList<WeakReference<ITaskCallback>>()
            private var adData: AdData? = null
            private var processingError = false // indicates an error in parsing json data

            val isError: Boolean
                get() = state == 7 || processingError

            val isDone: Boolean
                get() = state >= 4

            /**
             * A new URL is built on each access, and a malformed dataUrl makes the constructor
             * throw.
             */
            override val url: URL get() {
                return URL(dataUrl)
            }

            init {
                if (callback != null) {
                    callbacks.add(WeakReference(callback))
                }
            }

            /**
             * Only a weak reference is kept, so a callback must be held elsewhere to be notified.
             */
            fun addCallback(callback: ITaskCallback?) {
                if (callback != null) {
                    callbacks.add(WeakReference(callback))
                }
            }

            /**
             * Expects an object with an "imageServer" string and a "recipes" array and skips every
             * other key. Each recipe takes the imageServer read so far, so it must come before
             * "recipes".
             */
            override fun onProcess(reader: JsonReader) {
                logMe("onProcess for adId = " + adId + " and url = " + dataUrl)

                // If the top level is not an object, processingError is set and adData stays null,
                // so onFinish reports a failure.
                if (reader.optBeginObject() == false) {
                    processingError = true
                    return
                }

                val adData: MutableList<EatClubRecipe> = ArrayList<EatClubRecipe>()
                var imageServer: String? = null

                var name: String?
                while (reader.hasNext()) {
                    name = reader.nextName()
                    if ("imageServer" == name) {
                        imageServer = reader.optString()
                    } else if ("recipes" == name) {
                        // If "recipes" is not an array, parsing stops without a result, which
                        // onFinish treats as a failure.
                        if (reader.optBeginArray() == false) {
                            return
                        }

                        while (reader.hasNext()) {
                            // A recipe that throws is printed and skipped, and the rest of the
                            // array is still read.
                            try {
                                val recipe = EatClubRecipe.fromReader(reader)
                                if (recipe != null) {
                                    adData.add(recipe)
                                    recipe.imageServer = imageServer
                                    // Image URLs take the form server/size/id_1.webp, with twice
                                    // the list item height as the size: a height of 150 px and id
                                    // 42 give ".../300/42_1.webp".
                                    val dimenPx =
                                        ContextProvider.getAnyContext().resources.getDimensionPixelOffset(R.dimen.bc_list_item_height)
                                    val ab =
                                        Uri
                                            .parse(imageServer)
                                            .buildUpon()
                                            .appendPath("" + (dimenPx * 2))
                                    recipe.imageUrl = ab.appendPath("${recipe.id}_1.webp").toString()
                                }
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }

                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                }

                reader.endObject()

                // check if there are overrides for this adId
                val overrides = AbstractAppConfig.getOverridesForCustomAdById(adId)
                // Overrides are chosen by recipe date, and recipes without a date are left as they
                // are.
                if (overrides != null) {
                    for (recipe in adData) {
                        val date = recipe.date ?: continue
                        val override = EatClubRecipeExternalData.getOverrideForDate(date, overrides)
                        if (override != null) {
                            recipe.overrideWith(override)
                        }
                    }
                }

                // The result is built only after the whole object has been read, so a parse that
                // returns early leaves adData null.
                this.adData = AdData(adId)
                this.adData!!.adData = adData
                this.adData!!.time = System.currentTimeMillis()
                this.adData!!.dataUrl = dataUrl
            }

            override fun onFinish() {
                logMe("onFinish for adId = " + adId + " and url = " + dataUrl)
                // The cache is filled before the callbacks are notified, because onFinished in
                // createAd reads its data from adDataMap by id.
                if (isError || this.adData == null) {
                    onFailure(0, 0, null)
                } else {
                    taskList.remove(this)

                    addData(this.adData!!)
                    triggerFinished()
                }
            }

            override fun onFailure(
                errorCode: Int,
                suggestionCode: Int,
                exception: Throwable?,
            ) {
                logMe("onFailure for adId = " + adId + " and url = " + dataUrl)
                // The task is unlisted before notifying, so the next getData for this ad starts a
                // fresh download.
                taskList.remove(this)
                triggerFailed()
            }

            /**
             * Callbacks are called newest first, and collected ones are skipped. Clearing the list
             * ensures each callback is notified at most once.
             */
            private fun triggerFinished() {
                logMe("triggerFinished for " + callbacks.size + " callbacks")
                var i = callbacks.size - 1
                while (i >= 0) {
                    val ref = callbacks.get(i)
                    logMe("triggerFinished on callback with hash = " + ref.get()?.hashCode())
                    ref.get()?.onFinished()
                    i--
                }
                callbacks.clear()
            }

            private fun triggerFailed() {
                var i = callbacks.size - 1
                while (i >= 0) {
                    val ref = callbacks.get(i)
                    ref.get()?.onFailed()
                    i--
                }
                callbacks.clear()
            }
        }

        /**
         * onFinished means the ad's data is now in the cache, and onFailed means no data was
         * produced.
         */
        interface ITaskCallback {
            fun onFinished()

            fun onFailed()
        }
    }
}
