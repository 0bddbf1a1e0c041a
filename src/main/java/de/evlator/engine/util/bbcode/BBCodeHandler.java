/*
 * Callback base for BBCodeParser. Every event method is an empty default, so a subclass overrides
 * only the events it needs.
 */
package de.evlator.engine.util.bbcode;

import java.util.Map;

public abstract class BBCodeHandler
    {
    public void
    startDocument()
        {
        }


    public void
    endDocument()
        {
        }


    public void
    startElement(String localName, Map< String, String> attributes)
        {
        }


    public void
    endElement(String localName)
        {
        }


    public void
    characters(char[] data, int start, int length)
        {
        }
    }
