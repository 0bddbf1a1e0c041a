package de.evlator.base.kiosk;

/**
 * A list adapter of the catalogue's chapters; the magazine adapter notifies it when they change.
 */
public abstract class AbstractChapterAdapter<T extends AbstractMagazineAdapter> extends android.widget.BaseAdapter {
}
