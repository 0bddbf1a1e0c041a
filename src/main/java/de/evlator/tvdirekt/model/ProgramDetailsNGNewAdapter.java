/*
 * Builds swipeable detail pages for TV broadcasts: each page view is wrapped in a
 * ProgramDetailHolder that binds one BroadcastNG into the season line, description, director and
 * cast text, ratings, fact icons, link buttons, an image gallery and up to three ad slots. refresh
 * fills every section, comparing cached "pin" references so that unchanged blocks are not rebuilt,
 * and flush clears all of it before the holder is reused. The gallery is chosen in triggerGallery
 * from cached URLs, the detail image, a GalleryLoadTask HTTP request or a channel image. The task
 * writes its result back into holder fields and calls onRefresh on the main thread, which runs
 * triggerGallery again. Ads load once per attachment through updateAds, called from onTop or the
 * first dispatchDraw and guarded by PFLAG_ADS_LOADED, which onDetachedFromWindow clears.
 */
package de.evlator.tvdirekt.model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import de.evlator.ads.AdsExtraData;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.tvdirekt.ui.DetailTextView;
import de.evlator.base.util.StreamUtil;
import de.evlator.text.style.TextStyleSpan;
import de.evlator.tvdirekt.app.AbstractPhoneKlackActivity;
import de.evlator.tvdirekt.app.Application;
import de.evlator.tvdirekt.app.ProgramDetailActivity;
import de.evlator.tvdirekt.model.session.AbstractHttpClientTask;
import de.evlator.tvdirekt.ui.DetailAfterView;
import de.evlator.tvdirekt.ui.DetailMoreEpisodesView;
import de.evlator.tvdirekt.ui.DetailMoreInfoView;
import de.evlator.tvdirekt.ui.DetailRebroadcastsView;
import de.evlator.tvdirekt.ui.DetailTimeProgressView;
import de.evlator.tvdirekt.ui.DetailTitleExtraView;
import de.evlator.tvdirekt.util.ShareHelper;
import de.evlator.widget.ScaleFitImageView;
import de.evlator.base.ui.widget.ViewPager;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.AdHelper;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pager adapter whose pages use the detail layout; it creates or reuses a ProgramDetailHolder per
 * page and tells the holder when its page becomes the top page.
 */
public class ProgramDetailsNGNewAdapter extends AbstractDetailsNGAdapter {

    /**
     * Ad view type passed in by the creator; every holder copies it at construction and hands it
     * to the ad settings.
     */
    private int aAdsViewType;

    /**
     * Broadcast ids are passed straight to the superclass, which owns the list of pages; this
     * class only adds the ad view type.
     */
    public ProgramDetailsNGNewAdapter(int adsViewType, long... broadcastIds) {
        super(R.layout.fragment_detail_normal_new, broadcastIds);

        aAdsViewType = adsViewType;
    }

    @Override
    public void onTop(int position, View view) {
        super.onTop(position, view);

        // Only a view that is itself a holder gets onTop, which triggers its ad loading; a plain
        // view has no holder state to update.
        if(view instanceof ProgramDetailHolder) {
            ((ProgramDetailHolder) view).onTop();
        }
    }

    @Override
    public ProgramDetailHolder getDetailHolder(View view) {
        // A null view has nothing to wrap, so callers must handle a null holder.
        if(view == null) {
            return null;
        }

        // A view that is already a holder is returned unchanged, so repeated calls for the same
        // page never wrap it twice.
        if(view instanceof ProgramDetailHolder) {
            return (ProgramDetailHolder) view;
        }

        // Any other view is wrapped in a new holder, which looks up all its child views once in
        // the constructor.
        return new ProgramDetailHolder(this, view);
    }

    /**
     * Page container that binds one broadcast into its views, measures and lays out its own
     * children, and manages ad and gallery loading for that page.
     */
    private static class ProgramDetailHolder extends AbstractDetailHolder {

        /**
         * Set once ads have been requested for the current attachment; cleared only in
         * onDetachedFromWindow, so ads are requested at most once per attach.
         */
        private final static int PFLAG_ADS_LOADED = 0x01;

        /**
         * While set, requestLayout is swallowed, because updateAds then measures and lays out the
         * children directly after inserting ad views.
         */
        private final static int PFLAG_SUPPRESS_REQUEST_LAYOUT = 0x02;

        /**
         * Pool of italic role spans, one per actor pair. It only grows, because each role in the
         * cast text needs its own span object.
         */
        private final ArrayList<Object> aSpansActorsItalic = new ArrayList<>();

        private View aViewImageContainer;
        private TextView aViewPersonRegie;
        private DetailTextView aViewPersonActors;

        private TextView aViewSeasonInfo;
        /**
         * The last season, episode and episode title are compared by reference in refresh, so the
         * season line is rebuilt only when one of the broadcast's string objects changes.
         */
        private String aTextSeasonInfoSeason;
        private String aTextSeasonInfoEpisode;
        private String aTextSeasonInfoEpisodeTitle;
        /**
         * Bold spans for the season line (dark blue) and the cast and director labels; they stay
         * null when the bold asset typeface cannot be loaded.
         */
        private Object aSpanBold;
        private Object aSpanBoldActors;
        private Object aSpanBoldRegie;

        private DetailMoreInfoView aViewMoreInfo;

        private ScaleFitImageView aViewImageAlt;
        private DetailTitleExtraView aViewTitleExtra;

        private View aViewAfterHeader;
        private DetailAfterView aViewAfter;

        private DetailTimeProgressView aViewTimeProgress;

        private View aViewDescriptionHeader;
        private DetailTextView aViewDescription;
        /**
         * Description last bound, compared by reference so that setText runs only when the
         * broadcast's description object changes.
         */
        private String aPinDescription;

        private View aViewRatings;
        private View aViewRatingsLevel;
        private TextView aViewRatingText;
        /**
         * Rating values parallel to aPinStrings: entry i is the level for label i.
         */
        private byte[] aPinRatings;
        private ScaleFitImageView aViewRatingMonitor;
        private ImageView aViewRatingHum;
        private ImageView aViewRatingAct;
        private ImageView aViewRatingSpa;
        private ImageView aViewRatingGef;
        private ImageView aViewRatingMulti;
        private TextView aViewRatingTextMulti;
        private Drawable aDrawableRatingMonitor;
        /**
         * Indexed directly by a rating level, so slot 0 is left empty and levels 1 to 3 map to
         * rating1 to rating3.
         */
        private Drawable[] aDrawablesRating;
        /**
         * Overall rating taken from the low three bits of broadcast.flags, range 0 to 7; 0 means
         * no monitor icon.
         */
        private byte aPinRating;

        private View aViewRebroadcastsHeader;
        private DetailRebroadcastsView aViewRebroadcasts;

        private View aViewMoreEpisodesHeader;
        private DetailMoreEpisodesView aViewMoreEpisodes;

        private View aViewMoreEpisodesSeperator;
        private View aViewShare;
        /**
         * Only ever reset to 0 in flush.
         */
        private int aTime;
        private int aAdsViewType;
        /**
         * Page keyword sent to the ad server, either "highlights" or "detail", derived from the ad
         * view type in the constructor.
         */
        private String aAdsViewPage;

        /**
         * Bit set of the PFLAG_ constants above.
         */
        private int aFlags;

        /**
         * Rating labels last bound; compared by reference to broadcast.ratingsStr to skip
         * rebuilding the rating icons.
         */
        private String[] aPinStrings;

        /**
         * Person array last bound, laid out as name/role pairs; compared by reference so the cast
         * and director texts are rebuilt only for a new array.
         */
        private String[] aPinPersons;

