package com.meldalia.android;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoEnabledWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private View activityNonVideoView;
    private ViewGroup activityVideoView;
    private View loadingView;
    private VideoEnabledWebView webView;

    private boolean isVideoFullscreen; // Indicates if the video is being displayed using a custom view (typically full-screen)
    private FrameLayout videoViewContainer;
    private CustomViewCallback videoViewCallback;

    private ToggledFullscreenCallback toggledFullscreenCallback;

    private View mFocusedChild;
    private Context mContext;

    /**
     * Never use this constructor alone.
     * This constructor allows this class to be defined as an inline inner class in which the user can override methods
     */
    public VideoEnabledWebChromeClient() { }

    /**
     * Builds a video enabled WebChromeClient.
     * 
     * @param activityNonVideoView A View in the activity's layout that contains every other view that should be hidden
     *            when the video goes fullscreen.
     * @param activityVideoView A ViewGroup in the activity's layout that will display the video. Typically you would like
     *            this to fill the whole layout.
     */
    public VideoEnabledWebChromeClient(Context context, View activityNonVideoView,
            ViewGroup activityVideoView) {
        mContext = context;
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = null;
        this.webView = null;
        this.isVideoFullscreen = false;
    }

    /**
     * Builds a video enabled WebChromeClient.
     * 
     * @param activityNonVideoView A View in the activity's layout that contains every other view that should be hidden
     *            when the video goes fullscreen.
     * @param activityVideoView A ViewGroup in the activity's layout that will display the video. Typically you would like
     *            this to fill the whole layout.
     * @param loadingView A View to be shown while the video is loading (typically dark in color). It is recommended to
     *            set the visibility to GONE by default.
     */
    public VideoEnabledWebChromeClient(Context context, View activityNonVideoView,
            ViewGroup activityVideoView, View loadingView) {
        mContext = context;
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = null;
        this.isVideoFullscreen = false;
    }

    /**
     * Builds a video enabled WebChromeClient.
     * 
     * @param activityNonVideoView A View in the activity's layout that contains every other view that should be hidden
     *            when the video goes fullscreen.
     * @param activityVideoView A ViewGroup in the activity's layout that will display the video. Typically you would like
     *            this to fill the whole layout.
     * @param loadingView A View to be shown while the video is loading (typically dark in color). It is recommended to
     *            set the visibility to GONE by default.
     * @param webView The owner VideoEnabledWebView. Passing it will enable the VideoEnabledWebChromeClient to detect the
     *            HTML5 video ended event and exit full-screen. Note: The web page must only contain one video tag in
     *            order for the HTML5 video ended event to work.
     */
    public VideoEnabledWebChromeClient(Context context, View activityNonVideoView,
            ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        mContext = context;
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
        this.isVideoFullscreen = false;
    }

    /**
     * Indicates if the video is being displayed using a custom view (typically full-screen)
     * 
     * @return true it the video is being displayed using a custom view (typically full-screen)
     */
    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    /**
     * Set the callback that will be notified when the chrome client is toggled fullscreen.
     */
    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (view instanceof FrameLayout) {
            // A video wants to be shown
            FrameLayout frameLayout = (FrameLayout) view;
            mFocusedChild = frameLayout.getFocusedChild();
            frameLayout.setBackgroundColor(Color.BLACK);

            // Save video related variables
            isVideoFullscreen = true;
            this.videoViewContainer = frameLayout;
            this.videoViewCallback = callback;

            // Hide the non-video view, add the video view, and show it
            activityNonVideoView.setVisibility(View.INVISIBLE);
            activityVideoView.addView(videoViewContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activityVideoView.setVisibility(View.VISIBLE);

            if (mFocusedChild instanceof VideoView) {
                // VideoView
                VideoView videoView = (VideoView) mFocusedChild;
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            } else {
                // Handle HTML5 video ended event only if the class is a SurfaceView
                if (webView != null && webView.getSettings().getJavaScriptEnabled() && mFocusedChild instanceof SurfaceView) {
                    // Run javascript code that detects the video end and notifies the Javascript interface
                    String js = "javascript:";
                    js += "var _ytrp_html5_video_last;";
                    js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        js += "function _ytrp_html5_video_ended() {";
                        {
                            js += "_VideoEnabledWebView.notifyVideoEnd();"; // Must match Javascript interface name and method of VideoEnableWebView
                        }
                        js += "}";
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    js += "}";
                    webView.loadUrl(js);
                }
            }

            // Notify full-screen change
            if (toggledFullscreenCallback != null) {
                toggledFullscreenCallback.toggledFullscreen(true);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (isVideoFullscreen) {
            // Hide the video view, remove it, and show the non-video view
            activityVideoView.setVisibility(View.INVISIBLE);
            activityVideoView.removeView(videoViewContainer);
            activityNonVideoView.setVisibility(View.VISIBLE);

            // Call back, unless the callback belongs to the chromium webview
            if (videoViewCallback != null
                    && !videoViewCallback.getClass().getName().contains(".chromium.")) {
                videoViewCallback.onCustomViewHidden();
            }

            // Reset video related variables
            isVideoFullscreen = false;
            videoViewContainer = null;
            videoViewCallback = null;

            // Notify full-screen change
            if (toggledFullscreenCallback != null) {
                toggledFullscreenCallback.toggledFullscreen(false);
            }
        }
    }

    /**
     * Gets a {@link View} to be shown while the video is loading.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }

        ProgressBar progressBar = new ProgressBar(mContext);

        progressBar.setBackgroundColor(Color.argb(150, 200, 200, 200));

        return progressBar;
    }

    // VideoView listeners
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mFocusedChild.setBackgroundColor(Color.TRANSPARENT);
        onHideCustomView();
    }

    /**
     * Notifies the class that the back key has been pressed by the user.
     * This must be called from the Activity's onBackPressed(), and if it returns false, the activity itself should handle it. Otherwise don't do anything.
     * 
     * @return Returns false if the event was not handled, otherwise true
     */
    public boolean onBackPressed() {

        if (isVideoFullscreen) {
            VideoEnabledWebChromeClient.this.onHideCustomView();
            return true;
        } else {
            return false;
        }
    }

    // Interfaces
    public interface ToggledFullscreenCallback
    {
        public void toggledFullscreen(boolean fullscreen);
    }
}
