/*
 * Lets the user check a post URL and download its media. The URL comes from the "url" extra or the
 * edit field. fetchMediaInfo GETs the page with Volley, reads its meta tags with Jsoup into a
 * MediaInfo, and shows a preview and title. The download button hands the media URL to the system
 * DownloadManager, records the returned id in DownloadStore, returns it to the caller as the
 * "downloadId" result and finishes. The state field, onPause and onResume together restart a fetch
 * cancelled by pausing and retry a failed fetch when the screen returns.
 */
package io.zne.instadownload;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import io.zne.instadownload.cache.DownloadStore;
import io.zne.instadownload.model.DownloadItem;
import io.zne.instadownload.model.MediaInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class DownloadActivity extends AppCompatActivity {
    /**
     * NONE means no fetch has started or the last one was cancelled; DONE means the last fetch
     * reached its success or error callback.
     */
    private enum DownloadState{
        NONE,
        RUNNING,
        DONE
    }

    /**
     * Created once in onCreate; onDestroy cancels every request tagged "Instadownload" and stops
     * the queue.
     */
    private RequestQueue requestQueue;
    /**
     * The most recent page request. fetchMediaInfo cancels it before starting another, and Volley
     * delivers no callback for a cancelled request, so only the newest URL's response can fill
     * mediaInfo.
     */
    private StringRequest mediaRequest;

    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    private ImageView previewImage;
    private TextView titleView;
    private EditText urlEditText;
    private Button downloadButton;
    private RelativeLayout titlePlaceholder;

    /**
     * Kept so that a new error message first dismisses the one still showing.
     */
    private Snackbar snackbar;

    /**
     * The URL the current or last fetch was made for; the text watcher compares the field against
     * it so the same text does not fetch twice.
     */
    private String url;

    /**
     * Null until a fetch succeeds, and cleared again when a new fetch starts; the download click
     * and onResume both test it.
     */
    private MediaInfo mediaInfo;

    /**
     * RUNNING from the start of a fetch until its success or error callback, or until onPause
     * cancels it. onResume checks it so it does not start a second fetch.
     */
    private DownloadState state = DownloadState.NONE;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        Intent intent = getIntent();
        // Only a non-empty "url" extra is taken; otherwise the field starts empty and nothing is
        // fetched until the user types.
        if(intent != null){
            String intentUrl = intent.getStringExtra("url");
            if(intentUrl != null && !intentUrl.isEmpty()){
                url = intentUrl;
            }
        }

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        progressBar = (ProgressBar) findViewById(R.id.media_preview_progress);
        previewImage = (ImageView) findViewById(R.id.media_preview);
        titleView = (TextView) findViewById(R.id.media_title);
        titlePlaceholder = (RelativeLayout) findViewById(R.id.media_title_placeholder);
        urlEditText = (EditText) findViewById(R.id.url_edittext);
        // The field is filled before the text watcher is attached, so this does not fetch; the
        // first fetch for an intent URL comes from onResume, which sees mediaInfo null and state
        // NONE.
        if(url != null){
            urlEditText.setText(url);
        }
        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String editTextValue = s.toString();
                // Each edit that gives a new non-empty value starts a fetch, e.g. typing one more
                // character cancels the running request and starts another for the longer URL.
                if(editTextValue != null && !editTextValue.isEmpty() && !editTextValue.equals(url)){
                    url = editTextValue;
                    fetchMediaInfo();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        downloadButton = (Button) findViewById(R.id.download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button disabled and progress shown while working; only the success path finishes
                // and returns, while every other path (no info, no download path, no
                // DownloadManager, or an exception) reaches the re-enable at the end.
                v.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                if(mediaInfo != null && mediaInfo.getDownloadPath() != null && !mediaInfo.getDownloadPath().isEmpty()) {
                    DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    if (manager != null) {
                        try {
                            String downloadPath = mediaInfo.getDownloadPath();
                            Uri downloadUri = Uri.parse(downloadPath);
                            // The extension comes from the URL text, e.g. ".../clip.mp4?x=1" gives
                            // "mp4"; an extension the map does not know leaves mimeType null.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(downloadPath);
                            String mimeType = null;
                            if(extension != null){
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            }

                            // getLastPathSegment ignores the query, so ".../clip.mp4?x=1" is saved
                            // as "clip.mp4" in the app's external Downloads folder.
                            String filename = downloadUri.getLastPathSegment();
                            String thumbnail = null;
                            // Only videos get a thumbnail, taken from the preview shown on screen.
                            // Without a loaded preview, or if saving fails (the error is logged),
                            // the download goes ahead without one.
                            if (mediaInfo.getType() == MediaInfo.MediaType.VIDEO && previewImage.getDrawable() instanceof BitmapDrawable) {
                                try {
                                    thumbnail = ThumbnailSaver.saveThumbnail(DownloadActivity.this, ((BitmapDrawable) previewImage.getDrawable()).getBitmap(), mediaInfo.getShortCode());
                                } catch (IOException e) {
                                    Log.e("Instadownload", e.getMessage(), e);
                                }
                            }

                            // The notification stays visible while running and after completion;
                            // its title is the app name, " - " and the short code, with the post
                            // title as description.
                            DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    .setTitle(getResources().getString(R.string.app_name) + " - " + mediaInfo.getShortCode())
                                    .setDescription(mediaInfo.getTitle())
                                    .setMimeType(mimeType)
                                    .setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, filename);

                            request.allowScanningByMediaScanner();
                            long downloadId = manager.enqueue(request);

                            // The same id goes into the store's history and is also kept as
                            // pending with the media info, MIME type, file name and thumbnail name
                            // (null if none was saved).
                            DownloadStore downloadStore = DownloadStore.getInstance();
                            downloadStore.addHistory(downloadId);
                            downloadStore.putPending(downloadId, new DownloadItem(mediaInfo, mimeType, filename, thumbnail));

                            // MainActivity's onActivityResult reads this "downloadId" extra to
                            // switch to its history tab.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("downloadId", downloadId);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                            return;
                        } catch (Exception e) {
                            // Any exception while building or queuing the download keeps the
                            // activity open with a snackbar whose retry action clicks the button
                            // again, re-running this whole handler with the current mediaInfo.
                            Log.e("Instadownload", e.getMessage(), e);
                            if(snackbar != null){
                                snackbar.dismiss();
                                snackbar = null;
                            }

                            snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.error_creating_download), Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(DownloadActivity.this, android.R.color.darker_gray));
                            snackbar.setAction(R.string.try_again, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downloadButton.performClick();
                                }
                            });
                            snackbar.show();
                        }
                    }
                }

                v.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });

        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(this);
        }
    }

    /**
     * Cancels any earlier request, then, for a non-empty url, clears the shown media, marks the
     * fetch RUNNING and queues a GET for the page; Volley runs the callbacks on the main thread,
     * where they fill the views.
     */
    private void fetchMediaInfo(){
        if(mediaRequest != null){
            mediaRequest.cancel();
            mediaRequest = null;
        }

        if(url != null && !url.isEmpty()) {
            // Clearing the info and disabling the button keeps a download from using the previous
            // page's media while the new page loads.
            mediaInfo = null;
            state = DownloadState.RUNNING;
            progressBar.setVisibility(View.VISIBLE);
            previewImage.setImageDrawable(null);
            titleView.setText("");
            titlePlaceholder.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(false);

            mediaRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String medium = null;
                            String title = null;
                            String description = null;
                            String content = null;
                            String video = null;

                            Document document = Jsoup.parse(response);
                            for (Element meta : document.getElementsByTag("meta")) {
                                // A tag counts as named if it has a name or a property attribute;
                                // named tags without content are skipped, and a tag with neither
                                // attribute matches no branch.
                                boolean hasName = meta.hasAttr("name") || meta.hasAttr("property");
                                boolean hasContent = meta.hasAttr("content");

                                if (hasName && !hasContent) {
                                    continue;
                                } else if (hasName && meta.attr("name").equals("medium")) {
                                    medium = meta.attr("content");
                                } else if (hasName && meta.attr("property").equals("og:title")) {
                                    title = meta.attr("content");
                                } else if (hasName && meta.attr("property").equals("og:description")) {
                                    description = meta.attr("content");
                                } else if (hasName && meta.attr("property").equals("og:image")) {
                                    content = meta.attr("content");
                                } else if (hasName && meta.attr("property").equals("og:video")) {
                                    video = meta.attr("content");
                                }

                                // Stop once every tag needed for this medium has been found
                                if (medium != null && !medium.isEmpty() && title != null && !title.isEmpty()
                                        && description != null && !description.isEmpty()
                                        && content != null && !content.isEmpty()) {
                                    // E.g. an image page stops as soon as medium, title,
                                    // description and og:image are all non-empty, while a video
                                    // page also waits for og:video and otherwise reads every tag.
                                    if (medium.equals("image")) {
                                        break;
                                    } else if (medium.equals("video") && video != null && !video.isEmpty()) {
                                        break;
                                    }
                                }
                            }

                            // The short code is the last path segment of the page URL, e.g.
                            // ".../p/ABC123" gives "ABC123"; it appears in the download title and
                            // the thumbnail file name.
                            String shortCode = Uri.parse(url).getLastPathSegment();
                            if (shortCode != null && shortCode.contains("/")){
                                shortCode = shortCode.replaceAll("/", "");
                            }

                            mediaInfo = new MediaInfo();
                            mediaInfo.setShortCode(shortCode);
                            mediaInfo.setUrl(url);
                            mediaInfo.setTitle(title);
                            mediaInfo.setDescription(description);
                            mediaInfo.setMimeType(content);

                            // The download path is the og:image URL for images and the og:video
                            // URL for videos; any other medium, or a video without og:video,
                            // leaves type and path unset, so a download click only re-enables the
                            // button.
                            if ("image".equals(medium)) {
                                mediaInfo.setType(MediaInfo.MediaType.IMAGE);
                                mediaInfo.setDownloadPath(content);
                            } else if ("video".equals(medium) && video != null && !video.isEmpty()) {
                                mediaInfo.setType(MediaInfo.MediaType.VIDEO);
                                mediaInfo.setDownloadPath(video);
                            }

                            if(content != null && !content.isEmpty()) {
                                // Picasso loads the preview asynchronously; for videos this bitmap
                                // is what the download click saves as the thumbnail, so clicking
                                // before it loads gives no thumbnail.
                                Picasso.with(DownloadActivity.this).load(content).into(previewImage);
                            }

                            if(title != null && !title.isEmpty()) {
                                titleView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                titleView.setText(title);
                            }


                            progressBar.setVisibility(View.INVISIBLE);
                            downloadButton.setEnabled(true);
                            titlePlaceholder.setVisibility(View.GONE);
                            // With mediaInfo set, onResume will not fetch again after a pause.
                            state = DownloadState.DONE;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Shows a message without a retry action and keeps the button
                            // disabled; since mediaInfo stays null and state is DONE, the next
                            // onResume or a URL edit fetches again.
                            Log.e("Instadownload", error.getMessage(), error);
                            if(snackbar != null){
                                snackbar.dismiss();
                                snackbar = null;
                            }

                            snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.error_downloading_media_info), Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(DownloadActivity.this, android.R.color.darker_gray));
                            snackbar.show();

                            progressBar.setVisibility(View.INVISIBLE);
                            downloadButton.setEnabled(false);
                            state = DownloadState.DONE;
                        }
                    });

            // The tag lets onDestroy cancel this request through cancelAll.
            mediaRequest.setTag("Instadownload");
            requestQueue.add(mediaRequest);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar closes with RESULT_CANCELED, so MainActivity does nothing
                // for this request.
                setResult(RESULT_CANCELED);
                finish();
                handled = true;
                break;
        }

        if(!handled) {
            return super.onOptionsItemSelected(item);
        }else return true;
    }

    @Override
    protected void onPause(){
        super.onPause();

        // mediaRequest is not cleared when a fetch completes, so this also runs after a finished
        // fetch; the NONE state then matters only while mediaInfo is still null.
        if(mediaRequest != null){
            mediaRequest.cancel();
            mediaRequest = null;
            // A cancelled fetch gets no callback, so onResume has to start it again.
            state = DownloadState.NONE;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // E.g. after a pause mid-fetch, onPause set NONE, so this fetches again; after an error,
        // state is DONE and mediaInfo null, so it fetches too; after a success nothing happens.
        if(mediaInfo == null && state != DownloadState.RUNNING) {
            fetchMediaInfo();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(requestQueue != null){
            requestQueue.cancelAll("Instadownload");
            requestQueue.stop();
        }
    }
}
