/*
 * Mutable holder for facts about one media item, filled through setters and turned into a stored
 * item by DownloadItem's constructor, which reads its short code, title, description, type, URL
 * and labels.
 */
package io.zne.instadownload.model;

import java.util.List;

public class MediaInfo {

    public enum MediaType {
        IMAGE,
        VIDEO
    }

    private String shortCode;
    private String title;
    private String description;
    private MediaType type;
    private String url;
    private String mimeType;
    private String downloadPath;
    /**
     * No setter assigns this field, so getLabels returns null as the class stands; DownloadItem
     * treats a null list as empty.
     */
    private List<String> labels;

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The stored MIME type has no getter; DownloadItem takes its MIME type as a separate argument
     * instead.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public List<String> getLabels() {
        return labels;
    }
}
