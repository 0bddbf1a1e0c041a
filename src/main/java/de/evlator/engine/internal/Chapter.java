/*
 * Holds one chapter of a document: its id, its label and the groups it lists by id. The
 * constructor resolves each id in the "articles" array through the document, so the document's
 * groups must already be loaded; both getGroup lookups then run over that resolved array.
 */
package de.evlator.engine.internal;

import de.evlator.engine.document.IChapter;
import de.evlator.engine.helper.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class Chapter implements IChapter {

	static final Chapter[] EMPTY = {};

	private static final String JSON_PROP_ID = "id";
	private static final String JSON_PROP_LABEL = "label";
	private static final String JSON_PROP_GROUPS = "articles";

	final Document aDocument;

	final String aId;

	final String aLabel;

	final Group[] aGroups;

	Chapter(final Document document, final JSONObject source) {
		super();

		aDocument = document;

		aId = JSONUtils.optString(source, JSON_PROP_ID);

		aLabel = JSONUtils.optString(source, JSON_PROP_LABEL);

		Group[] groups = null;
		final JSONArray array = source.optJSONArray(JSON_PROP_GROUPS);
		if ((array != null) && (array.length() > 0)) {
			final int size = array.length();
			groups = new Group[size];
			int index = 0;
			// Unknown ids are skipped and the found groups are packed at the front; for example,
			// ids [a, x, b] with x unknown give index 2 and a trimmed array [a, b].
			for (int n = 0; n < size; n++) {
				final Group group = aDocument.getGroup(array.optString(n));
				if (group != null) {
					groups[index++] = group;
				}
			}

			// When no id resolves, the shared empty array replaces the allocated one, and the copy
			// below is skipped because both lengths are then zero.
			if (index == 0) {
				groups = Group.EMPTY;
			}

			if (index != groups.length) {
				final Group[] temp = new Group[index];
				System.arraycopy(groups, 0, temp, 0, index);
				groups = temp;
			}
		}

		aGroups = (groups != null) ? groups : Group.EMPTY;
	}

	@Override
	public String getId() {
		return aId;
	}

	@Override
	public String getLabel() {
		return aLabel;
	}

	@Override
	public int getGroupCount() {
		return aGroups.length;
	}

	@Override
	public Group getGroup(final int index) {
		return ((index >= 0) && (aGroups.length > index))
			? aGroups[index]
			: null;
	}

	@Override
	public Group getGroup(final String id) {
		if ((id != null) && (id.length() > 0)) {
			for (final Group group : aGroups) {
				if (id.equals(String.valueOf(group.aId))) {
					return group;
				}
			}
		}

		return null;
	}

}
