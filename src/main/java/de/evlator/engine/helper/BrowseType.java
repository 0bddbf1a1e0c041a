package de.evlator.engine.helper;

/**
 * How pages are turned while browsing a document.
 */
public enum BrowseType {

    // from right to left in the same page
    SLIDE,

    // curled portrait format page
    CURL
}
