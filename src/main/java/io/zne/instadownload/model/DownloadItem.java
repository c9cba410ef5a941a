/*
 * Holds one stored download: its code, title, description, image-or-video type, MIME type, source
 * URL, local file and thumbnail paths, and labels. An item is built either from a MediaInfo plus
 * the file details known after downloading, or from one JSON object read with a JsonReader.
 * writeTo emits the same key names that the reader accepts, so written items can be read back.
 * Labels live only in memory and are not part of the JSON form.
 */
package io.zne.instadownload.model;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadItem {

    /**
     * Mirrors MediaInfo.MediaType constant for constant; the MediaInfo constructor maps one to the
     * other case by case.
     */
    public enum ItemType {
        IMAGE,
        VIDEO
    }

    private String shortCode;
    private String title;
    private String description;
    private ItemType type;
    private String mimeType;
    private String url;
    private String downloadPath;
    private String thumbPath;

    private List<String> labels;

    /**
     * A null mediaInfo leaves only the MIME type and the two paths set, with an empty label list
     * and the other fields null.
     */
    public DownloadItem(MediaInfo mediaInfo, String mimeType, String downloadPath, String thumbPath) {
        this.labels = new ArrayList<>();

        if (mediaInfo != null) {
            this.shortCode = mediaInfo.getShortCode();

            this.title = mediaInfo.getTitle();
            this.description = mediaInfo.getDescription();
            switch (mediaInfo.getType()) {
                case IMAGE:
                    this.type = ItemType.IMAGE;
                    break;
                case VIDEO:
                    this.type = ItemType.VIDEO;
                    break;
            }
            this.url = mediaInfo.getUrl();

            // Labels are copied into this item's own list, so later changes to the MediaInfo list
            // do not reach it; a null list gives an empty one.
            this.labels.addAll(mediaInfo.getLabels() == null ? Collections.<String>emptyList() : mediaInfo.getLabels());
        }
        this.mimeType = mimeType;
        this.downloadPath = downloadPath;
        this.thumbPath = thumbPath;
    }

    /**
     * Reads exactly one object, so the reader must sit at its opening brace; JSON nulls and
     * unknown keys are skipped, leaving those fields at their default.
     */
    public DownloadItem(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "shortCode":
                    shortCode = reader.nextString();
                    break;
                case "title":
                    title = reader.nextString();
                    break;
                case "description":
                    description = reader.nextString();
                    break;
                case "type":
                    // Expects a constant name such as VIDEO; Enum.valueOf throws
                    // IllegalArgumentException for any other text.
                    type = ItemType.valueOf(reader.nextString());
                    break;
                case "mimeType":
                    mimeType = reader.nextString();
                    break;
                case "url":
                    url = reader.nextString();
                    break;
                case "downloadPath":
                    downloadPath = reader.nextString();
                    break;
                case "thumbPath":
                    thumbPath = reader.nextString();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
    }

    public ItemType getType() {
        return type;
    }

    public void writeTo(JsonWriter writer) throws IOException {
        // type is written through toString, which here yields the constant name that valueOf reads
        // back; null strings are written as JSON nulls, which the reader skips.
        writer.beginObject()
                .name("shortCode").value(this.shortCode)
                .name("title").value(this.title)
                .name("description").value(this.description)
                .name("type").value(this.type.toString())
                .name("mimeType").value(this.mimeType)
                .name("url").value(this.url)
                .name("downloadPath").value(this.downloadPath)
                .name("thumbPath").value(this.thumbPath);
        writer.endObject();
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }
}
