package io.zne.instadownload.cache;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import io.zne.instadownload.model.DownloadItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps downloads, pending downloads and history ids in memory and mirrors each of them to its own
 * JSON file in the app cache directory. Downloads and history are kept newest first.
 */
public class DownloadStore {


    // Singleton
    private static DownloadStore instance;


    // Components
    private List<DownloadItem> downloads = new ArrayList<>();
    private List<Long> historyIds = new ArrayList<>();
    private List<Listener> listeners = new ArrayList<>();
    private Map<Long,DownloadItem> pendingDownloads = new HashMap<>();


    // Files and file tracking
    private File downloadsFile;
    private File pendingFile;
    private File historyFile;


    /**
     * Instances come only from getInstance(), so there is one shared store.
     */
    private DownloadStore() {}


    /**
     * Initialize the download store
     * @param context Application context to use
     */
    public static void initialize( Context context ) {

        // getInstance() runs first so the files are set on the same object that later callers
        // receive.
        DownloadStore store = getInstance();

        // Setting up files
        File cacheDir = context.getCacheDir();
        if( ! cacheDir.exists() ) {
            if( ! context.getCacheDir().mkdirs() )
                Log.e( "Instadownload", "Unable to create cache dir" );
        }

        // Each file is created empty if it is missing. load() skips files of length 0, so a first
        // run starts with empty collections.
        store.downloadsFile = new File( cacheDir, "downloads.json" );
        if( ! store.downloadsFile.exists() ) {
            try {
                if( ! store.downloadsFile.createNewFile() )
                    Log.e( "Instadownload",
                            "Unable to create path: '" + store.downloadsFile.getAbsolutePath() + "'" );
            } catch ( IOException exc ) {
                Log.e( "Instadownload", exc.getMessage(), exc );
            }
        }

        store.pendingFile = new File( cacheDir, "pending_downloads.json" );
        if( ! store.pendingFile.exists() ) {
            try {
                if( ! store.pendingFile.createNewFile() )
                    Log.e( "Instadownload",
                            "Unable to create path: '" + store.pendingFile.getAbsolutePath() + "'" );
            } catch ( IOException exc ) {
                Log.e( "Instadownload", exc.getMessage(), exc );
            }
        }

        store.historyFile = new File( cacheDir, "downloads_history.json" );
        if( ! store.historyFile.exists() ) {
            try {
                if( ! store.historyFile.createNewFile() )
                    Log.e( "Instadownload",
                            "Unable to create path: '" + store.historyFile.getAbsolutePath() + "'" );
            } catch ( IOException exc ) {
                Log.e( "Instadownload", exc.getMessage(), exc );
            }
        }

        // Loading store data
        store.load();

    }


    /**
     * Get the DownloadStore singleton instance
     * @return An instance of DownloadStore, never null
     */
    public static DownloadStore getInstance() {

        if( instance == null )
            instance = new DownloadStore();

        return instance;
    }


