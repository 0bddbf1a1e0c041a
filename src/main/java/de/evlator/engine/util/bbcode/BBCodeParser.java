/*
 * Parses BBCode-style text in two passes and reports it to a BBCodeHandler as SAX-like events. The
 * first pass scans for '[' and builds a tree of BBCodeTag nodes that record only offsets into the
 * char array, leaving malformed or unmatched markup as plain text. The second pass walks that tree
 * depth first, emitting startElement, endElement and the text between them through characters,
 * with one cursor that only moves forward. The handler passed in is returned, so it can carry its
 * collected result back, as stripTags relies on.
 */
package de.evlator.engine.util.bbcode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * BBCode Parser - very tolerant ;-)
 * Tags can contain only one quote (one or another) -and never inner quotes-.
 *
 */
public class BBCodeParser
    {
    private static final String EMPTY = "";

    public static< T extends BBCodeHandler> T
    parse( String data, T factory)
        {
        // The char[] overload edits its array in place when it collapses doubled brackets; here
        // that array is a fresh copy from toCharArray.
        return parse( data.toCharArray(), factory);
        }

    public static< T extends BBCodeHandler> T
    parse( char[] data, T factory)
        {
        // Empty input produces only startDocument and endDocument.
        factory.startDocument();

        if ( data.length > 0)
            {
            int i;
            int j;
            int k;

            Map< String, String> attributes;
            String attribute_name;
            int l;
            char quote;
            int m;

            int data_size;

            // root is a nameless sentinel whose children are the top-level tags. current is the
            // innermost open tag: new tags attach to it, and it is the only tag a closing tag can
            // match.
            BBCodeTag root;
            BBCodeTag current;
            BBCodeTag previous;
            BBCodeTag tmp;

            data_size = data.length;
            root = new BBCodeTag();

            current = root;

            parse_loop: for ( i = 0; ; )
                {
                // find_bracket returns data_size when no '[' is left, which ends the scan. A '['
                // at the very end also stays as text.
                i = find_bracket( data, i, data_size);

                if ( i == data_size)
                    break;

                i ++;

                if ( i == data_size)
                    break;

                j = i;

                // A doubled bracket collapses into one literal '[' by shifting the rest of the
                // array left one slot and shrinking data_size. For example, a[[b becomes a[b, and
                // scanning resumes after the kept '[' so it is not read as a tag start.
                if ( data[ i] == '[')
                    {
                    // self-healing: a bracket... kill it!
                    i ++;
                    System.arraycopy( data, i, data, j, data_size - j - 1);
                    data_size --;
                    i = j;
                    continue;
                    }
                else
                if ( data[ i] == '/')
                    {
                    // A closing tag with no open tag stays as text, and scanning resumes at the
                    // '/'.
                    if ( current == root)
                        {
                        // self-healing: ...
                        continue;
                        }
                    i ++;
                    j = i;
                    }

                // Tag and attribute names are only ASCII letters, so [h1] is not a tag: the name
                // ends at 'h', and the attribute loop then fails on '1'.
                k = skip_alphas( data, j, data_size);
                // A '[' not followed by letters is text, and scanning resumes right after it.
                if ( j == k)
                    {
                    // self-healing: ...
                    i = j;
                    continue;
                    }

                // For closing tags j was moved one past the '/', and for opening tags the char
                // before j is the '[', which tells the two cases apart.
                if ( data[ j - 1] != '/')
                    {
                    // opening

                    tmp = new BBCodeTag();
                    tmp.parent = current;
                    tmp.name = new String( data, j, k - j);
                    // start is the offset of the '['. The -1 markers mean incomplete, and an end
                    // still -1 after parsing marks a tag that was never closed.
                    tmp.start = i - 1;
                    tmp.startEnd = -1;
                    tmp.end = -1;
                    tmp.endEnd = -1;

                    attributes = null;

                    l = k;
                    l = skip_whitespaces( data, l, data_size);

                    // Each pass reads one name=value pair. A malformed pair discards the whole
                    // tag, which then remains as literal text.
                    attribute_loop: while ( ( l != data_size) &&
                                ( data[ l] != ']'))
                        {
                        k = l;
                        l = skip_alphas( data, l, data_size);

                        if ( ( l == data_size) ||
                             ( l == k) ||
                             ( data[ l] != '='))
                            {
                            // self-healing: ...
                            tmp = null;
                            break;
                            }

                        attribute_name = new String( data, k, l - k);

                        l ++;
                        if ( l == data_size)
                            {
                            // self-healing: ...
                            tmp = null;
                            break;
                            }

                        // A value that starts with a double or single quote runs to the matching
                        // quote; anything else is an unquoted value.
                        quote = data[ l];
                        switch ( quote)
                            {
                            default:
                                    {
                                    // unquoted value
                                    m = l;
                                    // An unquoted value ends at a space, tab, non-breaking space
                                    // (0xA0) or ']', and it may be empty, as in [url=].
                                    for ( ; l < data_size; l ++)
                                        {
                                        if ( ( data[ l] == ' ') ||
                                             ( data[ l] == '\t') ||
                                             ( data[ l] == ( char)0xa0) ||
                                             ( data[ l] == ']'))
                                            break;
                                        }

                                    if ( l == data_size)
                                        {
                                        // self-healing: ...
                                        tmp = null;
                                        break attribute_loop;
                                        }

                                    if ( attributes == null)
                                        {
                                        attributes = new HashMap< String, String>();
                                        }

                                    if ( ( l - m) == 0)
                                        {
                                        attributes.put( attribute_name, EMPTY);
                                        }
                                    else
                                        {
                                        // Repeated attribute names overwrite the map entry, so the
                                        // last value wins.
                                        attributes.put( attribute_name, new String( data, m, l - m));
                                        }

                                    l = skip_whitespaces( data, l, data_size);
                                    }
                                break;

                            case '"':
                            case '\'':
                                    {
                                    // m is the first char after the opening quote, so the stored
                                    // value excludes both quotes.
                                    m = ++ l;
                                    while ( l < data_size)
                                        {
                                        for ( ; l < data_size; l ++)
                                            {
                                            if ( data[ l] == quote)
                                                break;
                                            }

                                        // A quote preceded by a backslash does not end the value,
                                        // and the backslash stays in it. For example, [a x="1\"2"]
                                        // gives x the text 1\"2.
                                        if ( ( l == data_size) ||
                                             ( data[ l - 1] != '\\'))
                                            {
                                            break;
                                            }

                                        // escaped quote, go on behind it
                                        l ++;
                                        }

                                    if ( l == data_size)
                                        {
                                        // self-healing: ...
                                        tmp = null;
                                        break attribute_loop;
                                        }

                                    if ( attributes == null)
                                        {
                                        attributes = new HashMap< String, String>();
                                        }

                                    if ( ( l - m) == 0)
                                        {
                                        attributes.put( attribute_name, EMPTY);
                                        }
                                    else
                                        {
                                        attributes.put( attribute_name, new String( data, m, l - m));
                                        }

                                    // Steps past the closing quote, then skips whitespace to the
                                    // next pair or the ']'.
                                    l ++;
                                    l = skip_whitespaces( data, l, data_size);
                                    }
                                break;
                            }
                        }

                    // Input that ends inside a tag discards that tag.
                    if ( l == data_size)
                        {
                        // self-healing: ...
                        tmp = null;
                        }
                    else
                        {
                        // When the tag was discarded, i still points just after its '[', so
                        // scanning continues there and the tag text stays as characters.
                        if ( tmp != null)
                            {
                            l ++;
                            // startEnd is one past the ']', where the tag's content begins.
                            tmp.startEnd = l;

                            if ( attributes != null)
                                {
                                tmp.attributes = attributes;
                                }
                            else
                                {
                                tmp.attributes = Collections.< String, String>emptyMap();
                                }

                            // The new tag is appended as the last child of current by walking the
                            // sibling chain, which keeps document order. It then becomes current.
                            if ( current.child != null)
                                {
                                previous = current.child;
                                while ( previous.next != null)
                                    {
                                    previous = previous.next;
                                    }

                                previous.next = tmp;
                                }
                            else
                                {
                                current.child = tmp;
                                }

                            current = tmp;

                            i = l;
                            }
                        }
                    }
                else
                    {
                    // closing

                    l = skip_whitespaces( data, k, data_size);
                    // A closing tag cut off by the end of input stops the scan, and any still-open
                    // tags stay unclosed.
                    if ( l == data_size)
                        {
                        // self-healing: ...
                        break parse_loop;
                        }

                    if ( data[ l] == ']')
                        {
                        // Only the innermost open tag can close, compared case-insensitively. On a
                        // mismatch the closing tag stays as text and current stays open, so in
                        // [b]x[/i]y[/b] the [/i] becomes part of b's content.
                        if ( current.name.equalsIgnoreCase( new String( data, j, l - j)))
                            {
                            // i is one past the '/', so i - 2 is the closing '['. The content
                            // therefore spans startEnd to end, and endEnd is one past the ']'.
                            current.end = i - 2;
                            current.endEnd = l + 1;

                            current = current.parent;

                            i = ++ l;
                            }
                        else
                            {
                            // self-healing: ...
                            i = k;
                            }

                        continue;
                        }

                    // self-healing: ...
                    i = k;
                    continue;
                    }
                }

            // A tag is left only by closing it, so every tag is closed except current and its
            // ancestors. Unclosed tags emit no events, so their bracket text and content go out as
            // characters, while their closed children still produce elements.
            tmp = root.child;

            // event generator - 1st step: send start-element and content
            i = 0;
            // i is the offset of the first char not yet emitted. Before each element event, the
            // text from i up to that tag boundary is sent.
            for ( ; ; )
                {
                if ( tmp == null)
                    {
                    break;
                    }

                if ( tmp.end != -1)
                    {
                    // Example: in x[b]y[/b], tag b has start 1, startEnd 4, end 5 and endEnd 9,
                    // which gives characters x, startElement b, characters y, endElement b.
                    if ( tmp.start != i)
                        {
                        factory.characters( data, i, tmp.start - i);
                        }

                    i = tmp.startEnd;

                    factory.startElement( tmp.name, tmp.attributes);
                    }

                // Descends first, so a tag's end event comes only after all its children, from the
                // leaf branch or the ascend loop below.
                if ( tmp.child != null)
                    {
                    tmp = tmp.child;
                    }
                else
                    {
                    // event-generator step 2: send end-element
                    if ( tmp.end != -1)
                        {
                        if ( tmp.end != i)
                            {
                            factory.characters( data, i, tmp.end - i);
                            }

                        // all of the content must be consumed in previous element
                        i = tmp.endEnd;
                        factory.endElement( tmp.name);
                        }

                    if ( tmp.next != null)
                        {
                        tmp = tmp.next;
                        }
                    else
                        {
                        // Climbs parents, closing each one, until a parent with a next sibling is
                        // found or the root is reached, which ends the walk.
                        ascend: for ( ; ; )
                            {
                            tmp = tmp.parent;
                            if ( tmp == root)
                                {
                                tmp = null;
                                break ascend;
                                }

                            if ( tmp.end != -1)
                                {
                                if ( tmp.end != i)
                                    {
                                    factory.characters( data, i, tmp.end - i);
                                    }

                                i = tmp.endEnd;
                                factory.endElement( tmp.name);
                                }

                            if ( tmp.next != null)
                                {
                                tmp = tmp.next;
                                break ascend;
                                }
                            }
                        }
                    }
                }

            // Text after the last closed tag is emitted last, including any unclosed markup.
            if ( i != data_size)
                {
                // dump current
                factory.characters( data, i, data_size - i);
                }
            }

        factory.endDocument();

        return factory;
        }


    /**
     * Returns the first index at or after i that is not a space, tab or non-breaking space, or
     * data_size if there is none.
     */
    private static int
    skip_whitespaces( char[] data, int i, int data_size)
        {
        for ( ; i < data_size; i ++)
            {
            if ( ( data[ i] != ' ') &&
                 ( data[ i] != '\t') &&
                 ( data[ i] != ( char)0xa0))
                break;
            }

        return i;
        }


    /**
     * Returns the first index at or after i that is not an ASCII letter, or data_size if there is
     * none.
     */
    private static int
    skip_alphas( char[] data, int i, int data_size)
        {
        for ( ; i < data_size; i ++)
            {
            if ( ( ( data[ i] >= 'a') && ( data[ i] <= 'z')) ||
                 ( ( data[ i] >= 'A') && ( data[ i] <= 'Z')))
                {
                continue;
                }

            break;
            }

        return i;
        }


    /**
     * Returns the index of the next '[' before j, or j if there is none.
     */
    private static int
    find_bracket( char[] data, int i, int j)
        {
        for ( ; i < j; i ++)
            {
            if ( data[ i] == '[')
                break;
            }

        return i;
        }


    /**
     * Returns the text with every matched tag removed, while unmatched or malformed markup stays
     * and doubled brackets become one. For example, [b]hi[/b] [x gives hi [x.
     */
    public static String stripTags(String str) {
        StripTagHandler handler = new StripTagHandler();
        return BBCodeParser.parse( str, handler ).sb.toString();
    }

    /**
     * Collects only the character events, so element events leave no trace in the result.
     */
    private static class StripTagHandler extends BBCodeHandler
    {
        StringBuilder sb = new StringBuilder();

        public void characters(char[] str, int start, int length) {
            sb.append(str, start, length);
        }

    }

    /**
     * A parse-tree node holding offsets into the parsed array: start at '[', startEnd after the
     * opening ']', end at the closing '[', and endEnd after the closing ']'. child and next form a
     * first-child, next-sibling tree.
     */
    private static class BBCodeTag
        {
        String name;

        BBCodeTag parent;

        BBCodeTag next;

        BBCodeTag child;

        int start;

        int startEnd;

        Map< String, String> attributes;

        int end;

        int endEnd;

        /**
         * Renders the tree back as markup. Attribute values go in double quotes as stored, a tag
         * with children gets a closing tag, and a childless tag is written as [name ... /]. The
         * root has no name, so only its children appear. Text content is not stored in the tree,
         * so it is not reproduced.
         */
        public String
        toString()
            {
            StringBuilder sb = new StringBuilder();

            if ( name != null)
                {
                sb.append( '[');

                // open & attributes
                sb.append( name);
                for ( Map.Entry< String, String> i : attributes.entrySet())
                    {
                    sb.append( ' ');
                    sb.append( i.getKey());
                    sb.append( "=\"");
                    sb.append( i.getValue());
                    sb.append( '"');
                    }
                }

            if ( child != null)
                {
                if ( name != null)
                    sb.append( ']');

                // childrens
                for ( BBCodeTag i = child; i != null; i = i.next)
                    sb.append( i.toString());

                // close
                if ( name != null)
                    {
                    sb.append( "[/");
                    sb.append( name);
                    sb.append( ']');
                    }
                }
            else
            if ( name != null)
                {
                // is singleton, add /]
                sb.append( " /]");
                }

            return sb.toString();
            }
        }
    }
