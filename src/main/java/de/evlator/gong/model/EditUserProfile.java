/*
 * Wraps the profile JSON object for the edit screens. The getters and setters read and write its
 * string fields in place. toJson returns that same object, so every setter call shows in it. The
 * new password is kept apart from the JSON and read through getNewPassword.
 */
package de.evlator.gong.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The user's profile while it is edited; the session sends it to the server on commit. */
public class EditUserProfile {

	private final JSONObject aData;

	private String aPassword;

	public EditUserProfile(final JSONObject pData) {
		// The given object is used, not copied; without one the edit starts from an empty object.
		aData = pData == null ? new JSONObject() : pData;
	}

	private String get(final String pKey) {
		// A key missing from the object gives null rather than an empty string.
		return aData.optString(pKey, null);
	}

	private void set(final String pKey, final String pValue) {
		try {
			aData.put(pKey, pValue);
		}
		catch (JSONException e) {
			// The checked JSONException is rethrown unchecked, so the setters need no throws
			// clause.
			throw new IllegalArgumentException(e);
		}
	}

	public String getUsername() { return get("username"); }
	public String getEmail() { return get("email"); }
	public String getIsMale() { return get("isMale"); }
	public String getFirstName() { return get("firstName"); }
	public String getLastName() { return get("lastName"); }
	public String getAddress() { return get("address"); }
	public String getZip() { return get("zip"); }
	public String getCity() { return get("city"); }
	public String getPhone() { return get("phone"); }
	public String getBirthday() { return get("birthday"); }

	public void setIsMale(final String pValue) { set("isMale", pValue); }
	public void setFirstName(final String pValue) { set("firstName", pValue); }
	public void setLastName(final String pValue) { set("lastName", pValue); }
	public void setAddress(final String pValue) { set("address", pValue); }
	public void setZip(final String pValue) { set("zip", pValue); }
	public void setCity(final String pValue) { set("city", pValue); }
	public void setPhone(final String pValue) { set("phone", pValue); }
	public void setBirthday(final String pValue) { set("birthday", pValue); }

	/** Sets a new password if both entries match; null for both keeps the old one. */
	public boolean setPassword(final String pPassword, final String pRepeated) {
		if (pPassword == null && pRepeated == null) return true;
		// Example: ("abc", "abd") or (null, "abc") returns false and leaves any earlier new
		// password as it was.
		if (pPassword == null || !pPassword.equals(pRepeated)) return false;
		aPassword = pPassword;
		return true;
	}

	/** The new password, or null if it stays. */
	public String getNewPassword() {
		return aPassword;
	}

	public JSONObject toJson() {
		return aData;
	}
}