        /**
         * Ad slots at the top and bottom of the page. A null tag marks a slot as free, and
         * updateAds sets the tag to this holder when it fills the slot.
         */
        private ViewGroup aViewAdTop;
        private ViewGroup aViewAdBottom;


        private ViewGroup aViewAdBottom2;

        private ImageView aViewFactFsk;
        private View aViewFactDolby;
        private View aViewFactLive;
        private View aViewFactStereo;
        private View aViewFactSubtitle;

        private View aPagerContainer;
        private View aViewGalleryNextImage;
        private View aViewGalleryPrevImage;
        /**
         * Gallery state: aGalleryLoading is true while a request is out, aGalleryLoadingFailed is
         * true after a failed or empty answer, and aCachedImageUrls holds the URLs shown by the
         * pager. flush resets all of them.
         */
        private boolean aGalleryLoading;
        private boolean aGalleryPassed;
        private boolean aGalleryLoadingFailed;
        private String[] aCachedImageUrls;
        private ViewPager<Adapter> aImagePager;

        private View aViewMoreInfo2Header;
        private View aViewBtnImdb;
        private View aViewBtnWSE;
        private View aViewBtnWiki;

        /**
         * Looks up every child view once, builds the bold spans and click handlers and installs
         * the gallery adapter; everything assumes the fragment_detail_normal_new layout.
         */
        protected ProgramDetailHolder(@NonNull final ProgramDetailsNGNewAdapter adapter, @NonNull final View view) {
            super(adapter, view);

            aAdsViewType = adapter.aAdsViewType;
            // Only the low ten bits of the view type are compared: for example 0x410 & 0x3ff is
            // 16, giving "highlights", while 0x411 gives 17 and falls back to "detail".
            aAdsViewPage = ((aAdsViewType & 0x3ff) == 16) ? "highlights" : "detail";

            // The first child is the scrolling content, used by the superclass as the scroll
            // target.
            aViewScrollTarget = ((ViewGroup) view).getChildAt(0);

            aViewPersonRegie = findViewById(R.id.item_person_regie);
            aViewPersonActors = findViewById(R.id.item_person_actors);

            aViewImageContainer = findViewById(R.id.item_image_container);

            aViewMoreInfo = findViewById(R.id.item_more_info);

            aViewImageAlt = findViewById(de.gong.base.R.id.item_image_alt);

            aViewTitleExtra = findViewById(de.gong.base.R.id.item_title);
            aViewAfter = findViewById(R.id.item_after);
            aViewAfterHeader = findViewById(R.id.item_after_header);

            aViewTimeProgress = findViewById(de.gong.base.R.id.item_indicator);

            aViewDescriptionHeader = findViewById(R.id.item_description_header);
            aViewDescription = findViewById(de.gong.base.R.id.item_description);

            aViewRatings = findViewById(de.gong.base.R.id.item_rating);
            aViewRatingsLevel = findViewById(R.id.item_rating_level_container);
            aViewRatingText = findViewById(R.id.item_rating_text);
            aViewRatingMonitor = findViewById(R.id.item_rating_image);
            aViewRatingHum = findViewById(R.id.item_rating_hum);
            aViewRatingAct = findViewById(R.id.item_rating_act);
            aViewRatingSpa = findViewById(R.id.item_rating_spa);
            aViewRatingGef = findViewById(R.id.item_rating_gef);
            aViewRatingMulti = findViewById(R.id.item_rating_multi);
            aViewRatingTextMulti = findViewById(R.id.item_rating_text_multi);
            // One monitor drawable is shared and switched by level in refresh; the three rating
            // drawables are shared by all five rating image views.
            aDrawableRatingMonitor = getResources().getDrawable(R.drawable.ic_rating_monitor);
            aDrawablesRating = new Drawable[4];
            aDrawablesRating[1] = getResources().getDrawable(R.drawable.rating1);
            aDrawablesRating[2] = getResources().getDrawable(R.drawable.rating2);
            aDrawablesRating[3] = getResources().getDrawable(R.drawable.rating3);

            aViewRebroadcasts = findViewById(R.id.item_rebroadcasts);
            aViewRebroadcastsHeader = findViewById(R.id.item_rebroadcasts_header);

            aViewMoreEpisodes = findViewById(R.id.item_more_episodes);
            aViewMoreEpisodesHeader = findViewById(R.id.item_more_episodes_header);

            aViewAdTop = findViewById(R.id.ad0);
            aViewAdBottom = findViewById(R.id.ad1);

            aViewAdBottom2 = findViewById(R.id.ad2);

            aViewSeasonInfo = findViewById(R.id.item_season_info);

            aViewFactFsk = findViewById(R.id.broadcast_details_facts_fsk);
            aViewFactDolby = findViewById(R.id.broadcast_details_facts_is_dolby);
            aViewFactLive = findViewById(R.id.broadcast_details_facts_is_live);
            aViewFactStereo = findViewById(R.id.broadcast_details_facts_is_stereo);
            aViewFactSubtitle = findViewById(R.id.broadcast_details_facts_is_subtitle);

            aViewMoreEpisodesSeperator = findViewById(R.id.item_more_episodes_separator);

            aViewShare = findViewById(R.id.item_share);

            // If the asset font is missing, all three bold spans stay null.
            Typeface typeface = TypefaceCache.getAssetTypeface(getContext(), "OpenSans-Bold", Typeface.BOLD);
            if(null != typeface) {
                aSpanBold = new TextStyleSpan(
                        typeface,
                        view.getResources().getColor(de.gong.base.R.color.darkblue)
                );

                aSpanBoldActors = new TextStyleSpan(
                        typeface
                );

                aSpanBoldRegie = new TextStyleSpan(
                        typeface
                );
            }

            // Tapping the description, the cast list, the rebroadcasts or the more-episodes list
            // toggles that view between its collapsed and expanded state; flush collapses them all
            // again.
            aViewDescription.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    aViewDescription.setCollapsed(!aViewDescription.isCollapsed());
                }
            });

            aViewPersonActors.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    aViewPersonActors.setCollapsed(!aViewPersonActors.isCollapsed());
                }
            });

            // Text shown at the cut-off point while the list is collapsed.
            aViewRebroadcasts.setEllipseSequence(" mehr...");
            aViewRebroadcasts.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    aViewRebroadcasts.setCollapsed(!aViewRebroadcasts.isCollapsed());
                }
            });

            aViewMoreEpisodes.setEllipseSequence(" mehr...");
            aViewMoreEpisodes.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    aViewMoreEpisodes.setCollapsed(!aViewMoreEpisodes.isCollapsed());
                }
            });

            // Share works only while a broadcast is bound; getBroadcast returns null between flush
            // and the next bind.
            aViewShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final BroadcastNG broadcast = getBroadcast();
                    if(null != broadcast) {
                        onBroadcastShare(broadcast);
                    }
                }
            });

            // Opens the detail page of the broadcast that follows, but only inside an
            // AbstractPhoneKlackActivity that accepts the follow-up's start time.
            aViewAfter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(getContext() instanceof AbstractPhoneKlackActivity) {
                        if(((AbstractPhoneKlackActivity) getContext()).testTimeRemoteUsable(getBroadcast().afterTime)) {
                            ProgramDetailActivity.startActivity(getContext(), getBroadcast().afterId, null);
                        }
                    }
                }
            });

            // Temporary directory handed to the gallery adapter.
            final File tmpDir = Application.getTmpDir(view.getContext());

            aPagerContainer = aViewImageContainer.findViewById(de.gong.base.R.id.pager_frame);
            aViewGalleryNextImage = aPagerContainer.findViewById(R.id.item_pager_next_image);
            aViewGalleryPrevImage = aPagerContainer.findViewById(R.id.item_pager_prev_image);

            // The pager is found by class inside the image container, so the layout may place it
            // at any depth.
            aImagePager = ViewUtil.findViewByClass(aViewImageContainer, ViewPager.class);
            if (null != aImagePager) {
                aImagePager.setAdapter(new GalleryAdapter(tmpDir));
                aImagePager.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if((null == aImagePager) || (null == aViewShare)) {
                            return ;
                        }

                        Object selection = aImagePager.getSelectedItem();
                        if((selection instanceof String) && (TextUtils.equals((String) selection, "pit://ad"))) {
                            aViewShare.setVisibility(View.GONE);
                        } else {
                            aViewShare.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            aViewMoreInfo2Header = findViewById(R.id.item_more_info_2_header);
            aViewBtnImdb = findViewById(R.id.btn_imdb);
            aViewBtnWSE = findViewById(R.id.btn_wse);
            aViewBtnWiki = findViewById(R.id.btn_wiki);
        }

        /**
         * A detached holder has no context, so sharing is skipped silently.
         */
        private void onBroadcastShare(@NonNull final BroadcastNG broadcast) {

            Context context = getContext();
            if(null == context) {
                return ;
            }
            ShareHelper.doShareBroadcast(context, broadcast);
        }

        /**
         * Binds the current data again. The gallery task callbacks use it after changing the
         * gallery fields so that triggerGallery and the pager visibility see the new state.
         */
        public void onRefresh() {

            if(null != aData) {

                final BroadcastNG broadcast = aData.broadcast;
                if(null != broadcast) {
                    refresh(broadcast);
                }
            }
        }

        /**
         * Chooses what the image area shows, in this order: cached URLs, the detail image after a
         * failed request, a server gallery request, the detail image, and finally the channel
         * image. Each branch returns, so at most one source is started per refresh.
         */
        private void triggerGallery(final BroadcastNG broadcast) {
            if(null == broadcast || aImagePager == null || !(aImagePager.getAdapter() instanceof GalleryAdapter) || aGalleryPassed) {
                return ;
            }

            // Cached pictures present
            if(null != aCachedImageUrls && aCachedImageUrls.length > 0) {
                onGalleryChanged(aCachedImageUrls);
                return ;
            }

            // Fall back to the detail image after a failed gallery request
            if(!aGalleryLoading && aGalleryLoadingFailed) {
                if (null != broadcast.imageDetail && !broadcast.imageDetail.isEmpty()) {
                    Log.w("IMAGE", "use detail image");
                    aCachedImageUrls = new String[] {broadcast.imageDetail};
                    onGalleryChanged(aCachedImageUrls);

                    return;
                } else {
                    aCachedImageUrls = null;
                }
            }

            // A server request is made only when bit 0x10000 of the broadcast flags is set and no
            // request is pending or has failed; after a failure this branch is skipped, so a
            // failing request is not retried until flush.
            if(0 != (broadcast.flags & 0x10000) && !aGalleryLoading && !aGalleryLoadingFailed) {
                AbstractSession.getInstance();
                GalleryLoadTask task = null;

                // The running task is stored as a view tag, so a refresh that repeats the same
                // request keeps the existing task instead of starting another one.
                if (getTag(de.gong.base.R.id.tag_image_target) instanceof GalleryLoadTask) {
                    task = (GalleryLoadTask) getTag(de.gong.base.R.id.tag_image_target);
                }

                // The request URL is built from the session's data URL, falling back to the user
                // agent format, plus the broadcast images path and a data parameter. For example,
                // broadcast id 42 gives data {"broadcastId":42}.
                final String url = Helper.formatUrl(
                        Helper.selectNotEmpty(AbstractSession.getDataRequestUrl(), getContext().getString(de.gong.base.R.string.user_agent_url_format, "")),
                        getContext().getString(de.gong.base.R.string.user_agent_uri_broadcastimages),
                        Helper.toMap(
                                "data", "{\"broadcastId\":" + String.valueOf(broadcast.id) + "}"
                        ),
                        AbstractSession.getDataRequestUrlQS()
                );

                // A task for a different URL is cancelled and its tag removed; its callbacks then
                // fail the tag identity check and are ignored.
                if((null != task) && (!task.isSameUrl(url))) {
                    task.cancel();
                    task = null;
                    setTag(de.gong.base.R.id.tag_image_target, null);
                }
                if(null == task) {
                    task = new GalleryLoadTask(url, this);
                    setTag(de.gong.base.R.id.tag_image_target, task);
                    task.execute(3);
                }
                // Set even when the existing task was kept, so the branch above is skipped until
                // the task reports back.
                aGalleryLoading = true;

                return ;
            }

            // Without a server gallery, a non-empty detail image becomes the only slide.
            if (!TextUtils.isEmpty(broadcast.imageDetail)) {
                aCachedImageUrls = new String[] {broadcast.imageDetail};
                onGalleryChanged(aCachedImageUrls);

                return ;
            }

            // Last resort: the channel image, loaded through ImageTarget and shown in
            // aViewImageAlt by onImageChanged.
            final Channel channel = AbstractSession.getChannelById(aData.broadcast.channelId);

            final String imageName = (null == channel) ? null : channel.getImageFileName(2);
            final Picasso picasso = Picasso.get();

            // A pending Picasso request is cancelled when the channel has no image name or when
            // the target does not match the current image name, so an old channel's image cannot
            // arrive late.
            if(null != imageTarget) {
                if(TextUtils.isEmpty(imageName) || (!imageTarget.equals(imageName))) {
                    picasso.cancelRequest(imageTarget);
                    imageTarget = null;
                }
            }

            if((null == imageTarget) && (!TextUtils.isEmpty(imageName))) {

                imageTarget = new ImageTarget(imageName);
                imageTarget.trigger();
            }
        }

        /**
         * Receives the channel image loaded through ImageTarget; the gallery pager is not
         * involved.
         */
        @Override
        protected void onImageChanged(final Drawable drawable) {

            aViewImageAlt.setImageDrawable(drawable);
        }

        /**
         * Pushes the URLs into the gallery adapter and jumps to the first slide. A null array
         * becomes an empty one, so the adapter never gets null.
         */
        private void onGalleryChanged(@Nullable final String[] urls) {
            if (aImagePager.getAdapter() instanceof GalleryAdapter) {
                ((GalleryAdapter) aImagePager.getAdapter()).setUrls(urls != null ? urls : new String[0]);
            }

            aImagePager.setSelection(0);
            // Visibility is read from aCachedImageUrls; every caller has just stored the same
            // array there.
            aPagerContainer.setVisibility((aCachedImageUrls == null || aCachedImageUrls.length < 1) ? View.GONE : View.VISIBLE);
        }

        /**
         * Binds the broadcast into every section. It can run many times for the same broadcast, so
         * each block either compares a pin field first or just sets state again.
         */
        @Override
        protected void refresh(@NonNull final BroadcastNG broadcast) {

            // Ads are requested before binding; after the first call in an attachment this returns
            // at once.
            onTop();

            triggerGallery(broadcast);

            aViewTitleExtra.setBroadcast(broadcast);

            aViewTimeProgress.setBroadcast(broadcast);

            aViewMoreInfo.setBroadcast(broadcast);

            aViewAfter.setBroadcast(broadcast);
            // Each header copies the visibility its section chose in setBroadcast, so setBroadcast
            // must run before the header is updated.
            aViewAfterHeader.setVisibility(aViewAfter.getVisibility());

            aViewRebroadcasts.setBroadcast(broadcast);
            aViewRebroadcastsHeader.setVisibility(aViewRebroadcasts.getVisibility());

            aViewMoreEpisodes.setBroadcast(broadcast);
            aViewMoreEpisodesHeader.setVisibility(aViewMoreEpisodes.getVisibility());

            // The separator is made INVISIBLE instead of GONE, so the space it takes stays the
            // same.
            if((aViewMoreEpisodes.getVisibility() == View.VISIBLE) || (aViewRebroadcasts.getVisibility() == View.VISIBLE)) {
                aViewMoreEpisodesSeperator.setVisibility(View.VISIBLE);
            } else {
                aViewMoreEpisodesSeperator.setVisibility(View.INVISIBLE);
            }

            // Reference comparison: equal text in new String objects still causes a rebuild, while
            // the same objects skip it.
            if((aTextSeasonInfoSeason != broadcast.season) || (aTextSeasonInfoEpisode != broadcast.episode) || (aTextSeasonInfoEpisodeTitle != broadcast.episodeTitle)) {

                aTextSeasonInfoSeason = broadcast.season;
                aTextSeasonInfoEpisode = broadcast.episode;
                aTextSeasonInfoEpisodeTitle = broadcast.episodeTitle;

                if((null == broadcast.season) && (null == broadcast.episode) && (null == broadcast.episodeTitle)) {
                    aViewSeasonInfo.setVisibility(View.GONE);
                    aViewSeasonInfo.setText(null);
                } else {
                    // pos2 is where the bold prefix ends. For season "2", episode "5" and title
                    // "Pilot", the text is "Staffel 2, Folge 5: Pilot": pos2 is 18 after "Folge
                    // 5", and adding ": " moves it to 19, so the bold span covers "Staffel 2,
                    // Folge 5:".
                    int pos2 = 0;
                    final SpannableStringBuilder text = new SpannableStringBuilder();
                    if(null != broadcast.season) {
                        text.append("Staffel ").append(broadcast.season);
                        pos2 = text.length();
                    }
                    if(null != broadcast.episode) {
                        if(null != broadcast.season) {
                            text.append(", ");
                        }
                        text.append("Folge ").append(broadcast.episode);
                        pos2 = text.length();
                    }
                    if(null != broadcast.episodeTitle) {
                        // With a title but no episode number, "Folge: " is added and pos2 is set
                        // to exclude the trailing space; a title alone gives "Folge: Pilot" with
                        // only "Folge:" in bold.
                        if(null == broadcast.episode) {
                            if(null != broadcast.season) {
                                text.append(", ");
                            }
                            text.append("Folge: ");
                            pos2 = text.length() - 1;
                        } else {
                            if(pos2 > 0) {
                                text.append(": ");
                                pos2 += 1;
                            }
                        }
                        text.append(broadcast.episodeTitle);
                    }
                    // With only an episode title and no season or episode, pos2 is still 6 from
                    // the "Folge:" label, so a bold range always exists when any text was built.
                    if(pos2 > 0) {
                        text.setSpan(
                                aSpanBold, 0,
                                pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    }
                    aViewSeasonInfo.setText(text);
                    aViewSeasonInfo.setVisibility(View.VISIBLE);
                }
            }

            // Reference comparison, as for the season line; a null description hides the view.
            if((aPinDescription != broadcast.description)) {

                aPinDescription = broadcast.description;
                aViewDescription.setText(broadcast.description);
                aViewDescription.setVisibility(
                        (null == broadcast.description) ? View.GONE : View.VISIBLE
                );
            }

            // Persons arrive as a flat array of name/role pairs. Pairs whose role is "Regie" (case
            // ignored) go to the director line, and all other pairs with a non-null name go to
            // templates.
            if(aPinPersons != broadcast.persons) {

                aPinPersons = broadcast.persons;

                final ArrayList<String> templates = new ArrayList<>();

                if(null != aPinPersons) {
                    SpannableStringBuilder regie = null;
                    String name;
                    int pos1 = -1;
                    int i, count;
                    // Example: ["A","Regie","B","Tom","C",null] gives the director line "Regie: A"
                    // and templates [B, Tom, C, null], which turn into "Darsteller: B als Tom, C".
                    for(i = 0, count = aPinPersons.length; i < count; i += 2) {
                        if(((i + 1) < count) && "Regie".equalsIgnoreCase(aPinPersons[i + 1])) {
                            if((null != regie) && (regie.length() > 0)) {
                                regie.append(", ");
                            }
                            if(null == regie) {
                                regie = new SpannableStringBuilder("Regie: ");
                                // pos1 marks the end of the "Regie: " label, which gets the bold
                                // director span; later names are separated by ", ".
                                pos1 = regie.length();
                            }
                            regie.append(aPinPersons[i]);
                        } else {
                            name = aPinPersons[i];
                            if(null != name) {
                                templates.add(name);
                                // A trailing name with no role entry is added alone, which makes
                                // templates odd-sized and triggers the warning below.
                                if(aPinPersons.length > (i + 1)) {
                                    templates.add(aPinPersons[i + 1]);
                                }
                            }
                        }
                    }

                    if((null != regie) && (regie.length() > 1)) {
                        regie.setSpan(
                                aSpanBoldRegie, 0,
                                pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                        aViewPersonRegie.setText(regie);
                        aViewPersonRegie.setVisibility(View.VISIBLE);
                    } else {
                        aViewPersonRegie.setText(null);
                        aViewPersonRegie.setVisibility(View.GONE);
                    }

                    if(templates.size() > 0) {
                        if((templates.size() % 2) != 0) {
                            Log.w(this, "Incomplete person data in broadcast with id: " + String.valueOf(broadcast.id) + " !");
                        }

                        // i is reused as the number of name/role pairs; the span pool is grown to
                        // that size so that index / 2 below is always in range.
                        i = templates.size() / 2;
                        if(aSpansActorsItalic.size() < i) {
                            // The italic asset is tried first; the regular asset is the fallback
                            // when the italic one cannot be loaded.
                            Typeface typeface = TypefaceCache.getAssetTypeface(getContext(), "OpenSans-Regular", Typeface.ITALIC);
                            if(null == typeface) {
                                typeface = TypefaceCache.getAssetTypeface(getContext(), "OpenSans-Regular");
                            }
                            while(aSpansActorsItalic.size() < i) {
                                aSpansActorsItalic.add(new TextStyleSpan(
                                        typeface,
                                        getResources().getColor(R.color.text_color_primary)
                                ));
                            }
                        }

                        final SpannableStringBuilder text = new SpannableStringBuilder();
                        text.append("Darsteller: ");
                        final int pos2 = text.length();
                        text.setSpan(
                                aSpanBoldActors,
                                0, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        );

                        // j only marks whether an entry has been written, so ", " goes before
                        // every actor except the first.
                        for(int j = 0, index = 0, count2 = templates.size(); index < count2; index += 2) {
                            if(0 != j) {
                                text.append(", ");
                            }
                            text.append(templates.get(index));
                            // A null role gives just the name; otherwise " als <role>" is added
                            // with the pair's own italic span. A span object set again on the same
                            // builder would only move, so each pair needs a separate one.
                            if(((index + 1) < count2) && (null != templates.get(index + 1))) {
                                text.append(" ");
                                pos1 = text.length();
                                text.append("als ").append(templates.get(index + 1));
                                text.setSpan(
                                        aSpansActorsItalic.get(index / 2),
                                        pos1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                            }

                            j = 1;
                        }

                        aViewPersonActors.setText(text);
                        aViewPersonActors.setVisibility(View.VISIBLE);
                    } else {
                        aViewPersonActors.setText(null);
                        aViewPersonActors.setVisibility(View.GONE);
                    }
                }
            }

            byte rating;

            // Labels and levels are parallel arrays, compared by reference on the labels. Each
            // known label is matched case-insensitively to its own icon; any other non-empty label
            // goes to the multi view, and when there are several, the last one wins.
            if((aPinStrings != broadcast.ratingsStr)) {
                aPinStrings = broadcast.ratingsStr;
                aPinRatings = broadcast.ratingsInt;
                if (aPinStrings != null && aPinRatings != null && aPinStrings.length > 0 && aPinRatings.length > 0) {
                    for (int i = 0, length = aPinStrings.length; i < length; i++) {
                        Drawable drawRate = null;
                        if ("Humor".equalsIgnoreCase(aPinStrings[i]) && aViewRatingHum != null) {
                            rating = aPinRatings[i];
                            // A level above 0 picks the drawable at that index, so level 2 shows
                            // rating2; level 0 or below clears the icon.
                            drawRate = rating > 0 ? aDrawablesRating[rating] : null;

                            aViewRatingHum.setImageDrawable(drawRate);
                        } else if ("Action".equalsIgnoreCase(aPinStrings[i]) && aViewRatingAct != null) {
                            rating = aPinRatings[i];
                            drawRate = rating > 0 ? aDrawablesRating[rating] : null;

                            aViewRatingAct.setImageDrawable(drawRate);
                        } else if ("Spannung".equalsIgnoreCase(aPinStrings[i]) && aViewRatingSpa != null) {
                            rating = aPinRatings[i];
                            drawRate = rating > 0 ? aDrawablesRating[rating] : null;

                            aViewRatingSpa.setImageDrawable(drawRate);
                        } else if ("Gefühl".equalsIgnoreCase(aPinStrings[i]) && aViewRatingGef != null) {
                            rating = aPinRatings[i];
                            drawRate = rating > 0 ? aDrawablesRating[rating] : null;

                            aViewRatingGef.setImageDrawable(drawRate);
                        } else if (aPinStrings[i] != null && !aPinStrings[i].isEmpty()) {

                            if (aViewRatingTextMulti != null) {
                                aViewRatingTextMulti.setText(aPinStrings[i]);
                            }
                            rating = aPinRatings[i];

                            drawRate = rating > 0 ? aDrawablesRating[rating] : null;

                            aViewRatingMulti.setImageDrawable(drawRate);
                        }
                    }
                }
            }

            // Label ratings and the overall rating text are shown in turn: with label ratings
            // present the level icons appear, otherwise the text line.
            aViewRatingsLevel.setVisibility((aPinStrings != null) ? View.VISIBLE : View.GONE);
            aViewRatingText.setVisibility((aPinStrings != null) ? View.GONE : View.VISIBLE);

            // The overall rating is the low three bits of flags; for example flags 0x1A gives 0x1A
            // & 7 = 2, which sets the monitor drawable to level 2 and, below, gives
            // "Durchschnittlicher Film".
            if(aPinRating != (byte) (broadcast.flags & 7)) {

                aPinRating = (byte) (broadcast.flags & 7);
                if(aPinRating > 0) {
                    aDrawableRatingMonitor.setLevel(aPinRating);
                    aViewRatingMonitor.setImageDrawable(aDrawableRatingMonitor);
                } else {
                    aViewRatingMonitor.setImageDrawable(null);
                }
            }

            // Only levels 1 to 3 have a text; any other value sets the text to null.
            if(aViewRatingText.getVisibility() == View.VISIBLE) {
                String ratingText = null;
                switch(aPinRating) {
                 case 1:
                     ratingText = "Schwacher Film";
                     break;
                 case 2:
                     ratingText = "Durchschnittlicher Film";
                     break;
                 case 3:
                     ratingText = "Empfehlenswerter Film";
                     break;
                }

                aViewRatingText.setText(ratingText);
            }

            // The whole rating block shows when either label ratings or an overall rating exists.
            aViewRatings.setVisibility((aPinStrings != null || aPinRating > 0) ? View.VISIBLE : View.GONE );

            aViewDescriptionHeader.setVisibility(aViewDescription.getVisibility());

            // Share is hidden in flush and by the gallery listener on ad slides, and is shown
            // again on every bind.
            aViewShare.setVisibility(View.VISIBLE);

            // Fact icons show through their selected state: Dolby when either bit of 0x30 is set,
            // live for 0x80, stereo for 0x08 and subtitles for 0x40.
            aViewFactDolby.setSelected((broadcast.flags & 0x30) != 0);
            aViewFactLive.setSelected((broadcast.flags & 0x80) != 0);
            aViewFactStereo.setSelected((broadcast.flags & 0x08) != 0);
            aViewFactSubtitle.setSelected((broadcast.flags & 0x40) != 0);

            // Only the five FSK age levels get their own icon; any other value shows the FSK 0
            // icon unselected.
            switch (broadcast.getFSK()) {
            case 0:
                aViewFactFsk.setImageResource(R.drawable.ic_fsk0);
                aViewFactFsk.setSelected(true);
                break;
            case 6:
                aViewFactFsk.setImageResource(R.drawable.ic_fsk6);
                aViewFactFsk.setSelected(true);
                break;
            case 12:
                aViewFactFsk.setImageResource(R.drawable.ic_fsk12);
                aViewFactFsk.setSelected(true);
                break;
            case 16:
                aViewFactFsk.setImageResource(R.drawable.ic_fsk16);
                aViewFactFsk.setSelected(true);
                break;
            case 18:
                aViewFactFsk.setImageResource(R.drawable.ic_fsk18);
                aViewFactFsk.setSelected(true);
                break;

            default:
                aViewFactFsk.setImageResource(R.drawable.ic_fsk0);
                aViewFactFsk.setSelected(false);
                break;
            }

            // Pager arrows appear only from two images up, since a single slide has nowhere to
            // page to.
            aPagerContainer.setVisibility((aCachedImageUrls != null && aCachedImageUrls.length >= 1) ? View.VISIBLE : View.GONE);
            aViewGalleryNextImage.setVisibility((aCachedImageUrls != null && aCachedImageUrls.length >= 2) ? View.VISIBLE : View.GONE);
            aViewGalleryPrevImage.setVisibility((aCachedImageUrls != null && aCachedImageUrls.length >= 2) ? View.VISIBLE : View.GONE);

            // Two density-independent pixels in physical pixels, for example 6 px at density 3.0.
            float elevationFactor = getContext().getResources().getDisplayMetrics().density * 2;

            // Click listeners are set again on every bind so that they capture the broadcast just
            // bound; a button without a link is disabled and loses its listener.
            if(!TextUtils.isEmpty(broadcast.imdbLink)) {
                aViewBtnImdb.setEnabled(true);
                aViewBtnImdb.setOnClickListener(v -> {
                    if(broadcast != null) {
                        onImdbClicked(broadcast);
                    }
                });
            } else {
                aViewBtnImdb.setOnClickListener(null);
                aViewBtnImdb.setEnabled(false);
            }
            aViewBtnImdb.setElevation(elevationFactor);

            if(!TextUtils.isEmpty(broadcast.streamWSELink)) {
                aViewBtnWSE.setEnabled(true);
                aViewBtnWSE.setOnClickListener(v -> {
                    if(broadcast != null) {
                        onWSEClicked(broadcast);
                    }
                });
            } else {
                aViewBtnWSE.setOnClickListener(null);
                aViewBtnWSE.setEnabled(false);
            }
            aViewBtnWSE.setElevation(elevationFactor);

            // The search button is always active because it only needs the title.
            aViewBtnWiki.setOnClickListener(v -> {
                if(broadcast != null) {
                    onWikiClicked(broadcast);
                }
            });
            aViewBtnWiki.setElevation(elevationFactor);
        }

        /**
         * Puts the holder back into its empty state before it is reused for another broadcast.
         * Clearing the pin fields makes the next refresh rebuild every compared block.
         */
        @Override
        protected void flush() {
            aViewPersonActors.setCollapsed(true);
            aViewPersonActors.setVisibility(View.GONE);
            aViewPersonActors.setText(null);

            aViewPersonRegie.setVisibility(View.GONE);
            aViewPersonRegie.setText(null);

            aViewRebroadcastsHeader.setVisibility(View.GONE);
            aViewRebroadcasts.setCollapsed(true);
            aViewRebroadcasts.setBroadcast(null);

            aViewMoreEpisodesHeader.setVisibility(View.GONE);
            aViewMoreEpisodes.setCollapsed(true);
            aViewMoreEpisodes.setBroadcast(null);

            aViewMoreEpisodesSeperator.setVisibility(View.INVISIBLE);

            aViewImageAlt.setImageDrawable(null);

            // Empties the gallery adapter.
            if (aImagePager.getAdapter() instanceof GalleryAdapter) {
                ((GalleryAdapter) aImagePager.getAdapter()).setUrls();
            }
            // Cancels any running gallery task and drops the tag; a late callback from that task
            // then fails its tag check and leaves the holder alone.
            if (getTag(de.gong.base.R.id.tag_image_target) instanceof GalleryLoadTask) {
                ((GalleryLoadTask) getTag(de.gong.base.R.id.tag_image_target)).cancel();
            }
            setTag(de.gong.base.R.id.tag_image_target, null);
            aGalleryLoading = false;
            aCachedImageUrls = null;
            aGalleryPassed = false;
            aGalleryLoadingFailed = false;

            aViewDescriptionHeader.setVisibility(View.GONE);
            aViewDescription.setVisibility(View.GONE);
            aViewDescription.setCollapsed(true);
            aViewDescription.setText(null);

            aViewRatings.setVisibility(View.GONE);
            aViewRatingsLevel.setVisibility(View.GONE);
            aViewRatingText.setVisibility(View.GONE);

            aPinRatings = null;
            aPinStrings = null;
            aPinRating = 0;

            aViewRatingMonitor.setImageDrawable(null);
            aViewRatingAct.setImageDrawable(null);
            aViewRatingHum.setImageDrawable(null);
            aViewRatingSpa.setImageDrawable(null);
            aViewRatingMulti.setImageDrawable(null);
            aViewRatingGef.setImageDrawable(null);
            aViewRatingTextMulti.setText(null);

            aViewTitleExtra.setBroadcast(null);

            aViewTimeProgress.setBroadcast(null);

            aViewMoreInfo.setBroadcast(null);

            aViewAfter.setBroadcast(null);
            aViewAfterHeader.setVisibility(View.GONE);

            if(null != aPinPersons) {
                aPinPersons = null;
            }

            if(null != aPinDescription) {
                aViewDescription.setVisibility(View.GONE);
                aPinDescription = null;
                aViewDescription.setText(null);
            }

            if((aTextSeasonInfoSeason != null) || (aTextSeasonInfoEpisode != null) || (aTextSeasonInfoEpisodeTitle != null)) {

                aViewSeasonInfo.setVisibility(View.GONE);
                aTextSeasonInfoEpisodeTitle = null;
                aTextSeasonInfoEpisode = null;
                aTextSeasonInfoSeason = null;
                aViewSeasonInfo.setText(null);
            }

            aViewShare.setVisibility(View.GONE);

            if(aTime != 0) {
                aTime = 0;
            }

            // A filled slot's ad view is passed to AdsFactory.onStashSharedAd before the slot is
            // emptied; the null tag marks the slot as free for the next updateAds.
            if(aViewAdTop != null) {
                if(aViewAdTop.getChildCount() > 0) {
                    AdsFactory.onStashSharedAd(aViewAdTop.getChildAt(0));
                }
                aViewAdTop.removeAllViews();
                aViewAdTop.setTag(null);
                aViewAdTop.setVisibility(View.GONE);
            }

            if(aViewAdBottom != null) {
                if(aViewAdBottom.getChildCount() > 0) {
                    AdsFactory.onStashSharedAd(aViewAdBottom.getChildAt(0));
                }
                aViewAdBottom.removeAllViews();
                aViewAdBottom.setTag(null);
                aViewAdBottom.setVisibility(View.GONE);
            }

            if(aViewAdBottom2 != null) {
                if(aViewAdBottom2.getChildCount() > 0) {
                    AdsFactory.onStashSharedAd(aViewAdBottom2.getChildAt(0));
                }
                aViewAdBottom2.removeAllViews();
                aViewAdBottom2.setTag(null);
                aViewAdBottom2.setVisibility(View.GONE);
            }

            aViewFactFsk.setSelected(false);
            aViewFactFsk.setImageResource(R.drawable.ic_fsk0);
            aViewFactDolby.setSelected(false);
            aViewFactLive.setSelected(false);
            aViewFactStereo.setSelected(false);
            aViewFactSubtitle.setSelected(false);

            aViewBtnWiki.setOnClickListener(null);
            aViewBtnWSE.setEnabled(false);
            aViewBtnWSE.setOnClickListener(null);
            aViewBtnWSE.setElevation(0);
            aViewBtnImdb.setEnabled(false);
            aViewBtnImdb.setOnClickListener(null);
            aViewBtnImdb.setElevation(0);
        }

        /**
         * Configuration and attach events both pass the current orientation to arrange.
         */
        @Override
        protected void onConfigurationChanged(final Configuration newConfig) {

            super.onConfigurationChanged(newConfig);

            arrange(newConfig.orientation);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            arrange(getContext().getResources().getConfiguration().orientation);
        }

        /**
         * On detach the ad slots are emptied without stashing and gallery ads are cleared;
         * clearing PFLAG_ADS_LOADED makes the next onTop or draw request ads again.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            if(aViewAdTop != null) {
                aViewAdTop.removeAllViews();
                aViewAdTop.setTag(null);
                aViewAdTop.setVisibility(View.GONE);
            }

            if(aViewAdBottom != null) {
                aViewAdBottom.removeAllViews();
                aViewAdBottom.setTag(null);
                aViewAdBottom.setVisibility(View.GONE);
            }

            if(aViewAdBottom2 != null) {
                aViewAdBottom2.removeAllViews();
                aViewAdBottom2.setTag(null);
                aViewAdBottom2.setVisibility(View.GONE);
            }

            if (aImagePager.getAdapter() instanceof GalleryAdapter) {
                ((GalleryAdapter) aImagePager.getAdapter()).clearAds();
            }

            aFlags &= ~PFLAG_ADS_LOADED;
            // Undoes the setWillNotDraw(true) made when ads were loaded.
            setWillNotDraw(false);
        }

        /**
         * Runs at most once per attachment. With a subscription it empties all slots; otherwise it
         * builds ad targeting from the bound broadcast and fills every free slot. With doLayout
         * true it also measures and lays out the page itself.
         */
        private void updateAds(boolean doLayout) {

            if((aFlags & PFLAG_ADS_LOADED) != 0) {
                return ;
            }
            // The flag is set before any work, so a draw or onTop during ad creation cannot start
            // a second pass.
            aFlags |= PFLAG_ADS_LOADED;
            setWillNotDraw(true);

            if(Application.hasSubscription(getContext())) {
                if(aViewAdTop != null) {
                    aViewAdTop.setVisibility(View.GONE);
                    aViewAdTop.removeAllViews();
                    aViewAdTop.setTag(null);
                }

                if(aViewAdBottom != null) {
                    aViewAdBottom.removeAllViews();
                    aViewAdBottom.setTag(null);
                    aViewAdBottom.setVisibility(View.GONE);
                }

                if(aViewAdBottom2 != null) {
                    aViewAdBottom2.removeAllViews();
                    aViewAdBottom2.setTag(null);
                    aViewAdBottom2.setVisibility(View.GONE);
                }

            } else {
                String keyword = null;
                String keywordGenre = null;
                // Adding ad views would normally request a layout while drawing; the requests are
                // suppressed, and the page is measured and laid out directly below.
                if(doLayout) {
                    aFlags |= PFLAG_SUPPRESS_REQUEST_LAYOUT;
                }

                ArrayList<String> keywordsWwa = new ArrayList<>();
                ArrayList<String> keywordsGam = new ArrayList<>();
                boolean programTitleCheck = false;
                if(aData != null && aData.broadcast != null){
                    keywordGenre = aData.broadcast.genre;
                    // An empty genre string counts as no genre, so no empty targeting value is
                    // sent.
                    if((keywordGenre != null) && (keywordGenre.length() == 0)) {
                        keywordGenre = null;
                    }
                    // Filtered genre ids are turned into singular names joined by ";", for example
                    // "Krimi;Drama"; ids the session cannot resolve are skipped.
                    int[] genreIds = aData.broadcast.getGenreFiltered();
                    if(null != genreIds && genreIds.length > 0) {
                        final StringBuilder buffer = new StringBuilder();
                        Genre genre;
                        for(int id : genreIds) {
                            genre = AbstractSession.getGenreById(id);
                            if((null == genre)) {
                                continue;
                            }
                            if(buffer.length() > 0) {
                                buffer.append(";");
                            }
                            buffer.append(genre.getSingularName());
                        }
                        if(buffer.length() > 0) {
                            keyword = buffer.toString();
                        }
                    }


                    String title = aData.broadcast.getCleanTitle();
                    Channel channel = AbstractSession.getChannelById(aData.broadcast.channelId);
                    if(!TextUtils.isEmpty(title)){
                        // The title check passes when a configured entry is "all programs" or when
                        // the title starts with an entry, with case ignored in both checks.
                        for (String item: ((AppConfig)AppConfig.getInstance()).getProgramTitlesMagenta()) {
                            if(item.equalsIgnoreCase("all programs")
                                    || title.toLowerCase(Locale.ENGLISH).startsWith(item.toLowerCase(Locale.ENGLISH))){

                                programTitleCheck = true;
                                break;
                            }

                        }
                        // Keyword lists are flat key/value pairs, for example ["keyword", title,
                        // "pgname", channel name].
                        keywordsWwa.add("keyword");
                        keywordsWwa.add(title);
                        keywordsGam.add("keyword");
                        keywordsGam.add(title);
                    }
                    if(null != channel) {
                        keywordsWwa.add("pgname");
                        keywordsWwa.add(channel.getNameClean());
                        keywordsGam.add("pgname");
                        keywordsGam.add(channel.getNameClean());
                    }
                }

                // One settings object serves all slots; the position is set again before each
                // AdsExtraData is built from it.
                AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();
                settings.setViewType(aAdsViewType);
                settings.setPageIdentifier(aViewAdTop.getContext().getClass().getSimpleName());
                if (!TextUtils.isEmpty(keyword) || !TextUtils.isEmpty(keywordGenre)) {
                    settings.setCategory(keyword);
                    settings.setGenre(keywordGenre);
                }
                settings.setKeywordsGAM(keywordsGam);
                settings.setKeywordsWWA(keywordsWwa);
                settings.setMatchTitleWWA(programTitleCheck);
                settings.setNeedMatchingTitle(true);

                // Default keywords are also key/value pairs: "page" with the page name, then
                // optional genre, category and share URL pairs.
                settings.setKeywordsDefault(new ArrayList<>());
                settings.getKeywordsDefault().add("page");
                if(!TextUtils.isEmpty(aAdsViewPage)) {
                    settings.getKeywordsDefault().add(aAdsViewPage);
                }
                else {
                    settings.getKeywordsDefault().add("detail");
                }

                if(!TextUtils.isEmpty(keywordGenre)) {
                    settings.getKeywordsDefault().add("genre");
                    settings.getKeywordsDefault().add(keywordGenre);
                }

                if(!TextUtils.isEmpty(keyword)) {
                    settings.getKeywordsDefault().add("category");
                    settings.getKeywordsDefault().add(keyword);
                }

                // Long.MIN_VALUE is treated as having no broadcast id, so no share URL is added
                // then.
                if(aData != null && aData.broadcastId != Long.MIN_VALUE) {
                    settings.getKeywordsDefault().add("tvdirekturl");
                    settings.getKeywordsDefault().add( getContext().getString(R.string.url_detail_share) + aData.broadcastId);
                }

                boolean hasAlreadyAds = false;
                // Only a slot with a null tag is filled; the tag is set to this holder first,
                // which claims the slot until flush or detach clears it.
                if (null != aViewAdTop && aViewAdTop.getTag() == null) {
                    aViewAdTop.setTag(this);
                    aViewAdTop.setVisibility(VISIBLE);
                    settings.setPosition(0);
                    View adView = AdsFactory.createView(getContext(), 0, 131080, null, new AdsExtraData(settings));
                    if (adView != null) {
                        aViewAdTop.addView(adView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    }
                    hasAlreadyAds = true;
                }

                if (null != aViewAdBottom) {
                    if (aViewAdBottom.getTag() == null) {
                        aViewAdBottom.setTag(this);
                        aViewAdBottom.setVisibility(VISIBLE);
                        settings.setPosition(1);
                        View view = AdsFactory.createView(getContext(), 1, 8, null, new AdsExtraData(settings));
                        if (view != null) {
                            aViewAdBottom.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        }
                        hasAlreadyAds = true;
                    }
                }

                // Unlike the other slots, the second bottom slot is shown only when AdsFactory
                // actually returned a view.
                if (null != aViewAdBottom2) {
                    if (aViewAdBottom2.getTag() == null) {
                        aViewAdBottom2.setTag(this);
                        settings.setPosition(2);
                        View view = AdsFactory.createView(getContext(), 2, 8, null, new AdsExtraData(settings));
                        if (view != null) {
                            aViewAdBottom2.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            aViewAdBottom2.setVisibility(VISIBLE);
                        } else {
                            aViewAdBottom2.setVisibility(GONE);
                        }
                        hasAlreadyAds = true;
                    }
                }

                // Because requestLayout was suppressed, the page measures its children at its
                // current exact size and lays them out itself so that the new ad views get a size
                // straight away.
                if((hasAlreadyAds) && (doLayout)) {
                    measureChildren(
                            MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY)
                    );
                    onLayout(false, 0, 0, getWidth(), getHeight());
                }
                if(doLayout) {
                    aFlags &= ~PFLAG_SUPPRESS_REQUEST_LAYOUT;
                }

                // Gallery ads use position 0 and view type 512, the same view type GalleryLoadTask
                // checks when it places ad markers.
                if (aImagePager.getAdapter() instanceof GalleryAdapter) {

                    settings.setPosition(0);
                    settings.setViewType(512);
                    ((GalleryAdapter) aImagePager.getAdapter()).setAdsExtraData( new AdsExtraData(settings) );
                }
            }
        }

        /**
         * Called when this page becomes the top page; it loads ads without the direct layout pass.
         */
        protected void onTop() {

            updateAds(false);
        }

        /**
         * Scrolling is passed on to the inner container, so the holder itself never scrolls.
         */
        @Override
        public void scrollTo(int x, int y) {

            final View view = findViewById(de.gong.base.R.id.container);

            if(null != view) {
                view.scrollTo(x, y);
            }
        }

        /**
         * Every child is placed at the top-left corner at its measured size; the children are
         * stacked, not arranged in a row or column.
         */
        @Override
        protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

            for(int i = 0, count = getChildCount(); i < count; i++) {

                final View view = getChildAt(i);

                view.layout(
                        0, 0,
                        view.getMeasuredWidth(), view.getMeasuredHeight()
                );
            }
        }

        /**
         * Each child is measured with the parent's specs, and the holder takes the largest child
         * width and height without looking at the spec modes.
         */
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

            int width = 0;
            int height = 0;

            for(int i = 0, count = getChildCount(); i < count; i++) {

                final View view = getChildAt(i);

                view.measure(widthMeasureSpec, heightMeasureSpec);
                width = Math.max(width, view.getMeasuredWidth());
                height = Math.max(height, view.getMeasuredHeight());
            }

            setMeasuredDimension(
                    width, height
            );
        }

        /**
         * The first draw after an attach loads ads with the direct layout pass; the check happens
         * before drawing so the ads can appear in the same frame.
         */
        @Override
        protected void dispatchDraw(final Canvas canvas) {

            if((aFlags & PFLAG_ADS_LOADED) == 0) {
                updateAds(true);
            }

            super.dispatchDraw(canvas);
        }

        /**
         * Layout requests are dropped only while updateAds inserts ad views, because it lays out
         * the page itself.
         */
        @Override
        public void requestLayout() {

            if((aFlags & PFLAG_SUPPRESS_REQUEST_LAYOUT) == 0) {
                super.requestLayout();
            }
        }

        private void arrange(final int orientation) {
        }

        /**
         * Opens a Wikipedia search for the encoded title. For the one title named below, the
         * encoded ": " and episode title are added so the search finds the single episode.
         */
        private void onWikiClicked(@NonNull final BroadcastNG broadcast) {

            final String lName = Helper.UrlEncode(broadcast.title);
            final String lEpisode;


            if("Tatort".equalsIgnoreCase(broadcast.title)) {
                lEpisode = Helper.UrlEncode(broadcast.episodeTitle);
            } else {
                lEpisode = null;
            }

            Helper.openLinkExternal("http://de.wikipedia.org/wiki?search=" + lName + (TextUtils.isEmpty(lEpisode) ? "" : (Helper.UrlEncode(": ") + lEpisode)));
        }

        /**
         * Called only when imdbLink is non-empty, since refresh disables the button otherwise.
         */
        private void onImdbClicked(@NonNull final BroadcastNG broadcast) {
            Helper.openLinkExternal(broadcast.imdbLink);
        }

        private void onWSEClicked(@NonNull final BroadcastNG broadcast) {
            if(!TextUtils.isEmpty(broadcast.streamWSELink)) {
                // Tracking parameters are added as a URL fragment to the stream link.
                Helper.openLinkExternal(broadcast.streamWSELink + "#utm_source=tvdirekt&utm_medium=app&utm_campaign=detailspage");
            }
        }
    }

    /**
     * Fetches the list of gallery image names for one broadcast. A callback acts only while the
     * task is still the holder's image-target tag, so cancelled or replaced tasks cannot change
     * the holder.
     */
    private static class GalleryLoadTask extends AbstractHttpClientTask {

        /**
         * Back reference used to write gallery state and to trigger onRefresh.
         */
        private final ProgramDetailHolder mHolder;

        /**
         * Full image URLs from onProcess, possibly with ad markers added in onFinish; null when
         * nothing usable was parsed.
         */
        private String[] mUrls;

        public GalleryLoadTask(final String url, final ProgramDetailHolder holder) {
            super(url);
            mHolder = holder;
        }

        /**
         * Expects a JSON object with a "path" prefix and an "images" array of names; each URL is
         * path + name, so path "p/" and ["a.jpg","b.jpg"] give "p/a.jpg" and "p/b.jpg".
         */
        @Override
        public void onProcess(final InputStream stream) throws IOException {
            final JSONObject json;
            final String path;
            final JSONArray array;
            int i, count;
            try {
                json = new JSONObject(
                        StreamUtil.getContent(stream)
                );
                path = json.getString("path");
                if(null == path) {
                    return ;
                }

                array = json.getJSONArray("images");
                if(null == array) {
                    return ;
                }

                String[] secondaryUrls = new String[array.length()];
                for(i = 0, count = secondaryUrls.length; i < count; i++) {
                    String name = array.getString(i);
                    if(name == null) {
                        // A null name ends parsing with mUrls left null, which onFinish then
                        // treats as a failure.
                        return;
                    }
                    secondaryUrls[i] = path + name;
                }

                mUrls = secondaryUrls;
            } catch (JSONException e) {

                // JSON errors are recorded as a processing error and rethrown as IOException, so
                // the base task's error path runs.
                setProcessingError(true);
                Log.e(this, e);
                throw new IOException();
            }
        }

        @Override
        protected void onFailure(final int result, final int responseCode, final Throwable error) {

            // A callback from a replaced or cancelled task is ignored.
            if(this != mHolder.getTag(de.gong.base.R.id.tag_image_target)) {

                return ;
            }
            Log.w("IMAGE", "Gallery loading task on Failure()");

            mHolder.setTag(de.gong.base.R.id.tag_image_target, null);

            // Setting the failed flag makes the next triggerGallery fall back to the detail image;
            // it stops further requests until flush resets it.
            mHolder.aGalleryLoadingFailed = true;
            mHolder.aGalleryLoading = false;
            mHolder.aCachedImageUrls = null;

            // Holder fields and views are touched on the main thread only, so a call from another
            // thread posts onRefresh instead of running it directly.
            if(mHolder.getContext().getMainLooper().getThread() != Thread.currentThread()) {
                mHolder.post(mHolder::onRefresh);
                return ;
            }

            mHolder.onRefresh();
        }

        @Override
        public void onFinish() {

            if(this != mHolder.getTag(de.gong.base.R.id.tag_image_target)) {

                return ;
            }
            Log.w("IMAGE", "Gallery loading task on Finish()");


            // A failed request, a missing list or an empty list all go through onFailure, so the
            // detail image fallback is used.
            if(isFailure() || (null == mUrls) || (mUrls.length == 0)) {

                onFailure(0, 0, null);
                return ;
            }


            // Clearing the tag first means any later callback from this task will fail the
            // identity check.
            mHolder.setTag(de.gong.base.R.id.tag_image_target, null);

            // Ad markers are added only to galleries of at least the configured minimum size. Each
            // marker goes before the image at the same index, so with four images and an ad at
            // position 2 the list becomes [u0, u1, ad, u2, u3].
            if(mUrls.length >= AbstractAppConfig.getMinGallerySizeToShowAd()) {
                ArrayList<String> res = new ArrayList<>();
                for (int i = 0; i < mUrls.length; i++) {
                    if(AdsFactory.hasAdViewAtPosition(i, 512)) {
                        res.add("pit://ad");
                    }
                    res.add(mUrls[i]);
                }
                mUrls = res.toArray(new String[]{});
            }

            mHolder.aGalleryLoading = false;
            // The cached array is what triggerGallery shows on the next refresh, and the pager and
            // arrow visibility in refresh depend on its length.
            mHolder.aCachedImageUrls = mUrls;

            if(mHolder.getContext().getMainLooper().getThread() != Thread.currentThread()) {
                mHolder.post(mHolder::onRefresh);
                return ;
            }

            mHolder.onRefresh();

        }

    }
}
