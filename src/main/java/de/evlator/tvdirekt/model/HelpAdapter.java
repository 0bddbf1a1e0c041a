/*
 * Supplies help pages, each pairing a title, a description and an image taken by position from
 * three parallel resource-id tables. The constructor reads all titles and descriptions once. Where
 * a description holds a doubled plus or minus marker, it covers that marker with a shrunken add or
 * delete icon through the nested ImageSpan. getView binds the prepared texts and image by
 * position, and only the last page shows a button that opens the contact view of the hosting
 * activity.
 */
package de.evlator.tvdirekt.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.tvdirekt.app.AbstractTVDirektActivity;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

public class HelpAdapter extends BaseAdapter
{
    private CharSequence[] descriptionSequences;
    private CharSequence[] titleSequences;
    /**
     * Index i of imageIds, descriptionIds and titleIds describes the same page, so the three
     * tables must keep equal length and order; getCount uses the length of titleIds.
     */
    private static final int[] imageIds =
        {
            R.drawable.help_image_1,
            R.drawable.help_image_3,
            R.drawable.help_image_4,
            R.drawable.help_image_5,
            R.drawable.help_image_6,
            R.drawable.help_image_7,
            R.drawable.help_image_8,
            R.drawable.help_image_9
        };
    private static final int[] descriptionIds =
        {
            R.string.help_description_1,
            R.string.help_description_3,
            R.string.help_description_4,
            R.string.help_description_5,
            R.string.help_description_6,
            R.string.help_description_7,
            R.string.help_description_8,
            R.string.help_description_9
        };
    private static final int[] titleIds =
        {
            R.string.help_title_1,
            R.string.help_title_3,
            R.string.help_title_4,
            R.string.help_title_5,
            R.string.help_title_6,
            R.string.help_title_7,
            R.string.help_title_8,
            R.string.help_title_9
        };

    /**
     * Image span that shrinks its drawable to 70 percent of the intrinsic size, so the add or
     * delete icon fits inside the description text.
     */
    private static class ImageSpan extends android.text.style.ImageSpan
    {
        private Drawable drawable;

        public ImageSpan(Context context, int resourceId)
        {
            super(context, resourceId);
        }

        @Override
        public Drawable getDrawable()
        {
            Drawable rv;

            // The scaled drawable is built once and cached; a 48 by 48 icon gets bounds 0,0 to
            // 34,34, since 48 times 0.7 is 33.6 and rounds to 34. A null result is not kept, so
            // the next call asks the superclass again.
            if ((rv = drawable) == null)
            {
                if ((rv = super.getDrawable()) != null)
                    rv.setBounds(0, 0, Math.round(rv.getIntrinsicWidth() * 0.7f),
                                       Math.round(rv.getIntrinsicHeight() * 0.7f));

                drawable = rv;
            }

            return rv;
        }
    }

    public HelpAdapter(final Context context)
    {
        CharSequence o;
        Resources r;
        int i;

        r = context.getResources();
        titleSequences = new CharSequence[titleIds.length];

        for (i=0; i < titleIds.length; i++)
            titleSequences[i] = r.getText(titleIds[i]);

        descriptionSequences = new CharSequence[descriptionIds.length];

        for (i=0; i < descriptionIds.length; i++)
        {
            int index;
            int imageId;

            // Only the first plus is examined, and a minus is searched for only when the text has
            // no plus at all; a lone sign yields no icon and the description stays as read.
            descriptionSequences[i] = o = r.getText(descriptionIds[i]);

            // a "++" or "--" marker in the description is replaced by the matching icon
            if ((index = Helper.indexOf(o, '+')) >= 0)
                imageId = ((index+1) != o.length()) && (o.charAt(index+1) == '+') ? de.gong.base.R.drawable.settings_child_add : 0;
            else if ((index = Helper.indexOf(o, '-')) >= 0)
                imageId = ((index+1) != o.length()) && (o.charAt(index+1) == '-') ? de.gong.base.R.drawable.settings_child_delete : 0;
            else
                imageId = 0;

            if (imageId != 0)
            {
                final SpannableStringBuilder sb;

                // Text that is already a SpannableStringBuilder is styled in place; anything else,
                // such as a plain String or Spanned, is copied into a new builder first.
                sb  = o instanceof SpannableStringBuilder ? (SpannableStringBuilder)o : new SpannableStringBuilder(o);
                // The span covers index and index+1, exactly the two marker characters, so the
                // icon is drawn in their place; for "Tap ++ to add" index is 4 and the span runs
                // from 4 to 6.
                sb.setSpan(new ImageSpan(context, imageId), index, index+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                descriptionSequences[i] = sb;
            }
        }
    }

    @Override
    public Object getItem(int position) {return null;}

    @Override
    public long getItemId(int position) {return position;}

    @Override
    public int getCount() {return titleIds.length;}

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView titleTextView;
        TextView infoTextView;
        ImageView symbolImageView;
        View rv;

        if ((rv = convertView) == null)
            rv = View.inflate(parent.getContext(), R.layout.frame_help_page, null);

        titleTextView = rv.findViewById(de.gong.base.R.id.item_title);
        infoTextView = rv.findViewById(de.gong.base.R.id.item_description);
        titleTextView.setText(titleSequences[position]);
        infoTextView.setText(descriptionSequences[position]);

        symbolImageView = rv.findViewById(de.gong.base.R.id.item_image);
        symbolImageView.setImageResource(imageIds[position]);

        // Only the last page shows the contact button; the others must hide it explicitly, because
        // a recycled view may come from the last page with the button still visible.
        if (position == (getCount () - 1))
        {
            final TextView contactButton = rv.findViewById(de.gong.base.R.id.item_button_1);
            contactButton.setVisibility(View.VISIBLE);

            contactButton.setOnClickListener(new View.OnClickListener()
                {
                    // The button's context is cast to AbstractTVDirektActivity, so the click works
                    // only when the page views are inflated inside such an activity.
                    void start()
                    {
                        ((AbstractTVDirektActivity)contactButton.getContext()).onShowKlackView(KlackViewEnum.contact);
                    }

                    @Override
                    public void onClick(View v)
                    {
                        start();
                    }
                });
        }
        else
        {
            {
                final View contactButton = rv.findViewById(de.gong.base.R.id.item_button_1);
                contactButton.setVisibility(View.GONE);
            }
        }

        return rv;
    }
}
