package de.evlator.tvdirekt.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dalvodex.tvdirekt.R;

public class DotAdapter extends BaseAdapter {
  private int mCount;
  public DotAdapter() {
  }
  public DotAdapter(final int count) {
    setCount(count);
  }

  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getCount()
   */
  @Override
  public int getCount() {
    return mCount;
  }

  /**
   * @param count the count to set
   */
  public void setCount(final int count) {
    // Negative counts are ignored, and an unchanged count triggers no refresh.
    if (count >= 0 && mCount != count) {
      mCount = count;
      notifyDataSetChanged();
    }
  }

  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getItem(int)
   */
  @Override
  public Object getItem(final int position) {
    return position;
  }

  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getItemId(int)
   */
  @Override
  public long getItemId(final int position) {
    return position;
  }

  /**
   * {@inheritDoc}
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(int position, View convertView, final ViewGroup parent) {
    // All dots use the same image, so a recycled view needs no update.
    if (convertView == null) {
      final ImageView imageView = new ImageView(parent.getContext());
      {// does not respect position -> would need to change image beside creating a new view
        imageView.setImageResource(R.drawable.highlight_dot);
      }
      convertView = imageView;
    }
    return convertView;
  }

}
