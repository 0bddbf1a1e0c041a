/*
 * Builds premium-page box objects from JSON strings. readBoxConfig picks a subclass by type code.
 * Each constructor in the inheritance chain parses the same string again to fill its own fields,
 * so a PremiumSpecialBox reads it three times. Parse failures are printed and swallowed at each
 * level, which leaves that level's fields at their defaults while the box is still returned.
 * Stoerer has no type code in readBoxConfig and is built only through its public constructor.
 */
package de.evlator.tvdirekt.util;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PremiumPageUtil {

    /**
     * These are the type codes that readBoxConfig accepts; any other value makes it return null.
     */
    public static final int TYPE_INFO_BOX = 0;
    public static final int TYPE_OFFER_BOX = 1;
    public static final int TYPE_SPECIAL_BOX = 2;
    public static final int TYPE_QUESTION_BOX = 3;
    public static final int TYPE_LINK_BOX = 4;

    
    public static PremiumBox readBoxConfig (String jsonString, int type) {
        
        // Empty or null input returns null before any box is created.
        if (TextUtils.isEmpty(jsonString)) return null;

        try {
            
            switch (type) {
                case TYPE_INFO_BOX: return new PremiumInfoBox(jsonString);
                case TYPE_OFFER_BOX: return new PremiumOfferBox(jsonString);
                case TYPE_LINK_BOX: return new PremiumAboLinkBox(jsonString);
                case TYPE_SPECIAL_BOX: return new PremiumSpecialBox(jsonString);
                case TYPE_QUESTION_BOX: return new PremiumQuestionBox(jsonString);
            }
            
        } catch (Throwable e) {
            // Anything thrown during construction is printed and turns into a null result.
            e.printStackTrace();
        }
            
        return null;
    }
    
    public static class PremiumBox {
        
        /**
         * With empty input every field keeps its default: null strings, position 0 and showBox
         * false.
         */
        PremiumBox (String jsonString) {

            if (TextUtils.isEmpty(jsonString)) return;

            try {
            
                JSONObject curObject = new JSONObject(jsonString);
                
                this.name = curObject.optString("name");
                // Positions are stored 0-based, so "3" becomes 2. A missing or non-numeric value
                // makes parseInt throw. That skips showBox and headline, while name is already
                // set.
                this.position = Integer.parseInt(curObject.optString("position"))-1;
                // optInt gives 0 for a missing key, so only an explicit 1 shows the box.
                this.showBox = curObject.optInt("show_box")==1? true: false;
                this.headline = curObject.optString("headline");

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
        public String headline;
        public String name;
        public int position;
        public boolean showBox;
    }
    
    public static class PremiumInfoBox extends PremiumBox {
        
        PremiumInfoBox (String jsonString) {
            
            super(jsonString);

            // The superclass returning early does not stop this constructor, so the empty check is
            // repeated and sublineArray stays null. A valid object without subline_array still
            // yields an empty list.
            if (TextUtils.isEmpty(jsonString)) return; 

            try {
            
                JSONArray sublineArrayJson = (new JSONObject(jsonString)).optJSONArray("subline_array");
                
                this.sublineArray = new ArrayList<String>();
                for (int i = 0; i < (sublineArrayJson != null? sublineArrayJson.length(): 0); i++) 
                    this.sublineArray.add(sublineArrayJson.optString(i));

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
        public ArrayList<String> sublineArray;
    }
    
    public static class PremiumOfferBox extends PremiumBox {

        PremiumOfferBox (String jsonString) {
            
            super(jsonString);

            // There is no empty check here. An empty string fails to parse and is caught, leaving
            // product and btnText null. A valid object with missing keys gets empty strings from
            // optString.
            try {
            
                JSONObject curObject = new JSONObject(jsonString);
                
                this.product = curObject.optString("product");
                this.btnText = curObject.optString("btn_text");

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public String product;
        public String btnText;
    }

    /**
     * Inherits product and btnText, so the JSON is parsed in PremiumBox, in PremiumOfferBox and
     * again here.
     */
    public static class PremiumAboLinkBox extends PremiumOfferBox {

        PremiumAboLinkBox (String jsonString) {
            
            super(jsonString);

            try {
            
                JSONObject curObject = new JSONObject(jsonString);
                
                this.link = curObject.optString("link");

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
        public String link;
    }

    public static class PremiumQuestionBox extends PremiumOfferBox {

        PremiumQuestionBox (String jsonString) {
            
            super(jsonString);

            try {
            
                JSONObject curObject = new JSONObject(jsonString);
                
                this.aboQuestion = curObject.optString("abo_question");
                this.placeholderText = curObject.optString("placeholder_text");
                this.textfieldBtnText = curObject.optString("textfield_btn_text");

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public String aboQuestion;
        public String placeholderText;
        public String textfieldBtnText;
    }

    public static class PremiumSpecialBox extends PremiumOfferBox {
        
        PremiumSpecialBox (String jsonString) {
            
            super(jsonString);

            try {
            
                JSONObject curObject = new JSONObject(jsonString);
                
                this.imageUrl = curObject.optString("special_bg_img_url");
                this.paidText = curObject.optString("is_paid_text");
                this.subline1 = curObject.optString("subline1");
                this.subline2 = curObject.optString("subline2");
                this.subline3 = curObject.optString("subline3");

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public String imageUrl;
        public String paidText;
        public String subline1;
        public String subline2;
        public String subline3;
    }

    /**
     * Shares name, position, showBox and headline through PremiumBox, then adds the two image URLs
     * from its own keys.
     */
    public static class Stoerer extends PremiumBox {

        public Stoerer(String jsonString) {

            super(jsonString);

            try {
            
                JSONObject curObject = new JSONObject(jsonString);
                
                this.imageUrl    = curObject.optString("stoerer_img_url");
                this.activeImageUrl = curObject.optString("stoerer_premium_aktiv_img_url");

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        
        public String imageUrl;
        public String activeImageUrl;
    }
}
