package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text editing component with multi-tap key input and a caret.
 */
public final class EditField extends Component
{
    private int maxLength;
    private int caret;
    private int scrollOffset;
    private boolean tapPending;
    
    private int currentLine;
    
    private int lastKey;
    private long lastKeyTime;
    private int tapIndex;
    
    // characters cycled through by the digit keys, indexed by digit
    private final static char[][] keyChars = {
        { ' ', '0', 0 },
        { '.', ',', '?', '!', '-', '\'', '1', 0 },
        { 'A', 'B', 'C', '2', 0 },
        { 'D', 'E', 'F', '3', 0 },
        { 'G', 'H', 'I', '4', 0 },
        { 'J', 'K', 'L', '5', 0 },
        { 'M', 'N', 'O', '6', 0 },
        { 'P', 'Q', 'R', 'S', '7', 0 },
        { 'T', 'U', 'V', '8', 0 },
        { 'W', 'X', 'Y', 'Z', '9', 0 }
    };

    /**
     * Creates the field and calls {@link Component#attachTo(Component, int, int, int, int, int, int)}.
     * @param parent The parent component.
     * @param tag The tag the field sends to its parent.
     * @param x The x position.
     * @param y The y position.
     * @param width The width.
     * @param height The height.
     * @param flags The component flags.
     * @param textColor The text color.
     * @param bgColor The background color.
     * @param maxLength The maximum length of the text (number of characters).
     * Zero or negative value makes the maximum text length be derived from the field width.
     */
    public EditField( Component parent, int tag, int x, int y, int width, int height, int flags, int textColor, int bgColor, int maxLength )
    {
        this.textColor = textColor;
        backgroundColor = bgColor;
        
        boolean fontLarge = 0x800 == (0x800 & flags);
        font = Font.getFont( Font.FACE_PROPORTIONAL, fontLarge ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontLarge ? Font.SIZE_LARGE : Font.SIZE_SMALL );
        this.flags = flags;
        
        anchorX = height / font.getHeight();
        if (anchorX <= 0) anchorX = 1;
        lineOffsets = new int[4 + 2 * anchorX];
        
        this.maxLength = maxLength;
        if (this.maxLength <= 0) this.maxLength = (width / font.charWidth( 'W' )) - 1;
        if (1 == anchorX && this.maxLength * font.charWidth( 'W' ) > width)
        {
            // a single line that cannot hold maxLength characters scrolls horizontally
            this.flags |= 4;
        }

        caret = 0;
        scrollOffset = 0;
        tapPending = false;
        currentLine = 0;
        
        this.width = width;
        
        attachTo( parent, tag, x, y, width, height, this.flags | 2 );
        
        this.flags &= ~1;

        anchorY = 0;
        text = "";

        visible = true;
    }

    public final void paint( Graphics g )
    {
        super.paint( g );
        if (0x2000 == (flags & 0x2000)) drawCaret( g );
    }
    
