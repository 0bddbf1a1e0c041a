package de.evlator.base.kiosk;

/**
 * A list adapter of the catalogue's languages; the magazine adapter notifies it when they change.
 */
public abstract class AbstractLanguageAdapter<T extends AbstractMagazineAdapter> extends android.widget.BaseAdapter {
}
