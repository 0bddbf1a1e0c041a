/*
 * Draws a vertical column of channel logos, one row per entry in aData.rowChannelIds, with
 * dividers between rows, and scrolls only vertically. A row's position comes either from fixed
 * rows (index times aRowHeight) or, when aBroadcastBottomPositions is set, from per-row bottom
 * edges, with each row taking the aRowHeight pixels above its bottom. For data of type 1 only the
 * first channel is drawn and vertical scrolling is pinned to zero. updateBounds sizes each
 * drawable in row-local coordinates, so onDraw and invalidateDrawable shift it by the row top plus
 * aShiftTop. setData subscribes to data of types 5, 6 and 7 so their updates trigger a redraw.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.engine.graphics.GraphicUtils;
import de.evlator.ui.util.TextLayoutHelper;

public class ProgramChannelView extends AbstractChannelView implements IBroadcastDataNGListener {

	public ProgramChannelView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}
	public ProgramChannelView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	@Override
	protected int getScrollMaxX() {
		// The column never scrolls sideways.
		return 0;
	}

	@Override
	protected int getScrollMaxY() {
		// Type 1 shows a single row, so there is no vertical range.
		if(aData != null && aData.type == 1) {
			return 0;
		}
		if(aBroadcastBottomPositions != null) {
			// The last bottom edge gives the content height, but a last entry of -1 is passed over
			// for the one before it, so the array then needs two entries. Example: bottoms {50,
			// 120, -1}, height 100 and aShiftTop 10 give 120 - 100 + 10 = 30.
			if(aBroadcastBottomPositions[aBroadcastBottomPositions.length - 1] != -1) {
				return aBroadcastBottomPositions[aBroadcastBottomPositions.length - 1] - getHeight() + aShiftTop;
			}
			return aBroadcastBottomPositions[aBroadcastBottomPositions.length - 2] - getHeight() + aShiftTop;
		}
		// Example: 8 rows of 50 in a 300 pixel high view with aShiftTop 10 give 400 - 300 + 10 =
		// 110.
		return getItemCount() * aRowHeight - getHeight() + aShiftTop;
	}

	@Override
	public void scrollTo(int x, int y) {
		// X is forced to 0 and Y is forced to 0 for type 1, matching the two scroll maxima above.
		super.scrollTo(0, aData == null || aData.type != 1 ? y : 0);
	}

	@Override
	public void invalidateDrawable(Drawable dr) {
		// A drawable can sit in several rows when a channel id repeats, so each matching row is
		// repainted. Its bounds are row-local and are shifted onto that row. Drawables with empty
		// bounds are not sized yet and are skipped.
		if(//
			aData != null//
			&& !dr.getBounds().isEmpty() //
		) {
			final int index = aDrawables.indexOfValue(dr);
			if(index >= 0) {
				final int key = aDrawables.keyAt(index);
				final Rect bounds = dr.getBounds();
				// aRect becomes the visible window in content coordinates, offset by the shift
				// values.
				aRect.set(//
					getScrollX() + aShiftLeft,//
					getScrollY() + aShiftTop,//
					getScrollX() + getWidth() + aShiftLeft,//
					getScrollY() + getHeight() + aShiftTop//
				);
				// With fixed row heights only rows inside the visible window are checked (with per-row
				// bottom positions every row is). Example: aRowHeight 50, visible
				// top 120 and bottom 330 give rows 2 up to (but not including) 7, clamped to the
				// row count.
				int min = aBroadcastBottomPositions != null ? 0 : Math.max(0, aRect.top / aRowHeight);
				int max = aBroadcastBottomPositions != null ? aData.rowChannelIds.length : Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aData.rowChannelIds.length);
				// minY and maxY track the top and bottom of the current fixed row as the loop
				// advances. They are ignored when per-row bottoms exist.
				int minY = min * aRowHeight;
				int maxY = minY + aRowHeight;
				for(; min < max; min ++, minY = maxY, maxY += aRowHeight) {
					if(aData.rowChannelIds[min] == key) {
						// Example with per-row bottoms: a bottom of 170, aRowHeight 50 and
						// aShiftTop 10 give a row top of 130.
						final int rowTop = (aBroadcastBottomPositions != null ? aBroadcastBottomPositions[min] - aRowHeight : minY) + aShiftTop;
						invalidate(//
							bounds.left,//
							bounds.top + rowTop,//
							bounds.right,//
							bounds.bottom + rowTop//
						);
					}
				}
			}
		}
		// The base handling still runs after the row repaints.
		super.invalidateDrawable(dr);
	}

	@Override
	protected void updateBounds(Drawable dr) {
		// The drawable is scaled down to fit the content width minus both margins and one row
		// height. It is then centred horizontally inside the margins and vertically within a row
		// starting at 0. Example: content width 200, aMargin 10 and a scaled width of 160 put the
		// left edge at padding + 10 + 10.
		final int w = dr.getIntrinsicWidth();
		final int h = dr.getIntrinsicHeight();
		final int width = getWidth() - getPaddingLeft() - getPaddingRight();
		final int l = getPaddingLeft();
		final float f = GraphicUtils.measureScaleDown(width - aMargin * 2, aRowHeight, w, h);
		final int w2 = Math.round(w * f);
		final int h2 = Math.round(h * f);
		final int l2 = l + (int)((width - aMargin * 2 - w2) / 2f) + aMargin;
		final int t2 = (int)((aRowHeight - h2) / 2f);
		dr.setBounds(l2, t2, l2 + w2, t2 + h2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(aData != null) {
			// Only drawing that touches the current clip is done, and nothing is drawn when the
			// clip is empty.
			canvas.getClipBounds(aRect);
			if(!aRect.isEmpty()) {
				final int w = getWidth() - getPaddingLeft() - getPaddingRight();
				final int l = getPaddingLeft();
				// Type 1 draws only the first channel, at the top of the view.
				if(aData.type == 1) {
					if(aData.rowChannelIds.length > 0) {
						final Channel channel = AbstractSession.getChannelById(aData.rowChannelIds[0]);
						if(channel != null) {
							// A logo is preferred. Without one, the cleaned channel name is laid
							// out in a box one row high and the view's width wide, each minus two
							// margins.
							final Drawable logo = getChannelDrawable(channel);
							if(logo != null) {
								canvas.save();
								canvas.translate(0, aShiftTop);
								logo.draw(canvas);
								canvas.restore();
							} else if(//
								channel.getNameClean() != null//
								&& channel.getNameClean().length() > 0 //
							) {
								aTextLayout = TextLayoutHelper.layout(channel.getNameClean(), //
									aTextPaint, //
									getWidth() - aMargin * 2, //
									aRowHeight - aMargin * 2, //
									Layout.Alignment.ALIGN_NORMAL, //
									1f,//
									1f,//
									false//
								);
								if(aTextLayout != null) {
									canvas.save();
									canvas.translate(getWidth() / 2f, getHeight() / 2 + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
									aTextLayout.draw(canvas);
									canvas.restore();
								}
							}
						}
					}
				} else {
					// Rows outside the clip are skipped. Each remaining row draws its dividers and
					// then the logo or the name.
					for(int row = 0; row < aData.rowChannelIds.length; row ++) {
						if(aBroadcastBottomPositions != null) {
							// Here a row spans from the previous row's bottom (0 for the first
							// row) to its own bottom.
							if(//
								aRect.intersects(//
									0,//
									(row == 0 ? 0 : aBroadcastBottomPositions[row - 1]) + aShiftTop,//
									getWidth(),//
									aBroadcastBottomPositions[row] + aShiftTop//
								)//
							) {
								// One divider goes at the row's top (bottom minus aRowHeight) and
								// one at its bottom, the latter shifted by
								// aDividerVerticalCorrection.
								if(aDivider != null) {
									aDivider.setBounds(//
										l,//
										aBroadcastBottomPositions[row] - aRowHeight + aShiftTop,//
										l + w,//
										aBroadcastBottomPositions[row] - aRowHeight + aDivider.getIntrinsicHeight() + aShiftTop//
									);
									aDivider.draw(canvas);
									aDivider.setBounds(//
										l,//
										aBroadcastBottomPositions[row] + aShiftTop + aDividerVerticalCorrection,//
										l + w,//
										aBroadcastBottomPositions[row] + aDivider.getIntrinsicHeight() + aShiftTop + aDividerVerticalCorrection//
									);
									aDivider.draw(canvas);
								}
								final Channel channel = AbstractSession.getChannelById(aData.rowChannelIds[row]);
								if(channel != null) {
									final Drawable logo = getChannelDrawable(channel);
									if(logo != null) {
										canvas.save();
										canvas.translate(0, aBroadcastBottomPositions[row] - aRowHeight + aShiftTop);
										logo.draw(canvas);
										canvas.restore();
									} else if(//
										channel.getNameClean() != null//
										&& channel.getNameClean().length() > 0 //
									) {
										aTextLayout = TextLayoutHelper.layout(channel.getNameClean(), //
											aTextPaint, //
											getWidth() - aMargin * 2, //
											aRowHeight - aMargin * 2, //
											Layout.Alignment.ALIGN_NORMAL, //
											1f,//
											1f,//
											false//
										);
										if(aTextLayout != null) {
											canvas.save();
											canvas.translate(getWidth() / 2f, aBroadcastBottomPositions[row] - aRowHeight + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
											aTextLayout.draw(canvas);
											canvas.restore();
										}
									}
								}
							}
						} else {
							// The tested area reaches one divider height past the row, so a clip
							// covering only the divider below still repaints it.
							if(//
								aRect.intersects(//
									0,//
									aRowHeight * row + aDividerVerticalCorrection + aShiftTop,//
									getWidth(),//
									aRowHeight * (row + 1) + aDividerHeight + aDividerVerticalCorrection + aShiftTop//
								)//
							) {
								if(aDivider != null) {
									// Only the first row needs a top divider. Every other row's
									// top is the bottom divider drawn by the row above.
									if(row == 0) {
										aDivider.setBounds(//
											l,//
											aDividerVerticalCorrection + aShiftTop,//
											l + w,//
											aDividerVerticalCorrection + aShiftTop + aDivider.getIntrinsicHeight()//
										);
										aDivider.draw(canvas);
									}
									aDivider.setBounds(//
										l,//
										aRowHeight * (row + 1) + aDividerVerticalCorrection + aShiftTop,//
										l + w,//
										aRowHeight * (row + 1) + aDividerVerticalCorrection + aDivider.getIntrinsicHeight() + aShiftTop//
									);
									aDivider.draw(canvas);
								}
								final Channel channel = AbstractSession.getChannelById(aData.rowChannelIds[row]);
								if(channel != null) {
									final Drawable logo = getChannelDrawable(channel);
									if(logo != null) {
										canvas.save();
										canvas.translate(0, aRowHeight * row + aShiftTop);
										logo.draw(canvas);
										canvas.restore();
									} else if(//
										channel.getNameClean() != null//
										&& channel.getNameClean().length() > 0 //
									) {
										aTextLayout = TextLayoutHelper.layout(channel.getNameClean(), //
											aTextPaint, //
											getWidth() - aMargin * 2, //
											aRowHeight - aMargin * 2, //
											Layout.Alignment.ALIGN_NORMAL, //
											1f,//
											1f,//
											false//
										);
										if(aTextLayout != null) {
											canvas.save();
											canvas.translate(getWidth() / 2f, aRowHeight * row + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
											aTextLayout.draw(canvas);
											canvas.restore();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onBroadcastDataStart(BroadcastDataNG data) {
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG data) {
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data) {
		// Only updates for the data being shown cause a redraw.
		if(aData == data) {
			invalidate();
		}
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG data, String code, int count) {
	}

	@Override
	public void setData(BroadcastDataNG data) {
		// Listeners are swapped only when the data object changes, so the same object is never
		// added twice. Only types 5, 6 and 7 are subscribed.
		if(aData != data) {
			if(aData != null && (aData.type == 6 || aData.type == 5 || aData.type == 7)) {
				aData.removeListener(this);
			}
			if(data != null && (data.type == 6 || data.type == 5 || data.type == 7)) {
				data.addListener(this);
			}
		}
		// The base class receives the data on every call, even when it is unchanged.
		super.setData(data);
	}

}
