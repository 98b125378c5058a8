/*
 * Builds a frame in the constructor that holds a VideoView with playback controls and a cover
 * image on top of it. A tap on the cover or a call to startVideoRemote hides the cover and starts
 * playback, and the completion listener shows the cover again. hide pauses the video before hiding
 * the frame, so a video on a page that is left stops playing. startVideo is only stored and handed
 * out by getStartVideo.
 */
package com.meldalia.android.widgetutils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;

/**
 * A video under its cover image: the page's local file when the catalog holds it, else its
 * stream. A tap on the cover starts it; the pager starts it with the page when startVideo is
 * "auto" and pauses it when the page is left.
 */
public class WVideo extends Widget {
	private final String startVideo;
	private final FrameLayout frame;
	private final VideoView videoView;
	private final ImageView cover;

	public WVideo(Number id, Integer px, Integer py, Integer width, Integer height,
			String widgetType, String catalogId, Integer pageIndex, Context applicationContext,
			int aPx, int aPy, String aIcon, int aWidth, int aHeight, String videoLocal,
			String videoCover, String videoStream, String startVideo) {
		super(id, px, py, width, height, widgetType, applicationContext, aPx, aPy, aIcon,
				aWidth, aHeight, catalogId);
		this.startVideo = startVideo;
		File pageFolder = new File(new FSUtils(context).getCatalogPath(catalogId),
				"pages" + File.separator + "page_" + pageIndex);

		frame = new FrameLayout(context);
		videoView = new VideoView(context);
		// The local file is used only when it is named and exists on disk. Otherwise the stream
		// URI is used, and with neither the view is given no source at all.
		File localFile = videoLocal != null ? new File(pageFolder, videoLocal) : null;
		if (localFile != null && localFile.exists()) {
			videoView.setVideoPath(localFile.getAbsolutePath());
		} else if (videoStream != null) {
			videoView.setVideoURI(Uri.parse(videoStream));
		}
		MediaController controller = new MediaController(context);
		// Anchoring the controller to the video view places its play, pause and seek controls over
		// the video.
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		frame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		cover = new ImageView(context);
		cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (videoCover != null) {
			// The cover is decoded at the widget's size. Without a cover name the image view stays
			// empty but still takes taps.
			cover.setImageBitmap(ImageUtils.loadItemFromFile(new File(pageFolder, videoCover),
					widgetWidth, widgetHeight));
		}
		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startVideoRemote();
			}
		});
		// Added after the video view, the cover is drawn above it and fills the whole frame, so it
		// hides the video until tapped.
		frame.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// At its end the video shows its cover again.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				cover.setVisibility(View.VISIBLE);
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
		params.leftMargin = widgetPx;
		params.topMargin = widgetPy;
		frame.setLayoutParams(params);
	}

	/**
	 * @return "auto" for a video that starts with its page
	 */
	public String getStartVideo() {
		return startVideo;
	}

	public void startVideoRemote() {
		// Hiding the cover first uncovers the video view, which sits beneath it in the frame.
		cover.setVisibility(View.GONE);
		videoView.start();
	}

	public void pauseVideoRemote() {
		videoView.pause();
	}

	@Override
	public void show() {
		frame.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		pauseVideoRemote();
		frame.setVisibility(View.GONE);
	}

	@Override
	public void addToView(ViewGroup targetView) {
		frame.setVisibility(visibility ? View.VISIBLE : View.GONE);
		targetView.addView(frame);
		if (activatorPresence) {
			targetView.addView(imageView);
		}
	}
}
