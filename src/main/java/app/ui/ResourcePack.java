/*
 * Loads a packed resource file into memory and serves its entries by name as images, text, byte
 * arrays or streams. The constructor opens the file from the JAR or, failing that, from the first
 * record of a record store. It then reads a header of three big-endian ints (total length, index
 * length, entry count), the index table and the data block. parseIndex turns the index into
 * parallel arrays of names, lengths and offsets into data. Every getter goes through these arrays,
 * so they only work once the constructor has set loaded to true.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourcePack
{
    /**
     * Strips every '/' and '.', so "/res/pack.bin" becomes "respackbin"; openResource uses the
     * result as the record store name.
     */
    public static String normalizeName( String resourceName )
    {
        String normalized = "";
        for ( int i = 0; i < resourceName.length(); ++i )
        {
            if ( resourceName.charAt( i ) == '/' || resourceName.charAt( i ) == '.' )
            {
                continue;
            }
            normalized += resourceName.charAt( i );
        }
        return normalized;
    }
    /**
     * Parallel arrays indexed by entry number and filled by parseIndex; offsets count from the
     * start of data, not from the start of the file.
     */
    private byte[][] entryNames;
    private int[]    entryLengths;
    public int[]     entryOffsets;
    public byte[]    data;
    private int indexLength, entryCount, totalLength;
    public boolean   loaded;
    
    /**
     * The header is three 4-byte ints: total length, index length and entry count.
     */
    private static final int HEADER_SIZE = 12;
    
    
    public ResourcePack( String resFile )
    {
        InputStream is = openResource( resFile );
        // If neither source yields a stream, loaded keeps its default false and the entry arrays
        // stay null.
        if ( is != null )
        {
            // Read the header, the index table and the data block, each in full.
            try
            {
                DataInputStream in = new DataInputStream( is );
                byte[] tempLength = new byte[4];
                in.readFully( tempLength );
                totalLength = GraphicsUtil.bytesToInt( tempLength );
                // Now get the index length.
                in.readFully( tempLength );
                indexLength = GraphicsUtil.bytesToInt( tempLength );
                // Now get the entry count.
                in.readFully( tempLength );
                entryCount = GraphicsUtil.bytesToInt( tempLength );
                // Parse the index table.
                byte[] tempIndex = new byte[indexLength];
                in.readFully( tempIndex );
                parseIndex( tempIndex );
                // Remove the temporary buffer; the GC will remove it during the next pass.
                tempIndex = null;
                // totalLength counts the header, the index and the data, so a total of 1000 with a
                // 100-byte index leaves 888 data bytes.
                data = new byte[totalLength - indexLength - HEADER_SIZE];
                // Read the entire data into the buffer.
                in.readFully( data );
                is.close();
                // Call the great garbage collector.
                is = null;
                System.gc();
                loaded = true;
            }
            catch ( IOException e )
            {
                // A file shorter than its header claims makes readFully throw EOFException, which
                // is an IOException and ends up here.
                loaded = false;
            }
        }
        System.gc();
    }
    
    public InputStream openStream( String entry )
    {
        return new ByteArrayInputStream( getBytes( entry ) );
    }
    
    public static InputStream openResource( String resFile )
    {
        // Try reading from the JAR.
        int openStatus = 1;
        InputStream str = null;
        try
        {
            // "o".getClass() is String.class, so the path is looked up in the JAR as for a system
            // class, and a leading '/' makes it absolute.
            str = "o".getClass().getResourceAsStream( resFile );
            if ( str == null )
            {
                openStatus = 0;
            }
        }
        catch ( Exception e )
        {
            openStatus = 0;
        }
        if ( openStatus == 0 )
        {
            // Fall back to a record store named after the resource.
            try
            {
                // Opening with create set to true makes an empty store when none exists; that
                // store has no records, so the method returns null.
                RecordStore store = RecordStore.openRecordStore( normalizeName( resFile ), true );
                if ( store.getNumRecords() > 0 )
                {
                    // Record IDs start at 1, so this is the first record added. getRecord returns
                    // its own array, so the stream stays readable after the store is closed.
                    byte[] recordBytes = store.getRecord( 1 );
                    str = new ByteArrayInputStream( recordBytes );
                    openStatus = 1;
                }
                store.closeRecordStore();
            }
            catch ( RecordStoreException e )
            {
            }
        }
        return openStatus != 0 ? str : null;
    }

    // Reads an entry as an Image.
    public Image getImage( String filename )
    {
        Image img = null;
        int index = indexOfEntry( filename );
        if ( index == -1 )
        {
            return null;
        }
        try
        {
            // Decodes the entry's bytes straight from the shared data array; any decoding failure
            // leaves img null.
            img = Image.createImage( data, entryOffsets[index], entryLengths[index] );
        }
        catch ( Exception e )
        {
        }
        return img;
    }

    // Reads an entry as a String.
    public String getString( String filename )
    {
        return getEntryString( indexOfEntry( filename ) );
    }
    public String getEntryString( int entry )
    {
        // decodeUtf8 drops the first decoded character, so the returned text starts at the entry's
        // second character.
        return GraphicsUtil.decodeUtf8( data, entryOffsets[entry], entryLengths[entry] );
    }

    // Reads an entry as a byte stream.
    public byte[] getBytes( String filename )
    {
        int index = indexOfEntry( filename );
        // Copies the entry's bytes, so callers can change the result without touching data.
        byte[] result = new byte[entryLengths[index]];
        int i = 0;
        for ( i = 0; i < result.length; ++i )
        {
            result[i] = data[entryOffsets[index] + i];
        }
        return result;
    }

    // Iterates through the entry table.
    public int indexOfEntry( String filename )
    {
        // Uses the default-charset bytes of the trimmed name; if two entries share a name, the
        // first one wins.
        byte[] filenameChars = filename.trim().getBytes();
        int i = 0;
        for ( i = 0; i < entryOffsets.length; ++i )
        {
            if ( matchesEntry( i, filenameChars ) )
            {
                return i;
            }
        }
        System.out.println( filename + " not found" );
        return -1;
    }
    // Compares the name without its first character against the entry's name.
    private boolean matchesEntry( int entry, byte[] filenameChars )
    {
        // The stored name lacks the caller's first character. For example, "/a.png" (6 bytes)
        // matches the entry "a.png" (5 bytes) by comparing filename bytes 1 to 5 with name bytes 0
        // to 4.
        if ( filenameChars.length - 1 != entryNames[entry].length )
        {
            return false;
        }
        for ( int k = 1; k < filenameChars.length; ++k )
        {
            if ( filenameChars[k] != entryNames[entry][k - 1] )
            {
                return false;
            }
        }
        return true;
    }
    private void decodeBytes( byte[] b )
    {
        for ( int i = 0; i < b.length; ++i )
        {
            b[i] += 10;
        }
    }
    // Reads the index of the resource buffer.
    private void parseIndex( byte[] tempIndex )
    {
        entryNames = new byte[entryCount][];
        entryOffsets = new int[entryCount];
        entryLengths = new int[entryCount];

        int entryIndex = 0;
        int offset = 0;
        // Each index record is a 4-byte big-endian length followed by the name, ended by '\r' or
        // by the buffer's last byte.
        for ( int i = 0, lastIndex = 0; i < tempIndex.length; ++i )
        {
            if ( tempIndex[i] == '\r' || i == tempIndex.length - 1 )
            {
                // A record needs at least one name byte. For example, {0,0,1,2,'a','b','\r'} at
                // lastIndex 0 is handled at i 6: length 258, name "ab", and the next record starts
                // at 7.
                if ( i - lastIndex - 4 > 0 )
                {
                    // Read int value.
                    entryLengths[entryIndex] = ( tempIndex[lastIndex] << 24 ) | ( ( tempIndex[lastIndex + 1] & 0xFF ) << 16 ) | ( ( tempIndex[lastIndex + 2] & 0xFF ) << 8 ) | ( tempIndex[lastIndex + 3] & 0xFF );
                    // Entries lie back to back in data in index order, so each offset is the sum
                    // of the earlier entries' lengths.
                    entryOffsets[entryIndex] = offset;
                    offset += entryLengths[entryIndex];
                    // Assemble file name while we're at it.
                    int segmentLength = i - lastIndex - 4;
                    entryNames[entryIndex] = new byte[segmentLength];
                    for ( int nameIndex = 0; nameIndex < segmentLength; ++nameIndex )
                    {
                        entryNames[entryIndex][nameIndex] = tempIndex[lastIndex + 4 + nameIndex];
                    }
                    // Setup for another run.
                    lastIndex = i + 1;
                    ++entryIndex;
                }
            }
        }
    }
}
