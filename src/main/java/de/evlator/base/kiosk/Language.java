package de.evlator.base.kiosk;

import android.text.TextUtils;

import de.evlator.engine.helper.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Language
 */
public class Language {

    static final Language[] EMPTY = {};

    private final int aId;
    private String aName;
    private String aKey;

    /**
     * Constructor
     * @param obj JSONObject to parse
     * @throws JSONException
     */
    Language(JSONObject obj) throws JSONException {
        // getInt throws JSONException when "id" is missing or not numeric, so a language is never
        // built without an id. Name and key may be absent.
        aId = obj.getInt("id");
        aName = JSONUtils.optString(obj, "name");
        aKey = JSONUtils.optString(obj, "key");
    }

    /**
     * Get the id of the language
     * @return The id
     */
    public int getId() {
        return aId;
    }

    /**
     * Get the key of the language
     * @return The key
     */
    public String getKey() {
        return aKey;
    }

    /**
     * Get the name of the language
     * @return The name
     */
    public String getName() {
        return aName;
    }

    /**
     * Update the language
     * @param lan Updates
     * @return TRUE if data has been updated
     */
    boolean update(Language lan) {
        // Only data for the same id is merged. Data for a different language leaves this one
        // unchanged and reports no update.
        if (aId != lan.aId) {
            return false;
        }
        // TextUtils.equals treats two nulls as equal, so a name or key missing on both sides does
        // not count as a change.
        if (!TextUtils.equals(aName, lan.aName) || !TextUtils.equals(aKey, lan.aKey)) {
            aName = lan.aName;
            aKey = lan.aKey;
            return true;
        }
        return false;
    }
}