    public final int handleEvent( int eventType, int gameAction, int keyCode )
    {
        switch (eventType)
        {
            case 258:
            case 263:
            {
                 caret = text.length();
                 scrollOffset = 0;
                 break;
            }

            case 513:
            {
                GameCanvas.removeListener( this );
                switch (keyCode)
                {
                    // '0' to '9'
                    case Canvas.KEY_NUM0:
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                    {
                        boolean lock = false;
                        
                        int index = keyCode - Canvas.KEY_NUM0;

                        long now = System.currentTimeMillis();
                        if (tapPending && keyCode == lastKey && (now - lastKeyTime) < 1000L)
                        {
                            tapIndex++;
                            if (0 == keyChars[index][tapIndex]) tapIndex = 0;
                            // the character being tapped gives way to the key's next one
                            text = text.substring( 0, caret ) + text.substring( caret + 1 );
                        }
                        else
                        {
                            if (tapPending)
                            {
                                tapPending = false;
                                caret++;
                            }
                            tapIndex = 0;
                        }

                        if (0x20 == (flags & 0x20) && Canvas.KEY_NUM1 == keyCode && 0x10 == (flags & 0x10) && Canvas.KEY_NUM1 == keyCode) return 1;

                        if ((0x08 == (flags & 0x08) && Canvas.KEY_NUM1 != keyCode) || (0x10 == (flags & 0x10) && Canvas.KEY_NUM1 == keyCode))
                        {
                            // jump to the key's last character and commit it at once
                            while (0 != keyChars[index][tapIndex + 1]) tapIndex++;
                            lock = true;
                        }
                        else if (0x20 == (flags & 0x20) && 0 == keyChars[index][tapIndex + 1])
                        {
                            tapIndex = 0;
                        }
                        
                        if (lock)
                        {
                            tapPending = false;
                        }
                        else
                        {
                            tapPending = true;
                            GameCanvas.addDelayedListener( this, 1000 );
                        }
                        
                        lastKey = keyCode;
                        lastKeyTime = now;
                        
                        insertChar( keyChars[index][tapIndex], lock );
                        return 1;
                    }

                    // '*', and '#' for a space
                    case Canvas.KEY_STAR:
                    case Canvas.KEY_POUND:
                    {
                        // a letter still being tapped is kept before the new character
                        if (tapPending) handleEvent( 516, 0, 0 );
                        insertChar( Canvas.KEY_STAR == keyCode ? '*' : ' ', true );
                        return 1;
                    }

                    default:
                    {
                        switch (gameAction)
                        {
                            case Canvas.FIRE:
                            {
                                // a letter still being tapped is kept
                                if (tapPending) handleEvent( 516, 0, 0 );
                                if (null != parent && anchorX <= 1) parent.handleEvent( 265, tag, 0 );
                                return 1;
                            }
    
                            case Canvas.LEFT:
                            {
                                tapPending = false;
                                if ( 0 != caret ) 
                                    caret--;
                                break;
                            }
    
                            case Canvas.RIGHT:
                            {
                                // the caret may not move past the end of the text or the maximum length
                                tapPending = false;
                                if ( caret < text.length()
                                    && caret <= maxLength )
                                    caret++;
                                break;
                            }
    
                            case Canvas.DOWN:
                            {
                                tapPending = false;
                                if (anchorX > 1 && (currentLine + 1) < anchorX && 0 != lineOffsets[ (currentLine + 1) * 2 + 1 ])
                                {
                                    caret += (lineOffsets[ (currentLine + 1) * 2 ] - lineOffsets[ currentLine * 2 ]);
                                    int eol = lineOffsets[ (currentLine + 1) * 2 ] + lineOffsets[ (currentLine + 1) * 2 + 1 ];
                                    if (caret > eol) caret = eol;
                                }
                                else return 0;
                                break;
                            }
    
                            case Canvas.UP:
                            {
                                tapPending = false;
                                if (anchorX > 1 && currentLine > 0)
                                {
                                    caret -= (lineOffsets[ currentLine * 2 ] - lineOffsets[ (currentLine - 1) * 2 ]);
                                    int eol = lineOffsets[ (currentLine - 1) * 2 ] + lineOffsets[ (currentLine - 1) * 2 + 1 ];
                                    if (caret > eol) caret = eol;
                                }
                                else return 0;
                                break;
                            }
                        }
                        
                        relayout();
                        return 1;
                    }
                }
            }

            case 514:
            {
                return 1;
            }
            
            case 516:
            {
                GameCanvas.removeListener( this );
                tapPending = false;
                caret++;
                
                relayout();
                return 1;
            }

            case 517:
            {
                // a letter still being tapped is kept first, and so is the one deleted
                if (tapPending) handleEvent( 516, 0, 0 );
                if (caret > 0)
                {
                    lastKey = 517;

                    caret--;
                    text = text.substring( 0, caret ) + text.substring( caret + 1 );

                    if (null != parent) parent.handleEvent( 272, tag, 0 );
                    relayout();
                    return 1;
                }
                else
                {
                    return 0;
                }
            }

            case 518:
            {
                // handled like a fire key press
                handleEvent( 513, Canvas.FIRE, 0 );
                return 1;
            }
        }
        
        return super.handleEvent( eventType, gameAction, keyCode );
    }
    
    /**
     * Retrieves a String containing the text.
     * @return The String containing the text.
     */
    public final String getText() { return new String( text ); }
    /**
     * Sets the text.
     * @param text The new text.
     */
    public final void setText( String text ) { this.text = text; anchorY = wrapText( font, this.text, lineOffsets, width, anchorX, false ); int len = this.text.length(); if (caret > len) caret = len; }
    
