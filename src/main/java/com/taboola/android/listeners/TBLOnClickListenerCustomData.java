package com.taboola.android.listeners;

/**
 * The interface will be triggered when user clicks on a recommendation.
 */
public interface TBLOnClickListenerCustomData {

    /**
     * The method will be invoked when clicking on an item.
     * @param data class containing information on the clicked item. For more info please look {@link TBClickData} doc.
     * @return the listener's result for the click.
     */
    boolean onItemClick(TBClickData data);

    /**
     * Class contains the click data of the clicked item.
     */
    class TBClickData {
        /**
         * Name of placement that was clicked on.
         */
        private String mPlacementName;
        /**
         * The item's id
         */
        private String mItemId;
        /**
         * The actual click url
         */
        private String mClickUrl;
        /**
         * True if the item is organic
         */
        private boolean mIsOrganic;
        /**
         * Custom data (if set) for this item.
         */
        private String mCustomData;


        /**
         * All five values are stored as given with no null check or copy, so any of the strings
         * may be null.
         */
        public TBClickData(String placementName, String itemId, String clickUrl, boolean isOrganic, String customData) {
            mPlacementName = placementName;
            mItemId = itemId;
            mClickUrl = clickUrl;
            mIsOrganic = isOrganic;
            mCustomData = customData;
        }

        /**
         * @return Name of placement that was clicked on.
         */
        public String getPlacementName() {
            return mPlacementName;
        }

        /**
         * @return The item's id
         */
        public String getItemId() {
            return mItemId;
        }

        /**
         * Returns the click url exactly as passed to the constructor; nothing here validates or
         * rewrites it.
         */
        public String getClickUrl() {
            return mClickUrl;
        }

        /**
         * The value is fixed at construction; this class offers no way to change it later.
         */
        public boolean isOrganic() {
            return mIsOrganic;
        }

        /**
         * @return Custom data (if set) for this item.
         */
        public String getCustomData() {
            return mCustomData;
        }
    }
}
