/*
 * Binds Magazine items to kiosk list rows or pages. Each row shows a cover, an issue label and the
 * buttons that fit the item's download state, and the adapter handles clicks on those buttons.
 * getView picks the buttons from three things: whether the host activity reports a subscription,
 * whether the full issue or its preview is on disk, and whether a live download task exists. Each
 * click handler finds its Magazine by walking up to the row that getView tagged, acts on it, then
 * refreshes the adapter. Download callbacks refresh on the main thread, and each refresh pushes
 * progress for the magazine a registered listener watches.
 */
package de.evlator.tvdirekt.model.session;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.gong.base.R;
import de.evlator.base.kiosk.AbstractMagazineAdapter;
import de.evlator.base.kiosk.Configuration;
import de.evlator.base.kiosk.Magazine;
import de.evlator.base.net.download.IDownloadTask;
import de.evlator.base.ui.util.DownloadProgressMonitor;
import de.evlator.base.ui.widget.ProgressView;
import de.evlator.base.util.GenericCallback;
import de.evlator.engine.util.Log;
import de.evlator.tvdirekt.app.KioskActivityTablet;
import de.evlator.tvdirekt.ui_tablet.DownloadProgressView;
import de.evlator.tvdirekt.ui_tablet.IDownloadTaskListener;
import de.evlator.base.ui.widget.PageAdapter;
import de.evlator.widget.ScaleFitImageView;
import de.evlator.base.ui.dialog.YesNoDialog;

import java.util.Objects;

import java.io.File;
import java.util.Locale;

public class MagazineAdapter extends AbstractMagazineAdapter implements PageAdapter {
    /**
     * Parsed kiosk URL, built on the first getUrl call and reused after that.
     */
    private Uri aUri;
    /**
     * Listener that gets progress for one watched magazine. When set, it is re-notified after
     * every notifyDataSetChanged.
     */
    private IDownloadTaskListener aDownloadTaskListener;
    /**
     * Main-looper handler, created lazily by notifyDataSetChangedMainThread to post refreshes from
     * other threads.
     */
    private Handler aHandler;

    public MagazineAdapter(Context paramContext) {
        super(paramContext);
    }

    @Override
    protected Uri getUrl() {
        // Parses the string resource once and caches it, so later calls return the same Uri
        // instance.
        if (aUri == null)
            aUri = Uri.parse(aApplicationContext.getString(dalvodex.tvdirekt.R.string.user_agent_url_kiosk));
        return aUri;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent's context is cast to KioskActivityTablet further down, so this adapter only
        // works inside that activity.
        Context context = parent.getContext();

        View view;
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(dalvodex.tvdirekt.R.layout.store_list_magazine_ng, parent, false);
        } else {
            view = convertView;
        }

