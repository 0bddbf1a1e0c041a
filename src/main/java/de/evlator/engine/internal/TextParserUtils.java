/*
 * Turns BBCode-marked text into styled Android text and then into a laid-out text block. parse
 * runs BBCodeParser with a BBCodeTextHandler only when the text contains '['. The handler appends
 * characters to a SpannableStringBuilder and keeps per-element stacks and offset records. Its
 * endDocument trims trailing blanks and attaches all recorded spans at once. toLayout rewrites any
 * JustifySpan range by inserting padded no-break spaces between words before building a
 * StaticLayout. The nested span classes supply the typeface, size, color, padding, line height and
 * letter-spacing effects that the layout reads while measuring and drawing.
 */
package de.evlator.engine.internal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;

import de.evlator.engine.document.TypefaceRegistry;
import de.evlator.engine.util.Array;
import de.evlator.engine.util.FloatArray;
import de.evlator.engine.util.IntArray;
import de.evlator.engine.util.Log;
import de.evlator.engine.util.bbcode.BBCodeHandler;
import de.evlator.engine.util.bbcode.BBCodeParser;

import java.nio.CharBuffer;
import java.util.Map;

class TextParserUtils
{
    /**
     * Text without any '[' is returned unchanged, so it carries no spans at all; otherwise the
     * result is the builder the handler filled during parsing.
     */
    static CharSequence parse( final Document pDocument, final String pText )
    {
        if ( pText.indexOf( '[' ) >= 0 )
        {
            final BBCodeTextHandler tTextHandler = BBCodeParser.parse( pText, new BBCodeTextHandler( pDocument ) );
            return tTextHandler.sequence;
        }
        else
        {
            return pText;
        }
    }

    /**
     * Same rule as the String overload, with a manual scan for '['; when none is found, a new
     * String is built from the chars.
     */
    static CharSequence parse( final Document pDocument, final char[] pChars )
    {
        boolean tFound = false;

        for ( int i = 0; i < pChars.length; i++ )
        {
            if ( pChars[ i ] == '[' )
            {
                tFound = true;
                break;
            }
        }

        if ( tFound )
        {
            final BBCodeTextHandler tTextHandler = BBCodeParser.parse( pChars, new BBCodeTextHandler( pDocument ) );
            return tTextHandler.sequence;
        }
        else
        {
            return new String( pChars );
        }
    }

    static String stripTags( final Document pDocument, String pText )
    {
        // A null text passes through as null, and text without '[' is returned as is.
        if ( pText != null && pText.indexOf( '[' ) >= 0 )
        {
            pText = BBCodeParser.stripTags( pText );
        }
        return pText;
    }

