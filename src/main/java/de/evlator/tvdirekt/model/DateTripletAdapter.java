/*
 * Shows only the first three date entries: today, tomorrow and the day after tomorrow.
 */
package de.evlator.tvdirekt.model;

import android.content.Context;

public class DateTripletAdapter extends DateAdapter {

  public DateTripletAdapter(Context context) {
    super(context);
  }

  @Override
  public int getCount() {
    return 3;
  }
  
}
