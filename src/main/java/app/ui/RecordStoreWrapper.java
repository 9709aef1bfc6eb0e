package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreWrapper
{
    
    /**
     * All errors, including a missing store, are ignored.
     */
    public static void deleteStore( String recordName )
    {
        try
        {
            RecordStore.deleteRecordStore( recordName );
        }
        catch ( Exception rsse )
        {
        }
    }
    
    /**
     * The record holds a store name written with addString; that store is deleted. A missing
     * record (null) or any other error is ignored.
     */
    public static void deleteStoreNamedIn( byte[] record )
    {
        try
        {
            deleteStore( new DataInputStream( new ByteArrayInputStream( record ) ).readUTF() );
        }
        catch ( Exception e )
        {
        }
    }
    
    // Store object in which data is managed.
    private RecordStore store;
    private String      storeName;
    
    // Gets the number of available bytes.
    public int getAvailableSize()
    {
        try
        {
            return store.getSizeAvailable();
        }
        catch ( Exception rsse )
        {
        }
        
        return 0;
    }
    
    /**
     * Creates the store if absent. If opening fails, store keeps its earlier value, and the other
     * methods return 0 or null.
     */
    public void openStore( String name )
    {
        storeName = name;
        try
        {
            // Open record store with create.
            store = RecordStore.openRecordStore( storeName, true );
        }
        catch ( Exception rsse )
        {
        }
    }
    
    public void closeStore()
    {
        try
        {
            store.closeRecordStore();
        }
        catch ( Exception rsse )
        {
        }
    }
    
    // Gets count of records contained in this store.
    public int getRecordCount()
    {
        int count = 0;
        try
        {
            count = store.getNumRecords();
        }
        catch ( Exception rsse )
        {
        }
        return count;
    }
    
    // Adds string to end of record store.
    public int addString( String message )
    {
        // writeUTF prefixes a 2-byte length, which getStringAt's readUTF expects. Returns the
        // record ID, or 0 on failure; real IDs start at 1. Text over 65535 encoded bytes fails.
        int id = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        try
        {
            dos.writeUTF( message );
            byte[] buffer = baos.toByteArray();
            id = store.addRecord( buffer, 0, buffer.length );
        }
        catch ( Exception e )
        {
        }
        return id;
    }
    public int addRecord( byte[] record )
    {
        int id = 0;
        try
        {
            id = store.addRecord( record, 0, record.length );
        }
        catch ( Exception rsse )
        {
        }
        return id;
    }
    
    // Obtains string from store at specified record index.
    public String getStringAt( int index )
    {
        String result = null;
        try
        {
            byte[] tempStore = store.getRecord( index );
            ByteArrayInputStream bais = new ByteArrayInputStream( tempStore );
            result = new DataInputStream( bais ).readUTF();
        }
        catch ( Exception e )
        {
        }
        return result;
    }
    
    
    
    /**
     * Returns null on any failure.
     */
    public byte[] getRecord( int index )
    {
        byte[] buffer = null;
        try
        {
            buffer = store.getRecord( index );
        }
        catch ( Exception e )
        {
        }
        return buffer;
    }
    
    
}