    /**
     * Checks if a string contains a particular substring, ignoring case in a naive manner
     *
     * @param pString
     *            the string to be searched
     * @param pSubstring
     *            the substring to search
     *
     * @return {@code true} if the substring is contained within the string, {@code false} otherwise.
     */
    static boolean contains( final CharSequence pString, final CharSequence pSubstring )
    {
        // An empty substring yields false here, unlike String.contains, as does a null on either
        // side or a substring longer than the string.
        if ( pString == null || pSubstring == null || pString.length() < pSubstring.length() || pSubstring.length() == 0 )
        {
            return false;
        }

        final int tSubstrLen = pSubstring.length();
        // tStrLen is the last start offset to try: for a string of length 5 and a substring of
        // length 2, the offsets 0 to 3 are tested.
        final int tStrLen = pString.length() - tSubstrLen;

        for ( int tOffset = 0; tOffset <= tStrLen; tOffset++ )
        {
            int tIndex = tOffset;
            final int tLimit = tOffset + tSubstrLen;

            while ( tIndex < tLimit )
            {
                final char tChar1 = pString.charAt( tIndex );
                final char tChar2 = pSubstring.charAt( tIndex - tOffset );

                // Exact equality is checked first, so the folding call only runs on differing
                // characters.
                if ( tChar1 != tChar2 && TextParserUtils.foldCase( tChar1 ) != TextParserUtils.foldCase( tChar2 ) )
                {
                    break;
                }

                tIndex++;
            }

            // The inner loop reaches tLimit only when every character of the substring matched at
            // this offset.
            if ( tIndex == tLimit )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * ASCII takes a fast path: 'Q' (81) becomes 81 + 32 = 113, 'q'. Other ASCII characters are
     * returned unchanged.
     */
    private static char foldCase( final char pChar )
    {
        if ( pChar < 128 )
        {
            if ( 'A' <= pChar && pChar <= 'Z' )
            {
                return (char) ( pChar + ( 'a' - 'A' ) );
            }
            else
            {
                return pChar;
            }
        }

        // Upper-casing before lower-casing makes characters that share one uppercase form fold to
        // the same lowercase form.
        return Character.toLowerCase( Character.toUpperCase( pChar ) );
    }

    /**
     * Builds the final layout; only Spanned text with JustifySpan markers is rewritten, and any
     * other text goes straight to a StaticLayout.
     */
    public static Layout toLayout( CharSequence pText, final int pWidth, final TextPaint pTextPaint )
    {
        if ( pText instanceof Spanned )
        {
            // JustifySpan has no behavior of its own; it only marks ranges that this method
            // expands into explicit padding.
            JustifySpan[] tSpans = ( (Spanned) pText ).getSpans( 0, pText.length(), JustifySpan.class );

            if ( tSpans.length > 0 )
            {
                final TextPaint tTextPaint = pTextPaint;
                // The builder receives all insertions, while tLayout keeps measuring the
                // unmodified pText; tOffset counts the characters inserted so far, so builder
                // offsets minus tOffset map back to pText offsets.
                SpannableStringBuilder tBuilder = new SpannableStringBuilder( pText );
                DynamicLayout tLayout = new DynamicLayout( pText, tTextPaint, pWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
                IntArray tSplitters = new IntArray();
                int tOffset = 0;

                for ( int i = 0; i < tSpans.length; i++ )
                {
                    int tStart = tBuilder.getSpanStart( tSpans[ i ] );
                    // tEnd becomes the index of the span's last character, and the loop below
                    // moves it back over trailing blanks and line breaks.
                    int tEnd = tBuilder.getSpanEnd( tSpans[ i ] ) - 1;

                    while ( tEnd > tStart )
                    {
                        char tChar = tBuilder.charAt( tEnd );

                        if ( tChar != ' ' && tChar != '\t' && tChar != '\n' && tChar != '\r' )
                        {
                            break;
                        }

                        tEnd--;
                    }

                    tBuilder.removeSpan( tSpans[ i ] );
                    // The marker is replaced by normal alignment over the trimmed range; the
                    // padding added below does the actual justification.
                    tBuilder.setSpan( new AlignmentSpan.Standard( Layout.Alignment.ALIGN_NORMAL ), tStart, tEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
                    final int tStartLine = tLayout.getLineForOffset( tStart - tOffset );
                    // Subtracting one leaves the span's final line out, so the last line of a
                    // justified paragraph keeps its natural spacing.
                    final int tLastLine = tLayout.getLineForOffset( tEnd - tOffset ) - 1;

                    for ( int j = tStartLine; j <= tLastLine; j++ )
                    {
                        // Each line's range is clamped to the span, so text before or after the
                        // justified range never gains padding.
                        int tLineOffset = Math.max( tLayout.getLineStart( j ) + tOffset, tStart );
                        int tSplitterOffset = Math.min( tLayout.getLineEnd( j ) - 1 + tOffset, tEnd );

                        // Leading blanks are skipped so that indentation is not treated as a gap
                        // between words.
                        while ( tLineOffset < tSplitterOffset )
                        {
                            char tChar = tBuilder.charAt( tLineOffset );

                            if ( tChar != ' ' && tChar != '\t' )
                            {
                                break;
                            }

                            tLineOffset++;
                        }

                        // tLastOffset keeps the line end before trailing blanks are trimmed; it
                        // bounds the right-aligned range set on the last gap.
                        int tLastOffset = tSplitterOffset;

                        while ( tSplitterOffset >= tLineOffset )
                        {
                            char tChar = tBuilder.charAt( tSplitterOffset );

                            if ( tChar != ' ' && tChar != '\t' )
                            {
                                break;
                            }

                            tSplitterOffset--;
                        }

                        // Only the first position of each run of blanks is recorded, so a run of
                        // several spaces counts as one gap.
                        while ( tLineOffset < tSplitterOffset )
                        {
                            char tChar = tBuilder.charAt( tLineOffset );

                            if ( tChar == ' ' || tChar == '\t' )
                            {
                                tSplitters.push( tLineOffset );

                                do
                                {
                                    tLineOffset++;

                                    if ( tLineOffset < tSplitterOffset )
                                    {
                                        tChar = tBuilder.charAt( tLineOffset );

                                        if ( tChar == ' ' || tChar == '\t' )
                                        {
                                            continue;
                                        }
                                    }
                                    break;
                                }
                                while ( true );
                            }
                            else
                            {
                                tLineOffset++;
                            }
                        }

                        if ( !tSplitters.isEmpty() )
                        {
                            // spread the free line width over padded no-break spaces inserted at each gap
                            int tWidth = pWidth - (int) Math.ceil( tLayout.getLineMax( j ) );
                            // The free width is split evenly over the gaps: width 300 and line max
                            // 271.4 give 300 − 272 = 28, and 3 gaps give spacing 9 with remainder
                            // 1, so the pads are 10, 9 and 9.
                            int tSpacing = tWidth / tSplitters.size();
                            int tRemainder = tWidth - tSplitters.size() * tSpacing;
                            int tCount = 0;

                            while ( !tSplitters.isEmpty() )
                            {
                                // Each earlier insertion on this line shifts later positions by
                                // one, so tCount is added to the recorded offset.
                                tSplitterOffset = tSplitters.shift() + tCount;

                                // At the last gap, an opposite-alignment span runs from that gap
                                // to the line end, placing the final word against the right edge.
                                if ( tSplitters.isEmpty() )
                                {
                                    tBuilder.setSpan( new AlignmentSpan.Standard( Layout.Alignment.ALIGN_OPPOSITE ),
                                            tSplitterOffset, tLastOffset + tCount + 1,
                                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE );
                                }

                                // One no-break space is inserted at the gap; its PadSpan fixes its
                                // width, and the first tRemainder gaps each take one extra pixel.
                                tBuilder.insert( tSplitterOffset, "\u00a0", 0, 1 );
                                tBuilder.setSpan( new PadSpan( tSpacing + ( tRemainder-- > 0 ? 1 : 0 ) ), tSplitterOffset,
                                        tSplitterOffset + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
                                // tOffset keeps the builder-to-pText mapping correct, and tEnd
                                // follows the span's end as the builder grows.
                                tOffset++;
                                tEnd++;
                                tCount++;
                            }

                            tLayout = new DynamicLayout( pText, tTextPaint, pWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                                    false );
                        }
                    }
                }

                // From here on the rewritten builder, not the input, is laid out.
                pText = tBuilder;
            }
        }

        // The whole text is laid out at the given width with normal alignment, line-spacing
        // multiplier 1, no extra spacing and no font padding.
        return new StaticLayout( pText, 0, pText.length(), pTextPaint, pWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
    }

    /**
     * Receives parser callbacks; startElement and endElement must arrive in balanced pairs,
     * because both the value stacks and the open-element queue are popped on each end.
     */
    private static final class BBCodeTextHandler extends BBCodeHandler
    {
        private Document                   aDocument;

        /**
         * Output text; characters only appends to it, and endDocument is the only place that trims
         * it and attaches spans.
         */
        private SpannableStringBuilder     sequence             = new SpannableStringBuilder();
        /**
         * All element spans in the order their elements opened; elementSpanCounts says how many
         * consecutive entries belong to each element.
         */
        private Array<Object>              spans                = new Array<Object>( 16, 16 );
        /**
         * The three IntArrays are parallel, with one entry per opened element in opening order:
         * start offset, end offset (−1 while open) and span count.
         */
        private IntArray                   elementSpanStarts    = new IntArray( 16, 16 );
        private IntArray                   elementSpanEnds      = new IntArray( 16, 16 );
        private IntArray                   elementSpanCounts    = new IntArray( 16, 16 );

        /**
         * Stack of indices into the parallel arrays for elements still open, so endElement fills
         * in the end of the innermost one.
         */
        private IntArray                   elementSpanQueue     = new IntArray( 16, 16 );

        /**
         * Letter-spacing spans keyed by the character offset they cover, attached one character
         * each in endDocument.
         */
        private SparseArray<Object>        letterSpacingSpans   = new SparseArray<Object>();
        /**
         * Inherited values per open element: an element pushes its own value, or a copy of the top
         * when the stack is non-empty, so each non-empty pop in endElement removes the closing
         * element's entry.
         */
        private FloatArray                 letterSpacings       = new FloatArray();
        private Array<Typeface>            typefaces            = new Array<Typeface>();
        private FloatArray                 textSizes            = new FloatArray();

        BBCodeTextHandler( final Document pDocument )
        {
            super();

            aDocument = pDocument;
        }

        @Override
        public void characters( final char[] pChars, final int pStart, final int pLength )
        {
            // NaN stands for "normal" and turns spacing off, just like a zero or an empty stack.
            if ( !letterSpacings.isEmpty() && !Float.isNaN( letterSpacings.peek() ) && letterSpacings.peek() != 0 )
            {
                // Each character is followed by one filler: a plain space after a space, a
                // no-break space otherwise. "ab" appended at length 10 becomes "a", filler, "b",
                // filler at offsets 10 to 13.
                final char[] tLetterSpacedChars = new char[ pLength * 2 ];

                for ( int k = 0; k < pLength; k++ )
                {
                    tLetterSpacedChars[ 2 * k ] = pChars[ pStart + k ];

                    if ( pChars[ pStart + k ] == ' ' )
                    {
                        tLetterSpacedChars[ 2 * k + 1 ] = ' ';
                    }
                    else
                    {
                        tLetterSpacedChars[ 2 * k + 1 ] = '\u00A0';
                    }
                }

                final float tEffectiveLetterSpacing = letterSpacings.peek();

                // The filler positions are the odd steps from length + 1; in the example above,
                // spans go to offsets 11 and 13.
                final int tStartOffset = sequence.length() + 1;
                sequence.append( CharBuffer.wrap( tLetterSpacedChars ) );
                final int tEndOffset = sequence.length();

                for ( int k = tStartOffset; k < tEndOffset; k += 2 )
                {
                    letterSpacingSpans.put( k, new LetterSpacingSpan( tEffectiveLetterSpacing ) );
                }
            }
            else
            {
                sequence.append( CharBuffer.wrap( pChars, pStart, pLength ) );
            }
        }

        @Override
        public void startElement( final String pLocalName, final Map<String, String> pAttributes )
        {
            // Marks how many spans existed before this element, so the element's own span count
            // can be derived at the end.
            final int tSpanMark = spans.size();

            Typeface tTypeface = null;

            String tFontName = null;
            String tFontSize = null;
            String tLetterSpacing = null;
            String tFontColor = null;
            String tAlignment = null;
            String tLineHeight = null;

            // "p" takes paragraph attributes, "style" takes character attributes, and sub, sup and
            // u push a fixed span; unknown names and attributes are only logged.
            if ( "p".equals( pLocalName ) )
            {
                for ( final Map.Entry<String, String> tAttribute : pAttributes.entrySet() )
                {
                    if ( "lineHeight".equals( tAttribute.getKey() ) )
                    {
                        tLineHeight = tAttribute.getValue();
                    }
                    else if ( "textAlign".equals( tAttribute.getKey() ) )
                    {
                        tAlignment = tAttribute.getValue();
                    }
                    else
                    {
                        Log.w( DataTextObject.class, pLocalName + "." + tAttribute.getKey() + "=" + tAttribute.getValue() + " is unknown" );
                    }
                }
            }
            else if ( "style".equals( pLocalName ) )
            {
                for ( final Map.Entry<String, String> tAttribute : pAttributes.entrySet() )
                {
                    if ( "font".equals( tAttribute.getKey() ) )
                    {
                        tFontName = tAttribute.getValue();
                    }
                    else if ( "size".equals( tAttribute.getKey() ) )
                    {
                        tFontSize = tAttribute.getValue();
                    }
                    else if ( "letterSpacing".equals( tAttribute.getKey() ) )
                    {
                        tLetterSpacing = tAttribute.getValue();
                    }
                    else if ( "color".equals( tAttribute.getKey() ) )
                    {
                        tFontColor = tAttribute.getValue();
                    }
                    else
                    {
                        Log.w( DataTextObject.class, pLocalName + "." + tAttribute.getKey() + "=" + tAttribute.getValue() + " is unknown" );
                    }
                }
            }
            else
            {
                if ( "sub".equals( pLocalName ) )
                {
                    spans.push( new SubscriptSpan() );
                }
                else if ( "sup".equals( pLocalName ) )
                {
                    spans.push( new SuperscriptSpan() );
                }
                else if ( "u".equals( pLocalName ) )
                {
                    spans.push( new UnderlineSpan() );
                }
                else
                {
                    Log.w( DataTextObject.class, pLocalName + pAttributes.toString() + " is unknown" );
                }
            }

            if ( tFontName != null )
            {
                tTypeface = TypefaceRegistry.getFont( tFontName );

                if ( tTypeface != null )
                {
                    // A font equal to the enclosing one adds no span; tTypeface is cleared so the
                    // copy branch below still pushes a stack entry.
                    if ( !typefaces.isEmpty() && typefaces.peek() == tTypeface )
                    {
                        tTypeface = null;
                    }
                    else
                    {
                        spans.push( new TypefaceSpan( tTypeface ) );
                        typefaces.push( tTypeface );
                    }
                }
                else
                {
                    Log.w( this, "font=\"" + tFontName + "\" not found" );
                    // An unknown font is logged and treated as unset, so the element inherits the
                    // enclosing typeface.
                    tFontName = null;
                }
            }

            if ( tTypeface == null && !typefaces.isEmpty() )
            {
                typefaces.push( typefaces.peek() );
            }

            if ( tFontSize != null )
            {
                try
                {
                    // applyDimension may throw NumberFormatException; the value is then logged and
                    // treated as unset.
                    final float tTextSize = aDocument.applyDimension( tFontSize );

                    // A size equal to the enclosing size adds no span, and clearing tFontSize
                    // makes the branch below push a copy instead.
                    if ( textSizes.isEmpty() || textSizes.peek() != tTextSize )
                    {
                        spans.push( new TextSizeSpan( tTextSize ) );
                        textSizes.push( tTextSize );
                    }
                    else
                    {
                        tFontSize = null;
                    }
                }
                catch ( NumberFormatException e )
                {
                    Log.w( this, e );
                    tFontSize = null;
                }
            }

            if ( tFontSize == null && !textSizes.isEmpty() )
            {
                textSizes.push( textSizes.peek() );
            }

            if ( tLetterSpacing != null )
            {
                try
                {
                    if ( tLetterSpacing.equalsIgnoreCase( "normal" ) )
                    {
                        // "normal" pushes NaN, so nested text is written without fillers even
                        // inside an element that sets spacing.
                        letterSpacings.push( Float.NaN );
                    }
                    else
                    {
                        final float tLetterSpacingValue = aDocument.applyDimension( tLetterSpacing );
                        letterSpacings.push( tLetterSpacingValue );
                    }
                }
                catch ( NumberFormatException e )
                {
                    Log.w( this, e );
                    tLetterSpacing = null;
                }
            }

            if ( tLetterSpacing == null && !letterSpacings.isEmpty() )
            {
                letterSpacings.push( letterSpacings.peek() );
            }

            if ( tFontColor != null )
            {
                try
                {
                    // Color.parseColor throws IllegalArgumentException for strings it cannot read;
                    // the color is then skipped. Colors have no stack because the span already
                    // covers the element's whole range.
                    spans.push( new ColorSpan( Color.parseColor( tFontColor ) ) );
                }
                catch ( IllegalArgumentException e )
                {
                    Log.w( DataTextObject.class, e );
                }
            }

            if ( tAlignment != null )
            {
                if ( tAlignment.equals( "left" ) )
                {
                    spans.push( new AlignmentSpan.Standard( Layout.Alignment.ALIGN_NORMAL ) );
                }
                else if ( tAlignment.equals( "center" ) )
                {
                    spans.push( new AlignmentSpan.Standard( Layout.Alignment.ALIGN_CENTER ) );
                }
                else if ( tAlignment.equals( "right" ) )
                {
                    spans.push( new AlignmentSpan.Standard( Layout.Alignment.ALIGN_OPPOSITE ) );
                }
                else if ( tAlignment.equals( "justify" ) )
                {
                    // "justify" only places the marker that toLayout later expands.
                    spans.push( new JustifySpan() );
                }
                else
                {
                    Log.w( DataTextObject.class, pLocalName + ".textAlign=" + tAlignment + " is unknown" );
                }
            }

            if ( tLineHeight != null )
            {
                try
                {
                    spans.push( new ParagraphLineHeightSpan( aDocument.applyDimension( tLineHeight ) ) );
                }
                catch ( NumberFormatException e )
                {
                    Log.w( this, e );
                }
            }

            // The element is recorded even when it pushed no span; the end stays −1 until
            // endElement replaces it.
            elementSpanQueue.push( elementSpanStarts.size() );
            elementSpanStarts.push( sequence.length() );
            elementSpanEnds.push( -1 );
            elementSpanCounts.push( spans.size() - tSpanMark );
        }

        @Override
        public void endElement( final String pLocalName )
        {
            // Stacks pop only when non-empty, matching the rule in startElement that an element
            // pushes nothing only when the stack is empty.
            if ( !letterSpacings.isEmpty() )
            {
                letterSpacings.pop();
            }

            if ( !typefaces.isEmpty() )
            {
                typefaces.pop();
            }

            if ( !textSizes.isEmpty() )
            {
                textSizes.pop();
            }

            // The queue holds the index of the innermost open element, which receives the current
            // length as its end.
            elementSpanEnds.set( elementSpanQueue.pop(), sequence.length() );
        }

        @Override
        public void endDocument()
        {
            int tLen = sequence.length();
            int tEnd = tLen;

            if ( tLen > 0 )
            {
                while ( tEnd > 0 )
                {
                    final char tChar = sequence.charAt( tEnd - 1 );

                    // Character.isWhitespace does not count U+00A0, so it is tested separately;
                    // letter-spacing fillers would otherwise stay at the end.
                    if ( !Character.isWhitespace( tChar ) && tChar != '\u00A0' )
                    {
                        break;
                    }

                    tEnd--;
                }
            }

            // Text made only of blanks becomes empty and carries no spans.
            if ( tEnd == 0 )
            {
                sequence.clear();
                spans.clear();

                elementSpanStarts.clear();
                elementSpanEnds.clear();
                elementSpanCounts.clear();
            }
            else
            {
                if ( tEnd != tLen )
                {
                    sequence.delete( tEnd, tLen );
                    tLen = tEnd;
                }

                // Spans are consumed in element-opening order, each element taking its count. For
                // "[u]ab[/u]  " the text is trimmed to length 2, and the underline from 0 to 4 is
                // clamped to 0 to 2.
                while ( !spans.isEmpty() )
                {
                    final int tStart = elementSpanStarts.shift();
                    int tSpanEnd = elementSpanEnds.shift();

                    if ( tSpanEnd > tLen )
                    {
                        tSpanEnd = tLen;
                    }

                    int tCount = elementSpanCounts.shift();

                    // Elements starting at or after the trimmed end cover no text, so their spans
                    // are dropped but still shifted to keep the queue aligned.
                    if ( tStart >= tLen )
                    {
                        while ( tCount > 0 )
                        {
                            spans.shift();
                            tCount--;
                        }
                    }
                    else
                    {
                        while ( tCount > 0 )
                        {
                            sequence.setSpan( spans.shift(), tStart, tSpanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );
                            tCount--;
                        }
                    }
                }

                // Letter-spacing spans on positions removed by trimming are skipped; the others
                // each cover exactly one filler character.
                final int tCount = letterSpacingSpans.size();

                for ( int k = 0; k < tCount; k++ )
                {
                    final int tPosition = letterSpacingSpans.keyAt( k );
                    if ( tPosition < tLen )
                    {
                        sequence.setSpan( letterSpacingSpans.valueAt( k ), tPosition, tPosition + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                    }
                }
            }
        }
    }

    /**
     * Replaces the paint's typeface during both measuring and drawing, so line breaking and
     * rendering use the same font.
     */
    static class TypefaceSpan extends MetricAffectingSpan
    {
        private Typeface aTypeface;

        public TypefaceSpan( final Typeface pTypeface )
        {
            super();

            aTypeface = pTypeface;
        }

        @Override
        public void updateMeasureState( final TextPaint pTextPaint )
        {
            apply( pTextPaint, aTypeface );
        }

        @Override
        public void updateDrawState( final TextPaint pTextPaint )
        {
            apply( pTextPaint, aTypeface );
        }

        private static void apply( final Paint pPaint, final Typeface pTypeface )
        {
            final Typeface tOldTypeface = pPaint.getTypeface();
            final int tOldStyle = tOldTypeface == null ? 0 : tOldTypeface.getStyle();
            // Styles the current paint has but the new typeface lacks are faked: an old
            // bold-italic (3) with a new bold face (1) gives 3 & ~1 = 2, so only italic is
            // simulated.
            final int tFakeStyle = tOldStyle & ~pTypeface.getStyle();

            if ( ( tFakeStyle & Typeface.BOLD ) != 0 )
            {
                pPaint.setFakeBoldText( true );
            }

            if ( ( tFakeStyle & Typeface.ITALIC ) != 0 )
            {
                // Italic is faked by a horizontal skew of −0.25.
                pPaint.setTextSkewX( -0.25f );
            }

            pPaint.setTypeface( pTypeface );
        }
    }

    /**
     * Replaces the covered character with a fixed width of aPadSize pixels and draws nothing;
     * toLayout uses it for justification gaps.
     */
    static class PadSpan extends ReplacementSpan
    {
        private int aPadSize;

        public PadSpan( final int pPadSizeDP )
        {
            super();

            aPadSize = pPadSizeDP;
        }

        @Override
        public int getSize( final Paint pPaint, final CharSequence pText, final int pStart, final int pEnd,
            final Paint.FontMetricsInt pFontMetricsInt )
        {
            // The font metrics are left unchanged, so the pad never changes line height.
            return aPadSize;
        }

        @Override
        public void draw( final Canvas pCanvas, final CharSequence pText, final int pStart, final int pEnd, final float pX, final int pTopY,
            final int pScaledAscentY, final int pBottomY, final Paint pPaint )
        {
        }
    }

    /**
     * Forces each line's ascent-to-descent distance to aHeight, which is truncated to an int,
     * while keeping the font's share between ascent and descent.
     */
    static class ParagraphLineHeightSpan implements LineHeightSpan
    {
        private int  aHeight;

        public ParagraphLineHeightSpan( final float pHeightDP )
        {
            aHeight = (int) pHeightDP;
        }

        @Override
        public void chooseHeight( final CharSequence pText, final int pStart, final int pEnd, final int pSpanStartV, final int pV,
            final Paint.FontMetricsInt pFontMetricsInt )
        {
            int tHeight = pFontMetricsInt.bottom - pFontMetricsInt.descent;
            // Descent is scaled by the target over the natural height: with ascent −80, descent 20
            // and target 150, the descent becomes 20 × 150 / 100 = 30.
            pFontMetricsInt.descent = pFontMetricsInt.descent * aHeight / ( pFontMetricsInt.descent - pFontMetricsInt.ascent );
            // The gap between descent and bottom is preserved: a bottom of 24 (gap 4) becomes 34.
            pFontMetricsInt.bottom = pFontMetricsInt.descent + tHeight;

            tHeight = pFontMetricsInt.ascent - pFontMetricsInt.top;
            // Ascent becomes 30 − 150 = −120, and a top of −90 (gap 10) becomes −130.
            pFontMetricsInt.ascent = pFontMetricsInt.descent - aHeight;
            pFontMetricsInt.top = pFontMetricsInt.ascent - tHeight;
        }
    }

    /**
     * Sets an absolute text size for both measuring and drawing, so wrapping matches what is
     * drawn.
     */
    static class TextSizeSpan extends MetricAffectingSpan
    {
        private float aTextSize;

        public TextSizeSpan( final float pTextSize )
        {
            super();

            aTextSize = pTextSize;
        }

        @Override
        public void updateDrawState( final TextPaint pTextPaint )
        {
            pTextPaint.setTextSize( aTextSize );
        }

        @Override
        public void updateMeasureState( final TextPaint pTextPaint )
        {
            pTextPaint.setTextSize( aTextSize );
        }
    }

    /**
     * Widens or narrows a filler character by scaling the text horizontally, so its advance
     * approximates the requested spacing.
     */
    final static class LetterSpacingSpan extends MetricAffectingSpan
    {
        private float aSpacing;
        private float aMeasuredTextScaleX;

        public LetterSpacingSpan( final float pSpacingDP )
        {
            super();

            aSpacing = pSpacingDP;
        }

        @Override
        public void updateDrawState( final TextPaint pTextPaint )
        {
            // Drawing reuses the scale computed during measuring; until updateMeasureState has
            // run, the field still holds 0.
            pTextPaint.setTextScaleX( aMeasuredTextScaleX );
        }

        @Override
        public void updateMeasureState( final TextPaint pTextPaint )
        {
            // Twice one space's width minus the average width over 30 spaces gives roughly one
            // space's width. With 10 px spaces and a spacing of 5, the scale becomes 0.5 × the
            // current scale.
            final float tMinimalSpacing = pTextPaint.measureText( " " ) * 2;
            final float tMaximalSpacing = pTextPaint.measureText( "                              " ) / 30.0f;
            final float tSpacing = tMinimalSpacing - tMaximalSpacing;
            pTextPaint.setTextScaleX( aMeasuredTextScaleX = pTextPaint.getTextScaleX() * ( aSpacing / tSpacing ) );
        }
    }

    final static class LetterSpacingHint
    {
        float spacing;

        public LetterSpacingHint( final float pSpacingDP )
        {
            spacing = pSpacingDP;
        }
    }

    /**
     * Changes only the drawing color and does not affect measurement.
     */
    static class ColorSpan extends CharacterStyle
    {
        private int aColor;

        public ColorSpan( final int pColor )
        {
            super();

            aColor = pColor;
        }

        @Override
        public void updateDrawState( final TextPaint pTextPaint )
        {
            pTextPaint.setColor( aColor );
        }
    }

    /**
     * Marker type with no behavior; startElement places it for textAlign=justify, and toLayout
     * removes it again.
     */
    static class JustifySpan
    {

    }
}