    /**
     * Loads downloads and their information; this should never be invoked while parsing or outside
     * of initialization
     */
    private void load() {

        // Loading downloads
        if( downloadsFile != null && downloadsFile.length() > 0 ) { // File exists and has content

            JsonReader reader = null;
            try {

                reader = new JsonReader( new InputStreamReader(new FileInputStream(downloadsFile)) );
                // The file holds a single JSON array of items in list order, newest first, which
                // is the order save() wrote them.
                reader.beginArray();

                while( reader.hasNext() )
                    downloads.add( new DownloadItem(reader) );

                reader.endArray();

            } catch( IOException | IllegalStateException exc ) {
                // A malformed file is logged, not rethrown. Items parsed before the error stay in
                // the list and the rest of the file is dropped.
                Log.e( "Instadownload", exc.getMessage(), exc );
            } finally {
                if( reader != null ) {
                    try {
                        reader.close();
                    } catch( IOException ignore ) {
                    }
                }
            }

        }

        // Loading pending downloads
        if( pendingFile != null && pendingFile.length() > 0 ) { // File exists and has content

            JsonReader reader = null;
            try {

                reader = new JsonReader( new InputStreamReader(new FileInputStream(pendingFile)) );
                reader.beginObject();

                while( reader.hasNext() ) {

                    DownloadItem item = null;
                    // -1 marks "no id read yet", so a pending entry stored under id -1 is skipped
                    // on load.
                    long id = -1;

                    // Either order of name and object is accepted; save() always writes the name
                    // first.
                    if( reader.peek() == JsonToken.BEGIN_OBJECT ) {     // Object first (name second)

                        item = new DownloadItem( reader );
                        // Keys are the decimal strings that save() writes with String.valueOf(id).
                        id = Long.valueOf( reader.nextName() );

                    } else if( reader.peek() == JsonToken.NAME ) {      // Name first (object second)

                        id = Long.valueOf( reader.nextName() );
                        item = new DownloadItem( reader );

                    }

                    // If both properties were found, add them to the map
                    if( item != null && id != -1 )
                        pendingDownloads.put( id, item );

                }

                reader.endObject();

            } catch( IOException | IllegalStateException exc ) {
                Log.e( "Instadownload", exc.getMessage(), exc );
            } finally {
                if( reader != null ) {
                    try {
                        reader.close();
                    } catch( IOException ignore ) {
                    }
                }
            }

        }

        // Loading history items
        if( historyFile != null && historyFile.length() > 0 ) { // File exists and has content

            JsonReader reader = null;
            try {

                reader = new JsonReader( new InputStreamReader(new FileInputStream(historyFile)) );
                reader.beginArray();

                while( reader.hasNext() )
                    historyIds.add( reader.nextLong() );

                reader.endArray();

            } catch( IOException | IllegalStateException exc ) {
                Log.e( "Instadownload", exc.getMessage(), exc );
            } finally {
                if( reader != null ) {
                    try {
                        reader.close();
                    } catch( IOException ignore ) {
                    }
                }
            }

        }

    }


    /**
     * Get the pending download via it's id
     * @param id A unique id
     * @return A download item, or null if there is no match
     */
    public DownloadItem getPending( long id ) {

        // A missing id and an id mapped to null both return null.
        if( pendingDownloads.containsKey(id) )
            return pendingDownloads.get( id );
        else
            return null;

    }


    /**
     * Saves the download store to file
     */
    public void save() {

        // Writing downloads
        if( downloadsFile != null ) { // Initialized

            JsonWriter writer = null;
            try {

                // FileOutputStream truncates the file, so each save replaces the whole previous
                // contents.
                writer = new JsonWriter( new OutputStreamWriter(
                        new FileOutputStream(downloadsFile), "UTF-8" ) );
                // An empty indent writes compact JSON with no line breaks.
                writer.setIndent( "" );
                writer.beginArray();

                for( DownloadItem item : downloads )
                    item.writeTo( writer );

                writer.endArray();
                writer.flush();

            } catch( IOException | IllegalStateException exc ) {
                Log.e( "Instadownload", exc.getMessage(), exc );
            } finally {
                if( writer != null ) {
                    try {
                        writer.close();
                    } catch( IOException ignore ) {}
                }
            }

        }


        // Writing pending downloads
        if( pendingFile != null ) { // Initialized

            JsonWriter writer = null;
            try {

                writer = new JsonWriter( new OutputStreamWriter(
                        new FileOutputStream(pendingFile), "UTF-8" ) );
                writer.setIndent( "" );
                writer.beginObject();

                // pendingDownloads is a HashMap, so entry order in the file is unspecified and
                // carries no meaning.
                for( Map.Entry<Long, DownloadItem> pair : pendingDownloads.entrySet() ) {

                    long id = pair.getKey();
                    DownloadItem item = pair.getValue();

                    writer.name( String.valueOf(id) );
                    item.writeTo( writer );

                }

                writer.endObject();
                writer.flush();

            } catch( IOException | IllegalStateException exc ) {
                Log.e( "Instadownload", exc.getMessage(), exc );
            } finally {
                if( writer != null ) {
                    try {
                        writer.close();
                    } catch( IOException ignore ) {}
                }
            }

        }


        // Writing history
        if( historyFile != null ) { // Initialized

            JsonWriter writer = null;
            try {

                writer = new JsonWriter( new OutputStreamWriter(
                        new FileOutputStream(historyFile), "UTF-8" ) );
                writer.setIndent( "" );
                writer.beginArray();

                // These are written in list order, so the newest-first order survives a reload.
                for( Long id : historyIds )
                    writer.value( id );

                writer.endArray();
                writer.flush();

            } catch( IOException | IllegalStateException exc ) {
                Log.e( "Instadownload", exc.getMessage(), exc );
            } finally {
                if( writer != null ) {
                    try {
                        writer.close();
                    } catch( IOException ignore ) {}
                }
            }

        }

    }


