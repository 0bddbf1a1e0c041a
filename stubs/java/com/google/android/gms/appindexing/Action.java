// Stand-in for Firebase App Indexing (play-services-appindexing), which Maven Central does not serve: only the members this app calls.
package com.google.android.gms.appindexing;

/** A user action on a thing, such as viewing it. */
public final class Action {

	public static final String TYPE_VIEW = "http://schema.org/ViewAction";

	private final String type;
	private final Thing object;

	private Action(final String pType, final Thing pObject) {
		type = pType;
		object = pObject;
	}

	public static final class Builder {

		private final String aType;
		private Thing aObject;

		public Builder(final String pType) {
			aType = pType;
		}

		public Builder setObject(final Thing pObject) {
			aObject = pObject;
			return this;
		}

		public Action build() {
			return new Action(aType, aObject);
		}
	}
}
