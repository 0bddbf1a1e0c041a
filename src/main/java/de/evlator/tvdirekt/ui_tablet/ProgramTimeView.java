/*
 * Draws a header strip that never scrolls. It shows the formatted day and time of getDate(), then
 * either the genre name (type 6) or the first row's channel name (type 1). A "Danach" label is
 * added when there is no data or the data is of type 2. textPaint is a copy of aTextPaint taken at
 * construction, so its colour can change without touching the time text.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.gong.base.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.base.ui.util.MetricUtil;
import de.evlator.tvdirekt.util.CalendarUtil;

public class ProgramTimeView extends AbstractTimeView {

	private TextPaint textPaint;
	private int aImageWidth;
	
	public ProgramTimeView(Context context, AttributeSet attr) {
		super(context, attr);
		// 160 dp in pixels, for example 320 at density 2.
		aImageWidth = Math.round(getResources().getDisplayMetrics().density * 160);
		textPaint = new TextPaint(aTextPaint);	
	}

	public ProgramTimeView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		aImageWidth = Math.round(getResources().getDisplayMetrics().density * 160);
		textPaint = new TextPaint(aTextPaint);	

	}

	@Override
	protected int getScrollMaxX() {
		return 0;
	}

	@Override
	protected int getScrollMaxY() {
		return 0;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		final int time = getDate();

        // The "Danach" offset centres the space left after one image width (two in landscape),
        // then moves past one image width. Example: width 1200, aShiftLeft 100, landscape,
        // aImageWidth 320 gives (1200 - 100 - 640) / 2 + 320 = 550.
        final int startText = (getWidth() - aShiftLeft - (isLandscape ? 2 * aImageWidth : aImageWidth))/2 + aImageWidth;
		final String text = CalendarUtil.formatDayTimeSelection(getContext(), time, aTimeHint);

		final int left = MetricUtil.dpToPx(5, getContext());
		// aTextBounds is shared by every measurement in this method. Its right edge is read into
		// timeTextWidth here, before later measurements overwrite it.
		aTextPaint.getTextBounds(text, 0, text.length(), aTextBounds);

        int timeTextWidth = aTextBounds.right;
		// Centres the text box vertically and subtracts its top (negative above the baseline) to
		// get a baseline. The 5 dp value held in left then moves it further down.
		final float posY = (getHeight() - aTextBounds.height()) / 2f - aTextBounds.top + left;

        canvas.drawText(text,//
                aShiftLeft - aTextBounds.left,//
                posY,//
                aTextPaint);

        //draw genre or channel name
        textPaint.setColor(getResources().getColor(R.color.darkestgray));
        if(aData != null && aData.type == 6){
            Genre genre = AbstractSession.getGenreById(aData.genre);
            if(genre != null){
               String genreText = genre.getNameClean();
                textPaint.getTextBounds(genreText, 0, genreText.length(), aTextBounds);
                // The second label starts 10 pixels after the time text's right edge, on the same
                // baseline.
                canvas.drawText(genreText,//
                        aShiftLeft +timeTextWidth + 10,//
                        posY,//
                        textPaint);
            }

        }else if(aData != null && aData.type == 1 && aData.rows != null && aData.rows.length > 0 && aData.rows[0] != null) {
            // The guards above make sure a first row exists before its channel id is read.
            Channel channel = AbstractSession.getChannelById(aData.rows[0].channelId);
            if(channel != null){
                String channelText = channel.getNameClean();
                textPaint.getTextBounds(channelText, 0, channelText.length(), aTextBounds);
                canvas.drawText(channelText,//
                        aShiftLeft +timeTextWidth + 10,//
                        posY,//
                        textPaint);
            }
        }

        //draw "Danach" header
        if(aData == null || aData.type == 2) {
            final String textNach = "Danach";
            aTextPaint.getTextBounds(textNach, 0, textNach.length(), aTextBounds);

            // Uses the same baseline as the time text, at the offset computed as startText.
            canvas.drawText(textNach,//
                    aShiftLeft - aTextBounds.left + startText,//
                    posY,//
                    aTextPaint);
        }

	}

}