    private void insertChar( char key, boolean commit )
    {
        if ( caret >= maxLength )
        {
            GameCanvas.removeListener( this );
            tapPending = false;
            
            return;
        }
        
        if ( caret <= maxLength - 1 && caret >= text.length() )
        {
            text = text.substring( 0, caret ) + key;
            if (!fits())
            {
                text = text.substring( 0, caret );
                GameCanvas.removeListener( this );
                tapPending = false;
            }
            else if (commit)
            {
                caret++;
            }
        }
        else
        {
            text = text.substring( 0, caret ) + key + text.substring( caret );
            if (commit) caret++;
            
            while (text.length() > maxLength || !fits())
            {
                int len = text.length() - 1;
                if (caret >= len) caret--;
                text = text.substring( 0, len );
            }
        }
    
        if (null != parent) parent.handleEvent( 272, tag, 0 );
        relayout();
    }
    
    private boolean fits()
    {
        // the new char was legal if scrolling is enabled
        if (4 == (flags & 4)) return true;
        
        anchorY = wrapText( font, text, lineOffsets, width - font.charWidth( 'W' ), anchorX + 1, true );
        if (anchorY > anchorX) return false; // too many lines
        else if (anchorY == anchorX && -1 != text.indexOf( '\n', lineOffsets[ (anchorX - 1) * 2 ] )) return false; // last line will be extended past max by explicit newline

        // OK
        return true;
    }
    
    private void drawCaret( Graphics g )
    {
        int maxLines = anchorX;
        
        // get the line the caret is at
        int line = 0;
        
        int first;
        if (4 == (flags & 4))
        {
            line = 0;
            first = scrollOffset;
        }
        else
        {
            while (line < maxLines && 0 != lineOffsets[ line * 2 + 1 ]) if (lineOffsets[ line * 2 ] <= caret) line++; else break;
            if (0 != line) line--;
            
            first = lineOffsets[ line * 2 ];
        }
        
        int h = font.getHeight();
        
        // get the width of the glyph under the caret
        int len = text.length();
        char c = caret < len ? text.charAt( caret ) : 0;
        if (0 == c || '\n' == c || '\r' == c) c = 'H';
        
        int charW = font.charWidth( c );
        
        int xPos = x + 2 + font.substringWidth( text, first, caret - first );
        int yPos = y + ((height - (maxLines * font.getHeight())) / 2) + (line * font.getHeight());
        
        currentLine = line;
        
        // word wrap style
        if (xPos + charW > x + width || (0 != caret && caret >= text.length() && '\r' == text.charAt( caret - 1 )))
        {
            xPos = x;
            yPos += font.getHeight();
            
            currentLine++;
        }

        // a caret below the visible area is not painted
        if (yPos + h > y + height) return;

        g.setColor( 0 );
        if (tapPending)
        {
            g.fillRect( xPos, yPos, charW, h );
            
            g.setColor( textColor );

            g.setFont( font );
            g.drawSubstring( text , caret , 1, xPos, yPos, Graphics.LEFT | Graphics.TOP ) ;
        }
        else
        {
            g.fillRect( xPos, yPos, 1, h );
        }
    }
    
    private void relayout()
    {
        // handle text scrolling if enabled
        if (4 == (flags & 4))
        {
            // workset position is on right side of string
            if (caret > scrollOffset)
            {
                // increase scroll position if the caret and all of the text of the workset cannot be wholly included in the available space
                
                // characters from the scroll position up to and including the caret
                int len = Math.min( caret + 1, text.length() ) - scrollOffset;
                int w = font.substringWidth( text, scrollOffset, len );
                while (w > width)
                {
                    w -= font.charWidth( text.charAt( scrollOffset ) );
                    scrollOffset++;
                }
            }
            
            // make sure the string does not go out of view
            while (scrollOffset > 0 && caret < scrollOffset + 2)
                scrollOffset--;

        }
        
        // handle main line bounds
        if (anchorX > 1)
        {
            anchorY = wrapText( font, text, lineOffsets, width - font.charWidth( 'W' ), anchorX, true );
        }
        else
        {
            lineOffsets[ 0 ] = scrollOffset; // the start of the string depends on the current scrolling position
            lineOffsets[ 1 ] = 0;
            anchorY = 1;
            
            int last = 0;
            int pos = lineOffsets[ 0 ];

            // count the characters that fit in the visible width
            while (last <= width && pos < text.length() )
            {
                last += font.charWidth( text.charAt( pos++ ) );
                lineOffsets[ 1 ]++;
            }
        }

        repaint();
    }
    
}
