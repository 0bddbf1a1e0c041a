/*
 * Base list adapter whose rows are long ids, with each id also serving as the stable row id. When
 * the id list is replaced, setItems records the new positions of old ids that are still present.
 * It calls notifyDataSetChanged while that record is live and clears it afterwards. This lets
 * subclasses calling skip during the refresh tell which positions hold an item that was already
 * shown. patchUrl lets subclasses pass URLs through the hosting activity when it is an
 * AbstractEPGActivity.
 */
package de.evlator.tvdirekt.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;

import de.evlator.gong.app.AbstractEPGActivity;

public abstract class AbstractDetailsAdapter extends BaseAdapter {

	private long[] mItems;
	
	private int[] mSkip;

	AbstractDetailsAdapter(final long ... aItems) {
		super();
		
		mItems = aItems;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Long getItem(final int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(final int position) {
		return mItems[position];
	}
	
    public void setItems(final long ... aItems) {
    	// Cleared first, so a call that finds no shared ids leaves skip returning false.
    	mSkip = null;
    	
    	if ( mItems.length > 0 ) {
    		final int C = mItems.length;
    		
    		// prepare array
    		final int[] LIST = new int[C];
    		// i counts matches, and LIST holds the new positions of matched old ids in old-list
    		// order. For example, old {5,7,9} and new {9,5} give LIST {1,0,-1}.
    		int i = 0;
    		
    		// step through old ids
    		main:
    			for ( final long ID : mItems ) {
    				// step through new ids
    				for ( int p = 0; p < aItems.length; ++p ) {
    					// equal?
    					if ( ID == aItems[p] ) {
    						// found position
    						LIST[i++] = p;
    						// break
    						break;
    					}
    				}
    				
    				// all found?
    				if ( C == i ) {
    					break main;
    				}
    			}
    		
    		// has found?
    		if ( i > 0 ) {
    			// fill up
    			while ( i < C ) {
    				// -1 fills the unused slots so they match no position of zero or above.
    				LIST[i++] = -1;
    			}
    			
    			// store
    			mSkip = LIST;
    		}
    	}
    	
    	mItems = aItems;
    	notifyDataSetChanged();
    	// mSkip is only set while the notification runs, so skip calls made later return false.
    	mSkip = null;
    }
    
    /**
     * Linear scan that is true when aPos is the new position of an id that was in the previous
     * list, and only during setItems.
     */
    protected boolean skip(final int aPos) {
    	if ( mSkip != null ) {
    		for ( int p = 0; p < mSkip.length; ++p ) {
    			if ( mSkip[p] == aPos ) {
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }
    
    public void onTop(final int position, final View convertView) {
    	// nothing to do
    }
    
    /**
     * Returns aUrl unchanged unless the context is an AbstractEPGActivity, which adds its
     * subscription hint to the parsed URL.
     */
    protected String patchUrl(Context aContext, String aUrl) {
    	if (aContext instanceof AbstractEPGActivity) {
			return ((AbstractEPGActivity) aContext).addSubscriptionHint(Uri.parse(aUrl)
					.buildUpon()).toString();
    	}
    	return aUrl;
    }
}
