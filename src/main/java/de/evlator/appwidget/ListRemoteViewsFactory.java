/*
 * Supplies the rows of the widget list. getItems lazily builds one WidgetItem per configured entry
 * from resources. getViewAt renders each item's label into a cached bitmap, picks the highlighted
 * layout for the first row, and attaches a fill-in intent carrying the row's paramIdx, which
 * merges into the template set by BaseAppWidgetProvider. onDestroy drops the items so the next
 * access rebuilds them along with their bitmaps.
 */
package de.evlator.appwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.gong.base.R;
import de.evlator.ui.util.TypefaceCache;

class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static class WidgetItem {
        String text;
        Bitmap bitmap;
        int paramIdx;

        WidgetItem(String text, int paramIdx) {
            this.text = text;
            this.paramIdx = paramIdx;
        }
    }


    private Context aContext;
    private WidgetItem[] aItems;

    ListRemoteViewsFactory(Context context, Intent intent) {
        aContext = context;
    }

    @Override
    public void onCreate() {
    }

    /**
     * Checks once without the lock and again inside it, so concurrent callers build the array only
     * once. The string array must hold at least appwidget_list_item_count entries or the loop
     * throws.
     */
    private WidgetItem[] getItems() {
        WidgetItem[] aItems = this.aItems;
        if(aItems == null) {
            synchronized(this) {
                aItems = this.aItems;
                if(aItems == null) {
                    int item_count = aContext.getResources().getInteger(R.integer.appwidget_list_item_count);
                    WidgetItem arr[] = new WidgetItem[item_count];
                    String[] texts = aContext.getResources().getStringArray(R.array.array_btn_text);
                    for(int i = 0; i < item_count; i++) {
                        // paramIdx is position plus one, matching the 1-based EXTRA_APPWIDGET_*
                        // constants.
                        arr[i] = new WidgetItem(texts[i], i+1);
                    }
                    aItems = this.aItems = arr;
                }
            }
        }
        return aItems;
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
        synchronized(this) {
            aItems = null;
        }
    }

    @Override
    public int getCount() {
        return getItems().length;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        WidgetItem item = getItems()[i];
        RemoteViews oRemoteView;
        // These two layouts are why getViewTypeCount returns 2.
        if(item.paramIdx != BaseAppWidgetProvider.EXTRA_APPWIDGET_TIME_NOW) {
            oRemoteView = new RemoteViews(aContext.getPackageName(), R.layout.widget_list_item);
        } else {
            oRemoteView = new RemoteViews(aContext.getPackageName(), R.layout.widget_list_item_selected);
        }

        // Reuses the rendered bitmap across calls and redraws it only when none exists or it was
        // recycled.
        if(item.bitmap == null || item.bitmap.isRecycled()) {
            float size = aContext.getResources().getDisplayMetrics().density;
            TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
            p.setTypeface(TypefaceCache.getAssetTypeface(aContext, aContext.getString(R.string.appWidgetFont), Typeface.NORMAL));
            // Text size is 12 or 14 scaled by density, for example 28 px for a non-Streaming label
            // at density 2.
            p.setTextSize((TextUtils.equals(item.text, "Streaming") ? 12.f : 14.f) * size);
            p.setColor(Color.WHITE);
            Rect rect = new Rect();
            p.getTextBounds(item.text, 0, item.text.length(), rect);
            // With bounds left 1, top -20, right 51, bottom 5, the bitmap is 50 by 30 and the
            // baseline sits at y 25, so the glyphs span y 5 to 30 with the descender kept inside.
            Bitmap aBitmap = Bitmap.createBitmap(rect.width(), rect.height()+rect.bottom, Bitmap.Config.ARGB_8888);
            Canvas aCanvas = new Canvas(aBitmap);
            aCanvas.drawText(item.text, -rect.left, -rect.top+rect.bottom, p);
            item.bitmap = aBitmap;
        }

        oRemoteView.setImageViewBitmap(R.id.widget_item_text, item.bitmap);


        // setup sub item intents
        // Attention: the OnClick event can just be modified within a pending-template
        Intent oIntentTips = new Intent();
        Bundle oBundle = new Bundle();
        oBundle.putInt(BaseAppWidgetProvider.EXTRA_APPWIDGET_PARAM_ONCLICK, item.paramIdx);
        oIntentTips.putExtras(oBundle);

        oRemoteView.setOnClickFillInIntent(R.id.widget_item_text, oIntentTips);

        return oRemoteView;
    }


    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, and they stay stable because the item list is fixed once built.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