    /**
     * Adds an entry to the pending items
     * @param id    A unique download id
     * @param item  A download item
     */
    public void putPending( long id, DownloadItem item ) {

        // Replaces any item already stored under this id. No listener is notified for pending
        // changes.
        pendingDownloads.put( id, item );

    }


    /**
     * Adds a listener for events in the store
     * @param listener A valid store listener
     */
    public void addListener( Listener listener ) {

        // A listener keeps receiving events until removeListener is called with it.
        listeners.add( listener );

    }


    /**
     * Removes a listener added with addListener
     * @param listener A registered store listener
     */
    public void removeListener( Listener listener ) {

        listeners.remove( listener );

    }


    /**
     * Adds a download item to the store
     * @param item A download item
     */
    public void addDownload( DownloadItem item ) {

        // Always add to the front
        downloads.add( 0, item );

        // Notify subscribers
        for( Listener listener : listeners )
            listener.onDownloadAdded( item );

    }


    /**
     * Adds a download id to the history list
     * @param id A unique item id
     */
    public void addHistory( Long id ) {

        // Inserting at index 0 keeps history newest first, matching addDownload.
        historyIds.add( 0, id );

        // Notify subscribers
        for( Listener listener : listeners )
            listener.onHistoryAdded( id );

    }


    /**
     * Get the current list of downloads
     * @return A list of download items
     */
    public List<DownloadItem> getDownloads() {

        // This is a read-only view rather than a copy, so it reflects later additions made to the
        // store.
        return Collections.unmodifiableList( downloads );

    }


    /**
     * Removes the specified pending item
     * @param id A valid id
     */
    public void removePending( long id ) {

        // This does not notify listeners.
        if( pendingDownloads.containsKey(id) )
            pendingDownloads.remove( id );

    }


    /**
     * Removes the specified history item
     * @param id A valid id
     */
    public void removeHistory( Long id ) {

        if( historyIds.contains(id) ) {
            // The parameter is a boxed Long, so this calls List.remove(Object) and removes the
            // first equal value. With a primitive long it would call remove(int) and remove by
            // index instead. Listeners hear about it only when an element was actually removed.
            if( historyIds.remove(id) ) {

                // Notify subscribers
                for( Listener listener : listeners )
                    listener.onHistoryRemoved( id );

            }
        }

    }


    /**
     * Get the current list of history items
     * @return A list of history items
     */
    public List<Long> getHistory() {

        return Collections.unmodifiableList( historyIds );

    }


    /**
     * A listener for events in the store
     */
    public interface Listener {

        /**
         * Listeners are called synchronously, in the order they were added, on the thread that
         * changed the store.
         */
        void onDownloadAdded( DownloadItem added );
        void onHistoryAdded( Long added );
        void onHistoryRemoved( Long removed );

    }

}