        // Tune view
        if (view.getTag() == null) {
            setOnClickListener(view, dalvodex.tvdirekt.R.id.button_download,    aOnClickDownloadListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.button_update,      aOnClickUpdateListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.button_abort,       aOnClickAbortListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.button_view,        aOnClickViewListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.button_delete,      aOnClickDeleteListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.btn_download_start, aOnClickDownloadListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.btn_buy,            aOnClickDownloadListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.btn_view,           aOnClickViewListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.btn_download_abort, aOnClickAbortListener);
            // This button id comes from the base R class, not from the app R class that the
            // neighbouring ids use.
            setOnClickListener(view, R.id.btn_delete,      aOnClickDeleteListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.btn_update,         aOnClickUpdateListener);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.btn_preview,        aOnClickPreviewViewOrDownloadListener);
        }

        // Determine item
        final Magazine item = getItem(position);

        // Set cover
        View cover = view.findViewById(dalvodex.tvdirekt.R.id.cover);
        if (cover instanceof ScaleFitImageView) {
            final String url = item.getCoverUrl();

            // Check if target changed (URL has changed)
            ImageTarget target = (ImageTarget) cover.getTag(R.id.tag_image_target);
            // target.equals(url) is ImageTarget's own URL comparison, not Object.equals. A
            // recycled view still loading a different cover has that request cancelled, so the old
            // image cannot land on the new item.
            if (target != null && !target.equals(url)) {
                // URL has changed
                Picasso.get().cancelRequest(target);
                target = null;
            }

            // Create and start new image loading task
            if (target == null && !TextUtils.isEmpty(url))
                target = new ImageTarget(url, cover);
            // Stores the URL and the target under separate tag keys. The tag also keeps the target
            // referenced while Picasso loads into it.
            cover.setTag(dalvodex.tvdirekt.R.id.imageId, url);
            cover.setTag(R.id.tag_image_target, target);
            // A target is triggered at most once, so rebinding the same view with the same URL
            // while its load is pending starts no second request.
            if (target != null && !target.loadingTriggered)
                target.trigger();

            // Set placeholder
            if (TextUtils.isEmpty(url))
                ((ScaleFitImageView) cover).setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), dalvodex.tvdirekt.R.drawable.ph_missing_image, null));
        }

        // Tune item
        if (cover != null)
            cover.setTag(item);
        TextView edition = (TextView) view.findViewById(dalvodex.tvdirekt.R.id.item_edition_year);

        if (edition != null){
            // The helper returns an empty string, not null, for a null item. The text is only
            // rewritten when it actually differs.
            String monval = getMagazineEditionAndYearByItem(item);
            if(monval == null && !TextUtils.isEmpty(edition.getText())){
                edition.setText(null);
            }
            else {
                if(monval != null && !TextUtils.equals(monval,edition.getText()))
                    edition.setText(monval);
            }
        }

        // Choose between active download, update buttons and download buttons
        setVisibility(view, R.id.btn_delete, View.GONE);
        // A finished or aborted task counts as no download, so the row falls back to the idle
        // button set and hides the progress bars.
        IDownloadTask download = item.getDownloadTask(context);
        if (download != null && (download.isDone() || download.isAborted()))
            download = null;

        final KioskActivityTablet kiosk = (KioskActivityTablet) context;
        final boolean subscribed = kiosk.hasASubscription();
        // Subscribers count an item as downloaded only when the full issue is on disk. Other users
        // also count a downloaded preview. With a preview on disk, a subscriber therefore sees
        // download buttons while a non-subscriber sees view and delete.
        final boolean downloaded = (subscribed ? item.isDownloaded(context) : (item.isDownloaded(context) || item.isPreviewDownloaded(context)));
        if (downloaded) {
            // Downloaded, hide download buttons
            setVisibility(view, dalvodex.tvdirekt.R.id.button_download, View.GONE);
            setVisibility(view, dalvodex.tvdirekt.R.id.btn_buy, View.GONE);
            setVisibility(view, dalvodex.tvdirekt.R.id.btn_magazine_abo, View.GONE);
            setVisibility(view, dalvodex.tvdirekt.R.id.btn_download_start, View.GONE);
            setVisibility(view, dalvodex.tvdirekt.R.id.btn_preview, View.INVISIBLE);

            // An update is in progress on an already downloaded issue: the abort button replaces
            // the update button.
            if (download != null) {
                // Show progress bar
                setVisibility(view, dalvodex.tvdirekt.R.id.button_update, View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.button_abort, View.VISIBLE);
                setVisibility(view, dalvodex.tvdirekt.R.id.text_download_size, View.GONE);
            } else {
                // Show update buttons
                setVisibility(view, dalvodex.tvdirekt.R.id.button_update, item.isUpdateable(parent.getContext()) ? View.VISIBLE : View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.button_abort, View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.text_download_size, item.isUpdateable(parent.getContext()) ? View.VISIBLE : View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.btn_update, item.isUpdateable(parent.getContext()) ? View.VISIBLE : View.GONE);
            }
            setVisibility(view, dalvodex.tvdirekt.R.id.button_view, View.VISIBLE);
            setVisibility(view, dalvodex.tvdirekt.R.id.button_delete, View.VISIBLE);
            setVisibility(view, dalvodex.tvdirekt.R.id.btn_view, View.VISIBLE);
            setVisibility(view, R.id.btn_delete, View.VISIBLE);
            // Once an issue is downloaded, tapping its cover opens it. In the other branch the
            // cover listener is removed.
            setOnClickListener(view, dalvodex.tvdirekt.R.id.cover, aOnClickViewListener);
        } else {
            // Not downloaded yet
            if (download != null) {
                // Show progress bar and turn the download button into an abort button
                setVisibility(view, dalvodex.tvdirekt.R.id.button_download, View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.button_abort, View.VISIBLE);
                setVisibility(view, dalvodex.tvdirekt.R.id.text_download_size, View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.btn_buy, View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.btn_magazine_abo, View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.btn_preview, View.INVISIBLE);

                TextView downloadNow = (TextView) view.findViewById(dalvodex.tvdirekt.R.id.btn_download_start);
                if (downloadNow != null){
                    // While a download runs, the start button doubles as an abort button with the
                    // label "Abbruch" and the abort listener.
                    if (!TextUtils.equals(downloadNow.getText(), "Abbruch"))
                        downloadNow.setText("Abbruch");
                    downloadNow.setOnClickListener(aOnClickAbortListener);
                    downloadNow.setVisibility(View.VISIBLE);
                }
            } else {
                // Show download buttons
                final boolean showDownloadButton = item.isDownloadable() || item.isPreviewDownloadable();

                setVisibility(view, dalvodex.tvdirekt.R.id.button_download, showDownloadButton ? View.VISIBLE : View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.button_abort, View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.text_download_size, showDownloadButton ? View.VISIBLE : View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.btn_buy, showDownloadButton ? View.VISIBLE : View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.btn_magazine_abo, showDownloadButton ? View.VISIBLE : View.GONE);
                setVisibility(view, dalvodex.tvdirekt.R.id.btn_preview, showDownloadButton ? View.VISIBLE : View.INVISIBLE);
                setVisibility(view, dalvodex.tvdirekt.R.id.btn_download_start, showDownloadButton ? View.VISIBLE : View.GONE);

                // Handle download button
                TextView downloadNow = (TextView) view.findViewById(dalvodex.tvdirekt.R.id.btn_download_start);
                if (downloadNow != null){
                    // Subscribers see the label "Download" and everyone else sees "Vorschau".
                    // aOnClickDownloadListener makes the same subscription check when it decides
                    // between a full and a preview download.
                    if (kiosk.hasASubscription()) {
                        if (!TextUtils.equals(downloadNow.getText(), "Download"))
                            downloadNow.setText("Download");
                    } else if (!TextUtils.equals(downloadNow.getText(), "Vorschau")) {
                        downloadNow.setText("Vorschau");
                    }
                    // The listener is set again here because a recycled row may still carry the
                    // abort listener from the active-download branch.
                    downloadNow.setOnClickListener(aOnClickDownloadListener);
                    downloadNow.setVisibility(View.VISIBLE);
                }
            }
            setVisibility(view, dalvodex.tvdirekt.R.id.button_update, View.GONE);
            setVisibility(view, dalvodex.tvdirekt.R.id.button_view, View.GONE);
            setVisibility(view, dalvodex.tvdirekt.R.id.button_delete, View.GONE);
            setVisibility(view, dalvodex.tvdirekt.R.id.btn_view, View.GONE);
            setVisibility(view, R.id.btn_delete, View.GONE);
            setOnClickListener(view, dalvodex.tvdirekt.R.id.cover, null);
        }

        // Adjust remaining view properties
        view.setEnabled(false);
        view.setOnClickListener(null);
        view.setTag(item);

        // Build progress bar
        View progress = view.findViewById(R.id.progress);
        if (progress != null) {
            // Update progress bar
            if (progress instanceof ProgressView)
                DownloadProgressMonitor.getInstance().update((ProgressView) progress, download);

            // Make progress bar visible or invisible
            progress.setVisibility(download != null ? View.VISIBLE : View.GONE);
        }

        // Build cover progress bar
        progress = view.findViewById(dalvodex.tvdirekt.R.id.store_frame_progress);
        // The cover progress view uses INVISIBLE instead of GONE, so the cover layout keeps its
        // size when no download runs.
        if (progress instanceof DownloadProgressView)
            DownloadProgressMonitor.getInstance().update((DownloadProgressView) progress, download);
        if (progress != null)
            progress.setVisibility(download != null ? View.VISIBLE : View.INVISIBLE);

        // Return item view
        return view;
    }

    @Override
    public View getPageView(int position, View convertView, ViewGroup parent) {
        // Pages and list rows share the same binding logic.
        return getView(position, convertView, parent);
    }

    /**
     * Ignores ids missing from the layout, so one binding method can serve layouts that contain
     * only some of these buttons.
     */
    private static void setVisibility(View root, int id, int visibility) {
        View view = root.findViewById(id);
        if (view != null)
            view.setVisibility(visibility);
    }

    /**
     * Passing a null listener removes any existing listener from the found view.
     */
    private static void setOnClickListener(View root, int id, View.OnClickListener listener) {
        View view = root.findViewById(id);
        if (view != null)
            view.setOnClickListener(listener);
    }

    /**
     *
     * @return {@link de.evlator.base.kiosk.Magazine}.
     */
    public static Magazine getItem(View view) {
        // Walks from the clicked view up through its parents and returns the first Magazine tag.
        // For a button inside a row, that is normally the row tagged at the end of getView, or the
        // cover.
        for (; view != null; view = (View) view.getParent()) {
            Object tag = view.getTag();
            if (tag instanceof Magazine)
                return (Magazine) tag;
            // Stops once the parent is no longer a View, such as the view hierarchy's root, so the
            // cast in the loop update never fails.
            if (!(view.getParent() instanceof View))
                break;
        }

        return null;
    }

    public static boolean showMagazine(Context context, Magazine item) {
        // Uses the plain title, without the "Ausgabe " prefix that the click handlers add.
        return showMagazine(context, item, item.getTitle());
    }

    public static boolean showMagazine(Context context, Magazine item, String title) {
        try {
            // The intent is limited to this app's own package, so only an activity inside this app
            // can receive it.
            final Intent intent = new Intent("de.evlator.engine.action.VIEW_ENGINE_DOCUMENT");
            intent.setPackage(context.getPackageName());
            // The document path is the data directory plus the item id as a folder name, for
            // example id 42 gives the path "data directory/42".
            intent.putExtra("path", new File(Configuration.getDataPath(context), String.valueOf(item.getId())).toString());
            if (title != null && title.length() > 0)
                intent.putExtra("title", title);
            // Returns false instead of throwing when no activity handles the action, and the error
            // is logged.
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(MagazineAdapter.class, ".showMagazine(...)", e);
            return false;
        }
    }

    public static boolean showMagazinePreview(Context context, Magazine item, String title) {
        try {
            final Intent intent = new Intent("de.evlator.engine.action.VIEW_ENGINE_DOCUMENT");
            intent.setPackage(context.getPackageName());
            // Previews sit in a separate directory under the id plus "_preview", for example id 42
            // gives "42_preview".
            intent.putExtra("path", new File(Configuration.getPreviewPath(context), String.valueOf(item.getId()) + "_preview").toString());
            if (title != null && title.length() > 0)
                intent.putExtra("title", title);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(MagazineAdapter.class, ".showMagazinePreview(...)", e);
            return false;
        }
    }

    // Show edition of magazine in PDF viewer
    public OnClickListener aOnClickViewListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // While the filtered adapter shows delete buttons, view clicks are ignored.
            FilteredMagazineAdapter fma = Session.getInstance().getFilteredMagazineAdapter();
            if (fma != null && fma.isDeleteButtonShown())
                return;

            Magazine item = getItem(view);

            // A full issue is preferred over a preview, so an item with both opens the full issue.
            if (item != null && item.isDownloaded(view.getContext())) {
                String title = item.getTitle();
                if (title != null && title.length() > 0)
                    title = "Ausgabe " + title;
                showMagazine(view.getContext(), item, title);
            } else if (item != null && item.isPreviewDownloaded(view.getContext())) {
                String title = item.getTitle();
                if (title != null && title.length() > 0)
                    title = "Ausgabe " + title;
                showMagazinePreview(view.getContext(), item, title);
            } else {
                // Update adapter, if item is NULL or not downloaded
                notifyDataSetChanged();
            }
        }
    };

    // Show edition of magazine in PDF viewer or start the download
    public OnClickListener aOnClickViewOrDownloadListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            /**
             * Handle on click.
             *
             * @param view Sender.
             */
            Magazine item = getItem(view);

            if (item != null) {
                // Show PDF viewer
                if (item.isDownloaded(view.getContext())) {
                    String title = item.getTitle();
                    if (title != null && title.length() > 0)
                        title = "Ausgabe " + title;
                    // If the viewer cannot be started, the handler goes on to request a download
                    // instead of returning.
                    if (showMagazine(view.getContext(), item, title))
                        return;
                }
                // The adapter is refreshed only when downloadrequest reports success. A refused
                // request leaves the row as it is.
                if (item.downloadrequest(view, aGenericCallback)) {
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }
        }
    };

    private boolean notifyDataSetChangedMainThread() {
        // Synchronized, so concurrent callers from background threads create at most one handler.
        synchronized (this) {
            // On the main thread the refresh runs at once and the method returns true. From any
            // other thread it posts a message and returns false, because the refresh will run
            // later.
            if (aApplicationContext.getMainLooper().getThread() == Thread.currentThread()) {
                notifyDataSetChanged();
                return true;
            }
            if (aHandler == null)
                aHandler = new Handler(aApplicationContext.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        notifyDataSetChanged();
                        return true;
                    }
                });
            // Each call posts its own message, so several callbacks in a row lead to several
            // refreshes.
            aHandler.sendEmptyMessage(0);
            return false;
        }
    }

    // Show edition of preview magazine in PDF viewer or start the download
    public OnClickListener aOnClickPreviewViewOrDownloadListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            /**
             * Handle on click.
             *
             * @param view Sender.
             */
            Magazine item = getItem(view);

            if (item != null) {
                // Show PDF viewer
                if (item.isPreviewDownloaded(view.getContext())) {
                    String title = item.getTitle();
                    if (title != null && title.length() > 0)
                        title = "Ausgabe " + title;
                    if (showMagazinePreview(view.getContext(), item, title))
                        return;
                }
                if (item.downloadPreviewRequest(view, aGenericCallback)) {
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }
        }
    };

    // Update the adapter after all actions.
    public GenericCallback aGenericCallback = new GenericCallback() {
        @Override
        public void onFinish() {
            // Both outcomes refresh the rows. The callback may run off the main thread, so the
            // refresh is routed through the main looper.
            notifyDataSetChangedMainThread();
        }

        @Override
        public void onError(String error) {
            notifyDataSetChangedMainThread();
        }
    };

    // Start download via button.
    public OnClickListener aOnClickDownloadListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            /**
             * Handle on click.
             *
             * @param view Sender.
             */
            Magazine item = getItem(view);
            // The context is taken from the parent view and cast to the kiosk activity. The click
            // source must therefore sit inside a parent from that activity.
            Context context = ((View) view.getParent()).getContext();
            final KioskActivityTablet kiosk = (KioskActivityTablet) context;
            final boolean subscribed = kiosk.hasASubscription();
            if (subscribed){
                // For subscribers, a stored preview is deleted first and then the full issue is
                // requested. A refused request returns early without a refresh.
                if (item != null && item.isPreviewDownloaded(context))
                    item.deletePreview(context);
                if (item != null && !item.isDownloaded(context) && !item.downloadrequest(view, aGenericCallback)) {
                    return;
                }
            } else {
                // Non-subscribers only ever request the preview. If a preview is already stored,
                // no request is made and the rows are just refreshed.
                if (item != null && !item.isPreviewDownloaded(context) && !item.downloadPreviewRequest(view, aGenericCallback)) {
                    return;
                }
            }
            // Also reached when the item is null or the file is already present, so the rows are
            // redrawn in those cases too.
            notifyDataSetChanged();
        }
    };

    // Update the magazine periodical.
    public OnClickListener aOnClickUpdateListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            /**
             * Handle on click.
             *
             * @param view Sender.
             */
            Magazine item = getItem(view);

            // The handler refreshes when the item is missing, when no update is available, or when
            // the download request was accepted. It skips the refresh only when a needed update
            // request is refused.
            if (item == null || !item.isUpdateable(view.getContext()) || item.downloadrequest(view, aGenericCallback))
                notifyDataSetChanged();
        }
    };

    // Abort the magazine download.
    public OnClickListener aOnClickAbortListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            /**
             * Handle on click.
             *
             * @param view Sender.
             */
            Magazine item = getItem(view);

            if (item != null) {
                // Only a running task can be aborted. In every case the adapter refreshes, which
                // also hides the progress bars through the isDone/isAborted check in getView.
                IDownloadTask task = item.getDownloadTask(view.getContext());

                if (task != null)
                    task.abort();
            }

            notifyDataSetChanged();
        }
    };

    // Delete the magazine periodical.
    public OnClickListener aOnClickDeleteListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            /**
             * Handle on click.
             *
             * @param view Sender.
             */
            final Magazine item = getItem(view);

            // Deletion is offered only if something is stored, either the full issue or the
            // preview. A confirmed delete removes both.
            if (item != null && (item.isDownloaded(view.getContext()) || item.isPreviewDownloaded(view.getContext()))) {
                YesNoDialog dialog = new YesNoDialog(view.getContext(), R.style.EpgAppTheme_Dialog_Question) {
                    @Override
                    public void onYesPressed() {
                        // Delete magazine
                        item.delete(getContext());
                        item.deletePreview(getContext());
                        notifyDataSetChanged();
                    }
                };

                dialog.setMessage("Diese Ausgabe wirklich löschen?");
                // Cancelling, whether through back or a touch outside, dismisses the dialog and
                // deletes nothing.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } else {
                // Update adapter, if item is NULL or not downloaded
                notifyDataSetChanged();
            }
        }
    };

    public void setSelectedMagazineById(long id) {

    }

    /**
     * Registering a listener pushes the current state to it right away, so it does not have to
     * wait for the next refresh.
     */
    public void setDownloadTaskListener(IDownloadTaskListener downloadTaskListener) {
        aDownloadTaskListener = downloadTaskListener;

        // Initial pull of progress values
        checkForActiveDownloads(downloadTaskListener);
    }

    private void checkForActiveDownloads(IDownloadTaskListener downloadTaskListener) {
        if (downloadTaskListener != null) {
            Magazine originMagazine = downloadTaskListener.getMagazineToWatch();

            if (originMagazine != null) {
                // Looks up the adapter's own item with the same id, so the listener gets the
                // adapter's instance rather than the one it passed in.
                Magazine magazine = getItemById(originMagazine.getId());

                if (magazine != null)
                    downloadTaskListener.onDownloadTaskChanged(magazine);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // After the base refresh, the watched magazine's state is pushed to the listener again.
        // The handlers in this class therefore feed it progress every time they refresh.
        super.notifyDataSetChanged();

        // Pull and update progress values
        if (aDownloadTaskListener != null)
            checkForActiveDownloads(aDownloadTaskListener);
    }


    public String formatDecimal(float f) {
        String userValue;
        // A value within 0.004 of a whole number prints without decimals, for example 2.999 gives
        // "3". Any other value gets two decimals, so 2.5 gives "2.50".
        if (Math.abs(Math.round(f) - f) < 0.004F) {
            userValue = String.format(Locale.US, "%10.0f", f);
        } else {
            userValue = String.format(Locale.US, "%10.2f", f);
        }

        // The %10 width pads the number to ten characters, and trim removes that padding.
        userValue = userValue.trim();

        // Locale.US always produces a dot as the decimal separator, which is swapped for a comma,
        // so 2.50 becomes "2,50".
        userValue = userValue.replace(".", ",");
        return userValue;
    }

    public String getMagazineEditionAndYearByItem(Magazine item){
        if (item != null) {
            int year = item.getIssueYear();
            int monthVal = item.getIssueNumber();
            StringBuilder builder = new StringBuilder();
            // Issue numbers below 10 get a leading zero, so issue 3 with year Y renders as "03/Y".
            if (monthVal < 10)
                builder.append("0");
            builder.append(monthVal).append("/").append(year);
            return builder.toString();
        }
        return "";
    }

    /**
     * Picasso target for one cover view. It only writes to the view while it is still that view's
     * current target, so a view recycled for another URL ignores late results.
     */
    private static class ImageTarget implements Target {
        private final String url;
        private final View view;

        /**
         * Set once a load has been started, so trigger does not start a second one.
         */
        private boolean loadingTriggered = false;
        /**
         * Set after a failed load. From then on trigger no longer loads and detaches itself from
         * the view.
         */
        private boolean loadingFailed = false;

        ImageTarget (String url, View view) {
            this.url = url;
            this.view = view;
        }

        void trigger () {
            if (!loadingTriggered && !loadingFailed && !TextUtils.isEmpty(url)) {
                // noFade puts the bitmap in without an animation. The image is set by hand in
                // onBitmapLoaded.
                Picasso.get().load(url).noFade().into(this);
                loadingTriggered = true;
            } else {
                // Any call after the first, or any call with an empty URL, marks the target as
                // failed and clears the view's target tag.
                loadingFailed = true;
                view.setTag(R.id.tag_image_target, null);
            }
        }

        // Compares the target URL with the given one
        boolean equals (String url) {
            return Objects.equals(this.url, url);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
            // Do nothing
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The target tag is cleared after success, so the next bind of this cover creates and
            // triggers a new target for its URL.
            if (view.getTag(R.id.tag_image_target) == this) {
                // Remove image loader reference
                view.setTag(R.id.tag_image_target, null);

                // Set image
                ((ScaleFitImageView) view).setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
            // The flag is set even if the view has moved on to another target. The placeholder is
            // applied only while this target is still current.
            loadingFailed = true;

            if (view.getTag(R.id.tag_image_target) == this) {
                // Remove image loader reference
                view.setTag(R.id.tag_image_target, null);

                // Set default placeholder
                ((ScaleFitImageView) view).setImageDrawable(ResourcesCompat.getDrawable(view.getResources(), dalvodex.tvdirekt.R.drawable.ph_missing_image, null));
            }
        }
    }
}
