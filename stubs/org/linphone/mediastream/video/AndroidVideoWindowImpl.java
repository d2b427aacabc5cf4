/*
 * Stand-in for mediastreamer2's Android video window (the video renderer is not rebuilt): it tells its
 * listener when the rendering surface is ready or gone, and draws nothing on it.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView renderingSurface;
	private VideoWindowListener listener;
	private final SurfaceHolder.Callback renderingCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
		}
	};

	/**
	 * @param previewSurface the own camera's preview, which the door phone does not show (null)
	 */
	public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface) {
		this.renderingSurface = renderingSurface;
	}

	public void setListener(VideoWindowListener listener) {
		this.listener = listener;
	}

	public void init() {
		renderingSurface.getHolder().addCallback(renderingCallback);
	}

	public void release() {
		renderingSurface.getHolder().removeCallback(renderingCallback);
	}
}
