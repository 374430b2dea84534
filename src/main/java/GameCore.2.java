import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCore
{
    private static MIDlet midlet;

    public static int height;

    private static ImageFont activeView = null;
    private static Graphics currentGraphics = null;
    public static int frameCounter = 0;

    public static int bitOffset;
    public static byte[] bitBuffer;
    public static ImageFont arrowImages;
    public static ImageFont auxImages;
    public static Actor activeMenu;
    public static int[] menuState;
    public static short[] shortBuffer;

    public static int selectedSlot;

    public static char[] altText = null;
    public static byte[] configData = null;

    public static int frameCounter2;

    /**
     * Builds one image per entry of data_, reading each stored header from resource firstIndex + i
     * and patching in `data`. Any failure returns data_ itself and drops the partly filled set.
     */
    public static ImageFont loadImageSet( ImageFont data_, byte[] data, int data_len )
    {
        ImageFont images_;

        try {
            images_ = new ImageFont( data_.images.length );
            
            for( int i = 0; i < data_.images.length; i++ )
            {
                byte[] buf = loadBytes( data_.firstIndex + i );
                byte[] pngData = buildPacket( buf, data, data_len );

                setImage( images_, i, Image.createImage( pngData, 0, pngData.length ) );
            }
        } catch( Exception e ) {
        	return data_;
        }

        return images_;
    }

    public static byte[] loadByteTableA;
    public static short[] loadShortTableA;

    /**
     * Rebuilds a PNG around the stored header bytes. The chunk at offset 33 gets its data from
     * `data` and a fresh CRC. When data_len is not -1, a tRNS chunk is also spliced in at 93,
     * which lands right after that chunk only when its length is 48 (41 + 48 + 4 CRC bytes = 93).
     */
    public static byte[] buildPacket( byte[] ihdr, byte[] data, int data_len )
    {
        // Chunk after IHDR: length at 33, type at 37, data at 41
        int offset = 33;

        int chunkLen = ( ( ihdr[ offset ] & 0xff ) << 24 ) + ( ( ihdr[ offset + 1 ] & 0xff ) << 16 ) + ( ( ihdr[ offset + 2 ] & 0xff ) << 8 )
                + ( ihdr[ offset + 3 ] & 0xff );
        byte[] pngData, buf;

        if( data_len == -1 )
        {
            pngData = new byte[ ihdr.length ];
            System.arraycopy( ihdr, 0, pngData, 0, ihdr.length );
            System.arraycopy( data, 0, pngData, 41, chunkLen );
        } else {
            // tRNS chunk: length, type, alpha entries, CRC; inserted at offset 93
            buf = new byte[ 13 + data_len ];

            for( int i = 0; i < buf.length; i++ ) buf[ i ] = 0;

            // Only the lowest length byte is written, and buf[3] is read back signed for the CRC
            // span, so this layout holds for data_len up to 126.
            buf[ 3 ] = (byte)( data_len + 1 );
            buf[ 4 ] = 't';
            buf[ 5 ] = 'R';
            buf[ 6 ] = 'N';
            buf[ 7 ] = 'S';

            int i;
            for( i = 8; i < 8 + data_len; i++ ) buf[ i ] = -1;
            buf[ i++ ] = 0;

            pngData = new byte[ ihdr.length + buf.length ];
            System.arraycopy( ihdr, 0, pngData, 0, 93 );
            System.arraycopy( buf, 0, pngData, 93, buf.length );
            System.arraycopy( ihdr, 93, pngData, 93 + buf.length, ihdr.length - 93 );

            // Offset 41 lies before the splice point 93, so inserting buf does not move it.
            System.arraycopy( data, 0, pngData, 41, chunkLen );

            // As PNG requires, the CRC covers chunk type and data but not the length field: 4 +
            // data_len + 1 bytes starting at index 4.
            int crcVal = crc32( buf, 4, buf[ 3 ] + 4 );
            pngData[ 93 + buf.length - 4 ] = (byte)( ( crcVal & 0xff000000 ) >> 24 );
            pngData[ 93 + buf.length - 3 ] = (byte)( ( crcVal & 0x00ff0000 ) >> 16 );
            pngData[ 93 + buf.length - 2 ] = (byte)( ( crcVal & 0x0000ff00 ) >> 8 );
            pngData[ 93 + buf.length - 1 ] = (byte)( crcVal & 0x000000ff );

        }

        // Done after both branches so the CRC covers the data copied from `data` in either case.
        int crcVal = crc32( pngData, 37, chunkLen + 4 );
        pngData[ 41 + chunkLen ] = (byte)( ( crcVal & 0xff000000 ) >> 24 );
        pngData[ 41 + chunkLen + 1 ] = (byte)( ( crcVal & 0x00ff0000 ) >> 16 );
        pngData[ 41 + chunkLen + 2 ] = (byte)( ( crcVal & 0x0000ff00 ) >> 8 );
        pngData[ 41 + chunkLen + 3 ] = (byte)( crcVal & 0x000000ff );

        return pngData;
    }

    public static void writePixel24( byte[] data, int offset, int pix )
    {
        data[ 3 * offset ] = (byte) ( ( pix & 0x00ff0000 ) >> 16 );
        data[ 3 * offset + 1 ] = (byte) ( ( pix & 0x0000ff00 ) >> 8 );
        data[ 3 * offset + 2 ] = (byte) ( pix & 0x000000ff );
    }

    public static byte[] buffer;
    public static byte[] mapData;    
    public static int[] intTable;
    public static ImageFont[] imageBanks;
    public static Object[] frameData;
    public static Object[] imageBuffers;
    public static byte[] loadOrder;
    public static byte[] packedDataB;

    public static int cacheWidth, cacheHeight, cacheCount, dirtyFlags2;

    public static byte[] configBytes;    

    public static int cursorX;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int originX;
    public static int originY;
    public static int boxX;

    public static byte alertKind;
    public static int cellWidth;
    public static int animTick2;
    
    public static Actor cache = null;

    public static void setBitBuffer( byte[] data )
    {
        bitBuffer = data;
        bitOffset = 0;
    }

    /**
     * Reads `bits` bits MSB-first; the first bit read ends up highest in the result. bitOffset -
     * ((bitOffset >> 3) << 3) equals bitOffset & 7. Example: bitOffset 10, bits 3 reads bits 2..4
     * (counted from the top) of byte 1 and leaves bitOffset at 13. Keep bits at 31 or less so the
     * result stays non-negative.
     */
    public static int readBits( int bits )
    {
        int data = 0, i;

        for( i = 1; i <= bits; i++ )
        {
            data += ( ( bitBuffer[ bitOffset >> 3 ] >> ( 7 - ( bitOffset - ( ( bitOffset >> 3 ) << 3 ) ) ) ) & 0x01 ) << ( bits - i );
            bitOffset++;
        }
        
        return data;
    }

    /**
     * Mirror of readBits: writes the low `bits` bits of data MSB-first and leaves the other bits
     * of each touched byte unchanged. Higher bits of data are ignored.
     */
    public static void writeBits( int data, int bits )
    {
        int i;
        
        byte buffer;

        for( i = 1; i <= bits; i++ )
        {    
            buffer = (byte)( 1 << ( 7 - ( bitOffset - ( ( bitOffset >> 3 ) << 3 ) ) ) );

            if( ( ( data & ( 1 << ( bits - i ) ) ) != 0 ) ) {
                bitBuffer[ bitOffset >> 3 ] |= buffer;
            } else {
                bitBuffer[ bitOffset >> 3 ] &= (byte)( 0xff ^ buffer );
            }

            bitOffset++;
        }
    }

    public static void loadConfigData()
    {
        configData = loadBytes2( 352 );
    }

    public static void releaseConfigData()
    {
        configData = null;
    }

    /**
     * Needs loadConfigData() first, since each level owns a 9-byte record at levelId * 9. Bytes 3
     * and 8 are read unsigned (0..255); the rest stay signed so -1 can mean "none" for scenes and
     * the title.
     */
    public static void initMenu()
    {
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        originX = 0;
        originY = 0;
        menuState = new int[ 8 * 4 ];

        int offset = Game.levelId * 9;

        menuState[ 0 ] = configData[ offset + 0 ];
        menuState[ 1 ] = configData[ offset + 1 ];
        menuState[ 5 ] = configData[ offset + 2 ];
        menuState[ 6 ] = configData[ offset + 3 ] & 0xff;
        menuState[ 13 ] = configData[ offset + 6 ];
        menuState[ 14 ] = configData[ offset + 7 ];
        menuState[ 9 ] = configData[ offset + 8 ] & 0xff;
        menuState[ 25 ] = configData[ offset + 4 ];

        if( configData[ offset + 5 ] == 0 ) menuState[ 8 ] = 0x692326; else menuState[ 8 ] = 0;

        switch( Game.levelId )
        {
            case 0:
                 menuState[ 3 ] = 24;
                 menuState[ 7 ] = 24;
                 menuState[ 4 ] = 5;
                 break;

            case 1:
                 // Clips the view to at most 128x128 and centres it; a 176x208 screen gives origin
                 // (24, 40).
                 viewWidth = Math.min( 128, screenWidth );
                 viewHeight = Math.min( 128, screenHeight );
                 originX = ( screenWidth - viewWidth ) >> 1;
                 originY = ( screenHeight - viewHeight ) >> 1;
                 menuState[ 3 ] = 272631688;
                 menuState[ 4 ] = 1;

             String s = "1.0.6c";

             int i;
             // Kept NUL-terminated, one char longer than the string.
             altText = new char[ s.length() + 1 ];
             for( i = 0; i < s.length(); i++ ) {
                 altText[ i ] = s.charAt( i );
             }

             altText[ i ] = '\0';

             break;

            case 2:
                menuState[ 3 ] = 13312;
                menuState[ 4 ] = 2;
                menuState[ 21 ] = 2;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = 11;
                break;

            case 3:
                menuState[ 3 ] = 135168;
                menuState[ 4 ] = 2;
                menuState[ 21 ] = 1;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = 1;

                break;

            case 4:
                menuState[ 3 ] = 4265216;
                menuState[ 3 ] |= 0x300;
                menuState[ 18 ] = 0;
                menuState[ 14 ] = 3;
                menuState[ 11 ] = canLoadSaveSlot() ? 1 : 0;
                menuState[ 21 ] = 3;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = Game.levelId == 4 ? 12 : 9;
                break;

            case 5:
                menuState[ 3 ] = 20480;
                break;

            case 6:
                menuState[ 3 ] = 8393728;
                menuState[ 4 ] = 2;
                menuState[ 7 ] = 36;
                menuState[ 21 ] = 1;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = 1;
                break;

            case 7:
                menuState[ 3 ] = 21504;
                break;

            case 8:
                menuState[ 3 ] = 2228224;
                break;

            case 9:
                menuState[ 3 ] = 536891392;
                break;

            case 10:
                menuState[ 3 ] = 4265984;
                menuState[ 4 ] = 2;
                menuState[ 21 ] = 1;
                menuState[ 22 ] = 3;
                menuState[ 20 ] = 5;
                break;

            default:
                break;
        }

        layoutMenu();

        dirtyFlags2 |= 0x4000;
    }

    /**
     * Afterwards menuState is null, so update, paint and key handling do nothing until initMenu
     * runs again.
     */
    public static void clearMenu()
    {
        altText = null;

        releaseImages( arrowImages );   
        arrowImages = null;

        releaseImages( auxImages );
        auxImages = null;

        if( activeMenu != null ) {
            releaseImages( activeMenu.font );
            activeMenu.dispose();
            activeMenu = null;
        }

        reset();

        menuState = null;
        shortBuffer = null;

        clearTextBuffers();
    }

    public static void layoutMenu()
    {
        // Text rows that fit below 36 pixels of bars, minus one; viewHeight 128 with cellWidth 12
        // gives 6. This runs before the null check, so cellWidth must be nonzero even then.
        int height_ = ( viewHeight - 36 ) / cellWidth - 1;

        if( menuState == null ) return;

        // Setup images
        if( ( menuState[ 3 ] & 0x1000 ) != 0 ) arrowImages = loadImages( 50, 0 );
        if( ( menuState[ 3 ] & 0x8 ) != 0 ) {
            auxImages = loadImages( menuState[ 6 ], 0 );

            // Starts the image just above the view; paintMenu slides it down 4 pixels per frame
            // until it reaches menuState[19].
            if( ( menuState[ 3 ] & 0x80 ) != 0 ) menuState[ 10 ] = -auxImages.images[ 0 ].getHeight();
            if( menuState[ 19 ] == -1 ) menuState[ 19 ] = ( viewHeight - auxImages.images[ 0 ].getHeight() ) >> 1;
        }

        // Helper actor built from sheet 1
        if( ( menuState[ 3 ] & 0x2000000 ) != 0 )
        {
            cache = new Actor();

            cache.font = imageBanks[ 1 ];
            cache.frameBytes = (byte[]) frameData[ 1 ];
            cache.imageBytes = (byte[]) imageBuffers[ 1 ];
        }

        // Load text
        if( menuState[ 9 ] != 0 ) loadText( menuState[ 9 ] );

        if( ( menuState[ 3 ] & 0xc00 ) != 0 ) initStateView();

        if( ( menuState[ 3 ] & 0x2000 ) != 0 )
        {
            menuState[ 3 ] |= 0x10000;
            menuState[ 18 ] = 0;

            initItemTable();
            // Each list entry packs the target scene in the high byte and the text id in the low
            // byte. Index 14 becomes the entry count that up/down wrap on.
            menuState[ 14 ] = shortBuffer.length;

            if( menuState[ 14 ] > height_ ) {
                menuState[ 17 ] = 25;
            } else {
                menuState[ 17 ] = ( viewHeight - menuState[ 14 ] * ( cellWidth + 5 ) ) >> 1;
            }

            menuState[ 16 ] = 0;
            int i, h_ = 0;

            for( i = 0; i < shortBuffer.length; i++ )
            {
                h_ = measureLine( shortBuffer[ i ] & 0xff );
                if( h_ > menuState[ 16 ] ) menuState[ 16 ] = h_;
            }

            // Left edge that centres the widest entry.
            menuState[ 16 ] = ( viewWidth - menuState[ 16 ] ) >> 1;

        } else if( ( menuState[ 3 ] & 0x4000 ) != 0 ) {
            menuState[ 4 ] &= ~3;

            // drawText with a null Graphics only measures and returns a line count.
            menuState[ 14 ] = 1 + drawText( null, menuState[ 13 ], 0, 0, 0xb | ( cellWidth << 8 ), viewWidth, 0 );

            if( menuState[ 14 ] > height_ ) {
                menuState[ 17 ] = 18;
            } else {
                menuState[ 17 ] = ( viewHeight - ( 1 + menuState[ 14 ] ) * cellWidth ) >> 1;
            }

            menuState[ 18 ] = 0;
            // From here on 14 holds the prompt's two choices.
            menuState[ 14 ] = 2;
        }
        else if( ( menuState[ 3 ] & 0x20000 ) != 0 )
        {
            // Packs the prior menuState[14] into the top byte, rows per page into the next byte
            // and viewWidth into the low 16 bits. The result is passed as drawText's wrap
            // argument.
            menuState[ 11 ] = ( menuState[ 14 ] & 0xff ) << 24 | ( height_ & 0xff ) << 16 | viewWidth;
            menuState[ 15 ] = 0;
            menuState[ 14 ] = drawText( null, menuState[ 13 ], 0, 0, 0xb | ( cellWidth << 8 ), menuState[ 11 ], 0 );
            if( menuState[ 14 ] >= height_ )
            {
                menuState[ 17 ] = 18 + cellWidth;
                
                // Now the largest scroll offset; 0x40000 turns on scrolling and the bar hints.
                menuState[ 14 ] -= height_;
                menuState[ 3 ] |= 0x40000;
            } else {
                menuState[ 17 ] = ( viewHeight - ( menuState[ 19 ] + menuState[ 14 ] * cellWidth ) ) >> 1;
                menuState[ 14 ] = 0;
            }
        }

        if( menuState[ 22 ] > 0 )
        {
            int i = menuState[ 22 ] - 1;

            // Ticker state: count in the high half, first text id in the low half. Index 26 is the
            // x position in 8.8 fixed point, starting at the right edge. Index 27 is the negative
            // line width, so each line runs until it is fully off the left.
            menuState[ 29 ] = ( menuState[ 21 ] & 0xffff ) << 16 | menuState[ 20 ] & 0xffff;
            menuState[ 28 ] = 0;

            menuState[ 26 ] = viewWidth << 8;
            menuState[ 27 ] = -measureLine( menuState[ 20 ] + menuState[ 28 ] ) << 8;
        }

        menuState[ 3 ] |= 0x61;

        alertKind = 0;

        // paintMenu sets 0x40 again, and updateMenu only leaves once that has happened, so a menu
        // is always painted at least once before it can exit.
        Game.flags &= ~0x40;
    }
    
    public static boolean updateMenu()
    {
        int i;

        if( menuState == null ) return false;
        // Counts every call, even while the menu is inactive.
        menuState[ 24 ]++;

        if( ( menuState[ 3 ] & 1 ) == 0 ) return false;

        if( ( menuState[ 3 ] & 0x8000000 ) != 0 )
        {
            initStateView();
            return false;
        }

        if( ( menuState[ 3 ] & 0x10000000 ) != 0 )
        {
            onIdle();
        }

        // Countdown in frames (24 for level 0, 36 for level 6). On reaching 0 it may finish a
        // state load and, with 0x10 set, confirm on its own.
        if( menuState[ 7 ] > 0 ) {
            menuState[ 7 ]--;

            if( menuState[ 7 ] <= 0 ) {
                menuState[ 7 ] = 0;

                if( ( menuState[ 3 ] & 0x800000 ) != 0 ) {
                    finishStateLoad();            
                }

                if( ( menuState[ 3 ] & 0x10 ) != 0 ) {
                    menuState[ 3 ] |= 2;
                }
            }
        }

        // Bit 2 confirms and bit 4 backs out. Back goes to menuState[1] unless that is -1;
        // otherwise menuState[0] is used.
        if( ( ( Game.flags & 0x40 ) != 0 ) && ( ( menuState[ 3 ] & 6 ) != 0 ) )
        {
            Game.flags |= 0xa;
            menuState[ 3 ] &= ~1;

            if( ( ( menuState[ 3 ] & 2 ) == 0 ) && ( menuState[ 1 ] != -1 ) ) {
                Game.nextScene = menuState[ 1 ];
            } else {
                Game.nextScene = menuState[ 0 ];
            }

            // clearMenu nulls menuState, so nothing below may read it. A next scene of -1 sets
            // 0x100 and returns true.
            clearMenu();
            
            i = Game.nextScene;
            if( i == -1 ) {
                Game.flags |= 0x100;
                return true;
            }
        }

        return false;
    }

    public static void paintMenu( Graphics g)
    {
        int h, i;
        h = 0;

        if( menuState == null ) return;
        if( ( menuState[ 3 ] & 1 ) == 0 ) return;

        Game.flags |= 0x40;

        // The background fill runs once, unless 0x200 keeps it on every frame.
        if( ( menuState[ 3 ] & 0x20 ) != 0 ) {
            g.setColor( menuState[ 8 ] );
            g.fillRect( 0, 0, screenWidth, screenHeight );

            if( ( menuState[ 3 ] & 0x200 ) == 0 ) {
                menuState[ 3 ] &= ~0x20;
            }
        }
        if( ( menuState[ 3 ] & 0x40000 ) != 0 )
        {
            if( menuState[ 15 ] > 0 ) {
                drawHorizontalBar( g, viewWidth - 3 - 1, 21, 3, -1, 0xff0000 );
            }

            if( menuState[ 15 ] < menuState[ 14 ] ) {
                drawHorizontalBar( g, viewWidth - 3 - 1, ( viewHeight - 20 ) + 1, 3, 1, 0xff0000 );
            }
        }
        // Caption bar
        if( ( menuState[ 3 ] & 0x1000 ) != 0 )
        {
            if( ( menuState[ 3 ] & 0x20000000 ) == 0 ) {
                int x_ = viewWidth;
                int y_ = viewHeight;
                boolean hasLeftButton = false;
                
                drawBottomBar( g, x_, y_, hasLeftButton );
            }
            if( menuState[ 5 ] != -1 ) drawText( g, menuState[ 5 ], viewWidth >> 1, 1 + ( ( 18 - cellWidth ) >> 1 ), 3 | 8, 0, 0 ); // Title text
            // Scrolling ticker text
            if( menuState[ 22 ] > 0 ) {
                // Drawn only when menuState[22] - 1 has bit 2 set, for example menuState[22] == 3.
                if( ( ( menuState[ 22 ] - 1 ) & 2 ) != 0 )
                {
                    i = 0;
                    int count = menuState[ 29 ] >> 16;
                    int y__ = viewHeight - 12;
                    // 1 << 10 in 8.8 fixed point moves the ticker 4 pixels per frame.
                    menuState[ 26 ] -= 1 << ( 8 + 2 );
                    if( menuState[ 26 ] < menuState[ 27 ] )
                    {
                        i = 1;
                        menuState[ 28 ]++;
                        if( menuState[ 28 ] >= count ) {
                            menuState[ 28 ] = 0;
                        }

                        menuState[ 26 ] = viewWidth << 8;
                        menuState[ 27 ] = -measureLine( ( menuState[ 29 ] & 0xffff ) + menuState[ 28 ] ) << 8;
                    }
                    int x__ = menuState[ 26 ] >> 8;
                    drawText( g, menuState[ 28 ] + ( menuState[ 29 ] & 0xffff ), x__, y__, 0, 0, 0 );
                }
            }
        }
        
        if( ( menuState[ 3 ] & 0x400 ) != 0 ) paintState( g );

        if( ( menuState[ 3 ] & 0x8 ) != 0 ) // Aux icon or image
        {
            if( ( menuState[ 3 ] & 0x80 ) != 0 )
            {
                if( menuState[ 10 ] < menuState[ 19 ] ) menuState[ 10 ] += 4;
                int width = auxImages.images[ 0 ].getWidth();
                g.drawImage( auxImages.images[ 0 ], originX + ( ( viewWidth - width ) >> 1 ), originY + menuState[ 10 ], 20 );
            } else {

                drawImageAligned( g, auxImages, (byte)( 0x1 | 0x2 | 0x4 | 0x8 ) );
            }

        }
        
        // List mode
        if( ( menuState[ 3 ] & 0x2000 ) != 0 )
        {
            // Paint each entry
            h = 0;
            int x_ = menuState[ 16 ] + 2;
            int y_ = menuState[ 17 ] + 2;
            for( i = 0; i < shortBuffer.length; i++ )
            {
                if( i == menuState[ 18 ] ) {
                    g.drawRegion( arrowImages.images[ 0 ], 24, 0, 12, 12, 0, originX - 3 + ( x_ - 14 ), originY + ( y_ ) - 5 + ( cellWidth >> 1 ), 20 );
                }

                drawText( g, shortBuffer[ i ] & 0xff, x_, y_, 0, 0, 0 );

                y_ += cellWidth + 5;
                h++;
            }

        } else if( ( menuState[ 3 ] & 0x4000 ) != 0 ) // Two-choice prompt
        {
            int x_ = viewWidth;
            int y_ = menuState[ 17 ] - 4;
            int newY_ = cellWidth;

            y_ = drawText( g, menuState[ 13 ], x_ >> 1, y_, 0xb | ( cellWidth << 8 ), x_, 0 ) + ( ( newY_ >> 1 ) + 1 );
            x_ = ( viewWidth - measureLine( 2 ) ) / 2 - 14;
            g.drawRegion( arrowImages.images[ 0 ], 24, 0, 12, 12, 0, originX + ( x_ - 7 ), originY + ( y_ ) + ( ( newY_ + 1 - 12 ) >> 1 ) + ( menuState[ 18 ] == 0 ? 0 : 1 ) * ( cellWidth + 4 + 1 ), 20 );
            x_ += 14;
            drawText( g, 1, x_, y_, 0, 0, 0 );
            y_ += newY_ + 1 + 4;
            drawText( g, 2, x_, y_, 0, 0, 0 );

        } else if( ( menuState[ 3 ] & 0x20000 ) != 0 ) // Paged text
        {
            menuState[ 23 ] = drawText( g, menuState[ 13 ], viewWidth >> 1, menuState[ 17 ], cellWidth << 8 | 0xb, menuState[ 11 ], menuState[ 15 ] );
        }
        
        if( ( menuState[ 3 ] & 0x800 ) != 0 ) paintState( g );

        if( ( menuState[ 3 ] & 0x4000000 ) != 0 ) // Side arrows
        {
            i = 15;
            if( arrowImages != null )
            {
                g.setColor( menuState[ 8 ] );
                // Transform 2 is Sprite.TRANS_MIRROR, so the left arrow is the right one flipped.
                // Anchor 20 is TOP | LEFT.
                g.drawRegion( arrowImages.images[ 0 ], 24, 0, 12, 12, 2, originX + ( ( viewWidth >> 1 ) - ( ( viewWidth - 24 ) >> 1 ) - 12 ), originY + i, 20 );
                g.drawRegion( arrowImages.images[ 0 ], 24, 0, 12, 12, 0, originX + ( ( viewWidth >> 1 ) + ( ( viewWidth - 24 ) >> 1 ) ), originY + i, 20 );
            }
            
        }
        
        // 0x40 stays set only while 0x100 is set; 0x200000 confirms right after a paint.
        if( ( menuState[ 3 ] & 0x100 ) == 0 ) menuState[ 3 ] &= ~0x40;
        if( ( menuState[ 3 ] & 0x200000 ) != 0 ) menuState[ 3 ] |= 2;

    }

    /**
     * 42 is Canvas.KEY_STAR. Every handled key ends by setting 0x60, so the next paint fills the
     * background again.
     */
    public static void handleKey( int buttons )
    {
        if( menuState == null ) return;
        if( ( menuState[ 3 ] & 1 ) == 0 ) return;

        if( ( menuState[ 3 ] & 0x400000 ) != 0 ) {
            if( handleKey( buttons, alertKind ) == true ) return;
        }

        if( ( buttons == -21 ) || ( buttons == 42 ) )
        {
            // Back only confirms, through menuState[4] bit 4, when no 0x180000 flag and no
            // menuState[4] bit 2 is set; otherwise it requests the back exit.
            if( ( ( menuState[ 3 ] & 0x180000 ) == 0 ) &&
                ( ( menuState[ 4 ] & 2 ) == 0 ) )
            {
                if( ( menuState[ 4 ] & 4 ) != 0 )
                {
                    menuState[ 3 ] |= 2;
                }
            } else
            {
                menuState[ 3 ] |= 4;
            }
        } else
        {
            if( alertKind == 4 )
            {
                if( ( menuState[ 3 ] & 0x10000 ) != 0 )
                {
                    // Lists wrap at both ends, paged text clamps to 0..menuState[14], and the
                    // prompt picks choice 0 or 1.
                    menuState[ 18 ]--;
                    if( menuState[ 18 ] < 0 ) {
                        menuState[ 18 ] = menuState[ 14 ] - 1;
                    }
                } else if( ( menuState[ 3 ] & 0x40000 ) != 0 ) {
                    if( menuState[ 15 ] > 0 ) menuState[ 15 ]--;
                } else if( ( menuState[ 3 ] & 0x4000 ) != 0 )
                {
                    menuState[ 18 ] = 0;
                }
            } else if( alertKind == 8 )
            {
                if( ( menuState[ 3 ] & 0x10000 ) != 0 )
                {
                    menuState[ 18 ]++;
                    if( menuState[ 18 ] >= menuState[ 14 ] ) menuState[ 18 ] = 0;
                } else if( ( menuState[ 3 ] & 0x40000 ) != 0 )
                {
                    if( menuState[ 15 ] < menuState[ 14 ] ) menuState[ 15 ]++;
                } else if( ( menuState[ 3 ] & 0x4000 ) != 0 )
                {
                    menuState[ 18 ] = 1;
                }
            } else if( ( ( buttons == -22 ) || ( alertKind == 1 ) ) && ( ( menuState[ 3 ] & 0x80000 ) == 0 ) ) {
                if( ( menuState[ 4 ] & 1 ) != 0 ) {
                    menuState[ 3 ] |= 2;
                } else if( ( menuState[ 3 ] & 0x2000 ) != 0 ) {
                    menuState[ 0 ] = shortBuffer[ menuState[ 18 ] ] >> 8;
                    menuState[ 3 ] |= 2;
                } else if( ( menuState[ 3 ] & 0x14000 ) != 0 ) {
                    handleSelect();
                }
            }
        }

        menuState[ 3 ] |= 0x60;
    }

    /**
     * Only level 2 builds entries; other levels leave shortBuffer as it is.
     */
    public static void initItemTable()
    {
        switch( Game.levelId )
        {
        case 2:
                shortBuffer = new short[5];

                shortBuffer[0] = (4 << 8) | 4;
                shortBuffer[1] = (3 << 8) | 5;
                shortBuffer[2] = (10 << 8) | 6;
                shortBuffer[3] = (6 << 8) | 7;
                shortBuffer[4] = (7 << 8) | 8;
            break;
        }
    }

    
    public static void handleSelect()
    {
        switch( Game.levelId )
        {
            case 4:
                 cursorX = menuState[ 18 ];
                 // Loads the slot when menuState[11] allows it and bit 0 of the slot's first byte
                 // is set. Otherwise pending data is flushed, loadSaveSlot is called with 1 and
                 // the header is rewritten.
                 if( ( menuState[ 11 ] != 0 ) && ( ( readBlockBits( cursorX, 0, 8 ) & 1 ) != 0 ) ) {
                     loadSaveSlot( cursorX, 0 );
                     // Copies the two bytes at 25 into 27 and 28.
                     configBytes[ 25 + 2 ] = configBytes[ 25 ];
                     configBytes[ 25 + 3 ] = configBytes[ 25 + 1 ];
                 } else {
                     flushPending();
                     loadSaveSlot( cursorX, 1 );
                     writeHeader();
                 }
                 menuState[ 11 ] = canLoadSaveSlot() ? 1 : 0;

                 menuState[ 0 ] = 8;
                 menuState[ 3 ] |= 2;
                 break;

            case 5:
            case 7:
            case 9:
                // Choice 0 confirms, and level 5 also clears the slot's first byte and returns to
                // scene 4. Choice 1 confirms on level 9; elsewhere it backs out only when a back
                // scene exists.
                if( menuState[ 18 ] == 0 )
                {
                    if( Game.levelId == 5 ) {
                        writeBlockBits( selectedSlot, 0, 0, 8 );
                        writeHeader();
                        menuState[ 0 ] = 4;
                    }
                    menuState[ 3 ] |= 2;
                } else if( Game.levelId == 9 )
                {
                    menuState[ 3 ] |= 2;
                } else {
                    if( menuState[ 1 ] != -1 ) menuState[ 3 ] |= 4;
                }
                
                break;

            default:
                break;
        }
    }
}
