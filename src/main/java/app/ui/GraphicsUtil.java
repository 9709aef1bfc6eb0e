package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil
{
    /**
     * transparentColor -1 equals the ARGB value 0xFFFFFFFF (opaque white) as getRGB reports it, so
     * by default splitImage makes white pixels fully transparent.
     */
    public static int    transparentColor = -1, highlightColor = 0xFF0000, accentColor = 0xC55926, backgroundColor = 0xFFFFFF;
    public static byte[] magic            = { 45, 74, 97, 114 };
    /** Main menu labels, in the order of MainCanvas.keyPressed: new game, continue, help, about, exit. */
    public static String[] mainMenuItems = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa" };
    /**
     * 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
     */
    public static final int anchorTopLeft = 20;
    /** @return width of text, in pixels */
    public static int getTextWidth( String text )
    {
        int widthOfText = 0;
        Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
        
        for ( int i = 0; i < text.length(); i++ )
        {
            widthOfText += f.charWidth( text.charAt( i ) );
        }
        return widthOfText;
    }
    
            
    public static int getStringWidth( String s )
    {
        int total = 0;
        Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
        for ( int i = 0; i < s.length(); ++i )
        {
            total += f.charWidth( s.charAt( i ) );
        }
        
        return total;
    }

    /**
     *
     * @param string The specified string, from which we wish to get a token.
     * @param token The token to get (e.g. the third one in NAME,AGE,GENDER is GENDER).
     * @param tokenDelim The delimiter between each token; e.g. ',' in NAME,AGE,GENDER.
     * @return The Nth token in the string, or null if there is none.
     */
    public static String getTokenAt( String string, int token, String tokenDelim )
    {
        // Tokens are 1-based. For ("NAME,AGE,GENDER", 3, ",") the start is 9 and the end is 15,
        // giving "GENDER". Adjacent delimiters give an empty token.
        int tIndex = indexOfNth( string, token, tokenDelim );
        if ( tIndex == -1 )
        {
            return null;
        }
        int cIndex = findTokenEnd( string, token, tokenDelim );
        return new String( string.substring( tIndex, cIndex ) );
    }
    /**
     * Returns the start index of the token-th token, or -1 when token < 1 or there are too few
     * delimiters. Token 1 is always at 0, even for an empty string.
     */
    public static int indexOfNth(String string, int token, String tokenDelim )
    {
        // Determine if this token is out of bounds - first element is 1, not 0.
        if ( token < 1 )
        {
            return -1;
        }
        // First token is at "0" index.
        if ( token == 1 )
        {
            return 0;
        }
        int currentTok = 1, lastIndex = 0;
        while ( true )
        {
            int cIndex = string.indexOf( tokenDelim, lastIndex );
            currentTok++;
            if ( cIndex == -1 )
            {
                // Fail here.
                return -1;
            }
            // Skips the whole delimiter, so multi-character delimiters work.
            lastIndex = cIndex + tokenDelim.length();
            if ( currentTok == token )
            {
                return lastIndex;
            }
        }
    }
    /**
     * Returns the index of the delimiter that ends the token, or the string length when no
     * delimiter follows. It does not report a token past the end, so check indexOfNth first.
     */
    public static int findTokenEnd(String string, int token, String tokenDelim )
    {
        // Determine if this token is out of bounds - first element is 1, not 0.
        if ( token < 1 )
        {
            return -1;
        }
        int currentTok = 0, lastIndex = 0;
        while ( true )
        {
            int cIndex = string.indexOf( tokenDelim, lastIndex );
            currentTok++;
            if ( cIndex == -1 )
            {
                return string.length();
            }
            if ( currentTok == token )
            {
                return cIndex;
            }
            lastIndex = cIndex + tokenDelim.length();
        }
    }
    /**
     * Any failure returns 0, including a null argument, whose NullPointerException is caught here.
     * The untrimmed string is parsed, so surrounding spaces also yield 0.
     */
    public static int parseIntOrZero( String s )
    {
        try
        {
            if ( s.trim().length() != 0 && s.length() > 0 )
            {
                return Integer.valueOf( s ).intValue();
            }
        }
        catch ( Exception e )
        {
        }
        return 0;
    }
    /** Converts a UTF-8 byte array into a character string, skipping the first character. */
    public static String decodeUtf8( byte[] buffer, int start, int length )
    {
        char[] characters = new char[length * 2];
        char sr = 0;
        int ba = 0, bi = 0, sst = 0;
        while ( bi < length )
        {
            try
            {
                ba = buffer[bi + start];
                if ( ( ba & 0x80 ) != 0 )
                {
                    if ( ( ba & 0x20 ) != 0 )
                    {
                        sr = ( char )( ( ( ba & 0x0F ) << 12 ) + ( ( buffer[bi + 1 + start] & 0x3F ) << 6 ) );
                        sr += ( buffer[bi + 2 + start] & 0x3F );
                        bi += 3;
                    }
                    else
                    {
                        sr = ( char )( ( ( ba & 0x1F ) << 6 ) + ( buffer[bi + 1 + start] & 0x3F ) );
                        bi += 2;
                    }
                }
                else
                {
                    sr = ( char )ba;
                    bi++;
                }
                characters[sst++] = sr;
                sr = 0;
            }
            catch ( Exception e )
            {
                // A character cut off by the end of the buffer ends the text.
                break;
            }
        }
        return new String( characters, 1, sst - 1 );
    }

    private GraphicsUtil()
    {
    }
    
    public static boolean active = false;

    /**
     * Draws the specified Image.
     * @param graphics The Graphics context in which to draw the image.
     * @param image The image to draw. Can be null.
     * @param x The X position at which to draw the image.
     * @param y The Y position at which to draw the image.
     */
    public static void drawImage( Graphics graphics, Image image, int x, int y )
    {
        // A null image draws nothing.
        if ( image != null )
        {
            graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
        }
    }
    /** Wraps lines separated by newline characters for specified width. */
    public static String[] wrapText( String text, int w )
    {
        int b = 0, c = 0, sum = 0, k = 0;
        Vector v = new Vector();
        Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
        for ( int i = 0; i < text.length(); ++i )
        {
            sum += f.charWidth( text.charAt( i ) );
            if ( sum >= w || text.charAt( i ) == '\n' )
            {
                b = i;
                v.addElement( new String( text.substring( c, b ) ) );
                c = i;
                if ( text.charAt( i ) == '\n' )
                {
                    ++c;
                }
                k++;
                sum = 0;
            }
        }
        if ( b < text.length() )
        {
            if ( text.charAt( b ) == '\n' )
            {
                ++b;
            }
            v.addElement( new String( text.substring( b, text.length() ) ) );
        }
        String result[] = new String[v.size()];
        for ( int i = 0; i < result.length; ++i )
        {
            result[i] = ( String )v.elementAt( i );
        }
        return result;
    }
    /** Draws string with an outline around it. */
    public static void drawOutlinedString( Graphics g, String text, int x, int y, int outlineColor, int textColor )
    {
        // The outline is drawn at four 1-pixel offsets before the text, so the centred text covers
        // it.
        g.setColor( outlineColor );
        g.drawString( text, x - 1, y, Graphics.TOP | Graphics.LEFT );
        g.drawString( text, x + 1, y, Graphics.TOP | Graphics.LEFT );
        g.drawString( text, x, y - 1, Graphics.TOP | Graphics.LEFT );
        g.drawString( text, x, y + 1, Graphics.TOP | Graphics.LEFT );
        
        g.setColor( textColor );
        g.drawString( text, x, y, Graphics.LEFT | Graphics.TOP );
    }
    /** Draws a gradient border around the specified region. */
    public static void drawGradientFrame( Graphics g, int seed, int x, int y, int w, int h )
    {
        // Each pixel's red and green are (seed + k * 10) % 256 with blue 0, and k restarts for
        // each pair of edges. seed 250 gives 250, then 4. A negative seed makes a negative
        // component, which setColor rejects. Corners are not drawn.
        int k = 0, i = 0;
        // Draw the top and bottom edges.
        for ( i = x + 1, k = 0; i <= x + w - 2; ++i )
        {
            int color = ( seed + k * 10 ) % 256;
            g.setColor( color, color, 0 );
            g.drawLine( i, y, i, y );
            // The bottom edge is drawn right to left while the top runs left to right.
            g.drawLine( x + w - k - 2, y + h - 1, x + w - k - 2, y + h - 1 );
            ++k;
        }
        // For w >= 2 the loop leaves i at x + w - 1, the right edge column. rightX - w + 1 is then
        // x, the left column.
        int rightX = i, sideY = y;
        // Draw the sides.
        for ( sideY = y + 1, k = 0; sideY <= y + h - 2; ++sideY )
        {
            int color2 = ( seed + k * 10 ) % 256;
            
            g.setColor( color2, color2, 0 );
            g.drawLine( rightX, sideY, rightX, sideY );
            g.drawLine( rightX - w + 1, y + h - k - 2, rightX - w + 1, y + h - k - 2 );
            ++k;
        }
    }
    /**
     * Splits an image using the specified dimensions. Typically used for
     * images used as spritesheets.
     *
     * @param image The spritesheet image.
     * @param xDim The width of each frame.
     * @param yDim The height of each frame.
     * @param frameCount Not used.
     * @return An array of sub-frames for the spritesheet.
     */
    public static Image[] splitImage( Image image, int xDim, int yDim, int frameCount )
    {
        // Get the number of horizontals and verticals for creating frames.
        int horizontalTimes = image.getWidth() / xDim, verticalTimes = image.getHeight() / yDim;
        Image[] frames = new Image[horizontalTimes * verticalTimes];
        for ( int i = 0, cX = 0; i < horizontalTimes * verticalTimes; ++i, cX -= xDim )
        {
            frames[i] = Image.createImage( xDim, yDim );
            // Calculate for X and Y position (for horizontal size forcing vertical changes).
            int drawX = cX % image.getWidth();
            // cX only decreases, and Java's % and / truncate toward zero, so both offsets are
            // negative and shift the sheet so frame i lands at the origin. With width 64 and 16×16
            // frames, i = 5 gives cX = -80, drawX = -16, drawY = -16, which is column 1 of row 1.
            int drawY = ( cX / image.getWidth() ) * yDim;
            frames[i].getGraphics().drawImage( image, drawX, drawY, Graphics.LEFT | Graphics.TOP );
            // Use this to translate pixel data.
            int[] pixelData = new int[xDim * yDim];
            frames[i].getRGB( pixelData, 0, xDim, 0, 0, xDim, yDim );
            for ( int p = 0; p < pixelData.length; ++p )
            {
                // Zeroing a pixel sets alpha 0, which createRGBImage keeps because processAlpha is
                // true.
                if ( pixelData[p] == transparentColor )
                {
                    pixelData[p] = 0;
                }
            }
            frames[i] = Image.createRGBImage( pixelData, xDim, yDim, true );
            // Dispose the array.
            pixelData = null;
        }
        image = null;
        System.gc();
        return frames;
    }

    /**
     * Calls the garbage collector.
     * @param progressKey Not used.
     */
    public static void collectGarbage( String progressKey )
    {
        System.gc();
    }

    public static int bytesToInt( byte[] buffer )
    {
        // Expects a 4-byte buffer.
        // Big-endian, reading the first four bytes: {0,0,1,2} gives 258.
        return ( ( buffer[0] << 24 ) | ( ( buffer[1] & 0xFF ) << 16 ) | ( ( buffer[2] & 0xFF ) << 8 ) | ( buffer[3] & 0xFF ) );
    }
}
