/*
 * Handles a download-complete broadcast by looking up the download's row in the system
 * DownloadManager and updating the shared DownloadStore singleton. Once the query is made, the
 * pending entry under that download ID is removed in every branch. On success the pending item
 * moves into the finished downloads; if none was registered, a DownloadItem is rebuilt from the
 * row's title, description, MIME type and local file, with a saved thumbnail for videos. Failed
 * downloads and IDs with no row are only dropped from the pending list.
 */
package io.zne.instadownload.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import io.zne.instadownload.ThumbnailSaver;
import io.zne.instadownload.cache.DownloadStore;
import io.zne.instadownload.model.DownloadItem;
import io.zne.instadownload.model.MediaInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public class DownloadCompleteBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // -1 is the default returned when the extra is missing, and marks a broadcast with no
            // download ID to act on.
            long dlId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (dlId != -1) {

                DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dlManager != null) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(dlId);

                    Cursor cur = dlManager.query(query);
                    // No row means DownloadManager has no record for this ID; the else branch
                    // below then only drops the pending entry.
                    if (cur.moveToFirst()) {
                        int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status != DownloadManager.STATUS_SUCCESSFUL) {
                            DownloadStore.getInstance().removePending(dlId);
                        } else {
                            DownloadStore store = DownloadStore.getInstance();
                            // The pending item is read before removePending so it can still be
                            // moved into the finished downloads.
                            DownloadItem dlItem = store.getPending(dlId);
                            store.removePending(dlId);

                            if (dlItem != null) {
                                store.addDownload(dlItem);
                            } else {
                                // No pending item known: rebuild one from the download manager's record
                                String title = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                // An empty title becomes a 36-character random UUID string, which
                                // later takes the over-16 branch when naming a video thumbnail.
                                if (title.isEmpty()) {
                                    title = UUID.randomUUID().toString();
                                }

                                // This MIME type, such as video/mp4, both picks the media type
                                // below and is stored as the item's MIME type.
                                String mediaType = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                                String description = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                                String uriLocal = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                MediaInfo mediaInfo = new MediaInfo();
                                mediaInfo.setTitle(title);
                                mediaInfo.setDescription(description);

                                Uri uri = Uri.parse(uriLocal);
                                String downloadPath = uri.getLastPathSegment();

                                // Images get no thumbnail, so thumbPath stays null for them.
                                String thumbPath = null;
                                if (mediaType.startsWith("image")) {
                                    mediaInfo.setType(MediaInfo.MediaType.IMAGE);

                                } else if (mediaType.startsWith("video")){
                                    mediaInfo.setType(MediaInfo.MediaType.VIDEO);

                                    // uri.getPath() turns the file URI into the filesystem path
                                    // that ThumbnailUtils reads.
                                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

                                    // Thumbnail file name is derived from the title
                                    String fileName;
                                    // Titles over 16 characters use the text after the first 16,
                                    // so a UUID title gives its last 20 characters. Shorter titles
                                    // use the first 8 hex digits of the MD5 digest, falling
                                    // back to the title with spaces removed.
                                    if (title.length() > 16) {
                                        // Example: the 21-character title abcdefghijklmnopqrstu
                                        // gives qrstu.
                                        fileName = title.substring(16);
                                    } else {
                                        try {
                                            MessageDigest digest = MessageDigest.getInstance("MD5");
                                            byte[] md5Bytes = digest.digest(title.getBytes("UTF-8"));
                                            // %032x left-pads with zeros, so a digest whose first
                                            // byte is below 0x10 still yields 32 digits before the
                                            // first 8 are taken.
                                            fileName = String.format("%032x", new BigInteger(1, md5Bytes)).substring(0, 8);
                                        } catch (Exception e) {
                                            // Reached when MD5 or the UTF-8 charset is
                                            // unavailable.
                                            fileName = title.replaceAll(" ", "").substring(0, 8);
                                        }
                                    }

                                    try {
                                        // A failed save is only logged, leaving thumbPath null;
                                        // the item is still added.
                                        thumbPath = ThumbnailSaver.saveThumbnail(context, thumb, fileName);
                                    } catch (IOException e) {
                                        Log.e("Instadownload", e.getMessage(), e);
                                    }
                                }

                                // The rebuilt item has no short code, URL or labels, since the row
                                // supplies none of them.
                                dlItem = new DownloadItem(mediaInfo, mediaType, downloadPath, thumbPath);
                                DownloadStore.getInstance().addDownload(dlItem);
                            }
                        }
                    } else {
                        DownloadStore.getInstance().removePending(dlId);
                    }
                    cur.close();
                }
            }
        }
    }
}
