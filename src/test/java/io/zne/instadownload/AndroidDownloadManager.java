/*
 * Replaces Robolectric's DownloadManager shadow so that query returns the same rows with more
 * columns: media type, local URI, total size and bytes so far, each read from the shadow request
 * that a row's id points to. Every cursor it returns is kept in CURSORS, which DownloadJobsTest
 * clears before each test and later checks to prove the app closed each one.
 */
package io.zne.instadownload;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** Robolectric's DownloadManager whose query answers, as Android's does, media type and sizes too. */
@Implements(DownloadManager.class)
public class AndroidDownloadManager extends ShadowDownloadManager {

    /** Every cursor that query has answered, so a test can see that the app closes each. */
    static final List<Cursor> CURSORS = new ArrayList<>();

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // The order here fixes the order of values in each addRow below, and columns[0] is the id
        // column used to look up each request.
        String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_MEDIA_TYPE,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
        MatrixCursor result = new MatrixCursor(columns);
        // The base shadow's cursor only supplies the ids of the requests matching the query, and
        // it is closed once read so this shadow leaves none of its own open.
        Cursor found = super.query(query);
        while (found.moveToNext()) {
            ShadowRequest r = Shadow.extract(getRequest(found.getLong(found.getColumnIndex(columns[0]))));
            result.addRow(new Object[]{r.getId(), r.getTitle(), r.getDescription(), r.getMimeType(),
                    r.getStatus(), r.getDestination(), r.getTotalSize(), r.getBytesSoFar()});
        }
        found.close();
        // The list is static and shared by every test in the process, so it keeps growing until a
        // test clears it.
        CURSORS.add(result);
        return result;
    }
}
