/*
 * Runs the call screen for one remote party: it shows the call's video, lets the user accept or
 * hang up, and sends one-character commands as chat messages. It also mutes the mic and zooms or
 * pans the video with touch gestures. The activity registers itself with LinphoneManager, and each
 * call state change comes to onCallStateChanged. That method calls refreshLayout, which posts a
 * visibility update for the whole screen to the handler, and it finishes the activity when the
 * call ends, fails or no calls remain. The video window is attached to the core in onResume and
 * detached in onPause, both under a lock on the window object.
 */
package de.evmevan.welcome;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.evmevan.welcome.abstractactivities.SuperActivity;
import de.evmevan.welcome.settings.config.AdapterCamera;
import de.evmevan.welcome.settings.config.AdapterUser;
import de.evmevan.welcome.settings.config.ConfigParser;
import de.evmevan.welcome.ui.Sliders;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class VideoCallActivity extends SuperActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener, View.OnClickListener, 
																GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, Sliders.LinphoneSliderTriggered {
	/**
	 * Static, so other code can ask through isVisible whether this screen is in the foreground; it
	 * is set true in onResume and false in onPause.
	 */
	private static boolean visible;
	/**
	 * These characters are not sent as in-band tones: sendMessage delivers each one as the text of
	 * a chat message to the current call's remote address.
	 */
	private static final char DTMF_DOOR = '1';
	private static final char DTMF_LIGHT = '2';
	private static final char DTMF_SNAPSHOT = '3';
	/**
	 * Sent by a horizontal scroll while the video is not zoomed; 7 when distanceX is positive, 8
	 * otherwise.
	 */
	private static final char DTMF_NEXT_CAMERA = '7';
	private static final char DTMF_PREVIOUS_CAMERA = '8';
	
	/**
	 * Toggled by the mute button, but each refreshLayout overwrites it with the core's real mic
	 * state when a core exists.
	 */
	private boolean isMuted = false;
	// Cached values 
	private boolean isVideoEnabled;
	
	// Graphical Objects
	private SurfaceView mVideoView;
	private TextView mOSName;
	private ImageButton mCallButton;
	private ImageButton mHangButton;
	private ImageButton mInCallHangButton;
	private ImageButton mDoorButton;
	private ImageButton mLightButton;
	private ImageButton mMuteButton;
	private ImageView mSnapshot;
	private LinearLayout mMenu;
	private ImageView mNovideo;
	private ImageView mSave;
	private Sliders mSliders;

	/**
	 * Set when a call is accepted or reaches StreamsRunning, and cleared by terminateCall;
	 * saveSnapshot uses it, and so does the CallReleased finish test.
	 */
	private LinphoneCall mCurrentCall;
	private Handler mHandler = new Handler();
	/**
	 * Cached chat room, reused for command messages while its peer matches the current call's
	 * remote address.
	 */
	private LinphoneChatRoom cr;
	/**
	 * Limits camera switching to one message per touch gesture; onTouchEvent clears it on
	 * ACTION_UP.
	 */
	private boolean isDTMFSent = false;
	/**
	 * A factor of 1 means no zoom; the centre coordinates are fractions of the frame from 0 to 1,
	 * with 0.5 the middle.
	 */
	private float mZoomFactor;
	private float mZoomCenterX;
	private float mZoomCenterY;
	
	private GestureDetector mGestureDetector;
	/**
	 * While true during incoming early media, refreshLayout hides the menu and sliders; it is
	 * cleared when early media starts and when the left slider handle fires.
	 */
	private boolean isWaitingForUnlock = false;
	
	public static boolean isVisible() {
		return visible;
	}

	/**
	 * Sets the layout before initVideo and initLayout, because both look up views by id.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Finishing here happens before setContentView and before the listener and video window
		// are created, so the lifecycle methods must cope with null fields.
		if (!LinphoneManager.isInstanciated()) {
			Log.e("No service running: avoid crash by finishing ", getClass().getName());
			finish();
			return;
		}
		
		isVideoEnabled = Version.hasNeon();
		setContentView(R.layout.video);

		// Paired with removeListener in onDestroy; from here on, call state changes reach
		// onCallStateChanged.
		LinphoneManager.addListener(this);
		mGestureDetector = new GestureDetector(this, this);
		initVideo();
		initLayout();
	}
	
	/**
	 * Stays null if onCreate finished early, which is why onResume, onPause and onDestroy check
	 * it.
	 */
	private AndroidVideoWindowImpl androidVideoWindowImpl;

	/**
	 * Wraps the layout's surface in a video window and has no local preview. The core gets the
	 * window when its rendering surface is ready and loses it when the surface is destroyed, but
	 * only if the core still exists. resetZoom sets the zoom state that onDoubleTap tests against
	 * 1.
	 */
	private void initVideo() {
		mVideoView = (SurfaceView) findViewById(R.id.videoSurface);
		androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, null);
		androidVideoWindowImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				LinphoneManager.getLc().setVideoWindow(vw);
				// The view field is replaced by the surface the window reports, so later
				// visibility and GL pause or resume calls act on that surface.
				mVideoView = surface;
			}

			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				Log.d("VIDEO WINDOW destroyed!\n");
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null) {
					lc.setVideoWindow(null);
				}
			}

			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
			}

			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
			}
		});
		androidVideoWindowImpl.init();
		resetZoom();
	}
	
	/**
	 * Wires every button to onClick and fills in the remote name. The door and light buttons are
	 * shown only if the configured user is authorised and the config does not hide them; otherwise
	 * they are disabled and removed, so their commands cannot be clicked.
	 */
	private void initLayout() {
		mOSName = (TextView) findViewById(R.id.osname);
		mOSName.setText(getOSName());
		
		mCallButton = (ImageButton) findViewById(R.id.call);
		mCallButton.setOnClickListener(this);

		mHangButton = (ImageButton) findViewById(R.id.hang);
		mHangButton.setOnClickListener(this);

		mInCallHangButton = (ImageButton) findViewById(R.id.incallHang);
		mInCallHangButton.setOnClickListener(this);
		
		mDoorButton = (ImageButton) findViewById(R.id.door);
		mDoorButton.setOnClickListener(this);
		
		mLightButton = (ImageButton) findViewById(R.id.light);
		mLightButton.setOnClickListener(this);
		
		mMuteButton = (ImageButton) findViewById(R.id.mute);
		mMuteButton.setOnClickListener(this);
		
		mNovideo = (ImageView) findViewById(R.id.novideo);
		mMenu = (LinearLayout) findViewById(R.id.menu);
		
		mSliders = (Sliders) findViewById(R.id.sliders);
		mSliders.setOnTriggerListener(this);
		mSliders.setVisibility(View.GONE);
		
		mSnapshot = (ImageView) findViewById(R.id.snapshot);
		mSnapshot.setOnClickListener(this);
		mSave = (ImageView) findViewById(R.id.save);
		mSave.setOnClickListener(this);
		
		AdapterUser user = ConfigParser.instance().getUser();
		if(((user != null && user.isOpenDoorAuthorized()) && ConfigParser.instance() != null 
												&& !ConfigParser.instance().isRemoteOpenDoorHidden()))
			mDoorButton.setVisibility(View.VISIBLE);
		else {
			mDoorButton.setEnabled(false);
			mDoorButton.setVisibility(View.GONE);
		}
		
		if((user != null && user.isSwitchlightAuthorized()) && ConfigParser.instance() != null 
				&& !ConfigParser.instance().isLightSwitchHidden()) {
			mLightButton.setVisibility(View.VISIBLE);
		}
		else {
			mLightButton.setEnabled(false);
			mLightButton.setVisibility(View.GONE);
		}
		
		refreshLayout();
	}

	/**
	 * Posting to mHandler lets core callbacks call this from any thread while views change only on
	 * the thread that created the handler. The branches are tested in order: established,
	 * outgoing, incoming early media, then a fallback. The video and mute sections after them
	 * apply in every state.
	 */
	private void refreshLayout() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null && Utils.isCallEstablished()) {
					mHangButton.setVisibility(View.GONE);
					mInCallHangButton.setVisibility(View.VISIBLE);
					mCallButton.setVisibility(View.GONE);
					mVideoView.setVisibility(View.VISIBLE);
					mSliders.setVisibility(View.GONE);
					mMenu.setVisibility(View.VISIBLE);
					mMuteButton.setVisibility(View.VISIBLE);
					mSnapshot.setVisibility(View.VISIBLE);
					mSave.setVisibility(View.GONE);
				} else if (lc != null && Utils.isOutgoingCall()) {
					mHangButton.setVisibility(View.GONE);
					mInCallHangButton.setVisibility(View.VISIBLE);
					mCallButton.setVisibility(View.GONE);
					// INVISIBLE keeps the video surface's space in the layout while no video is
					// available yet.
					mVideoView.setVisibility(View.INVISIBLE);
					mSliders.setVisibility(View.GONE);
					mMenu.setVisibility(View.VISIBLE);
					mMuteButton.setVisibility(View.VISIBLE);
					mSnapshot.setVisibility(View.VISIBLE);
					mSave.setVisibility(View.GONE);
					mOSName.setVisibility(View.GONE);
				} else if (lc != null && Utils.isIncomingEarlyMedia()) {
					// This branch leaves the call and hang buttons as the previous refresh set
					// them.
					if(isWaitingForUnlock) { 
						mSliders.setVisibility(View.GONE);
						mMenu.setVisibility(View.GONE);
						mSnapshot.setVisibility(View.VISIBLE);
						mSave.setVisibility(View.GONE);
						mOSName.setVisibility(View.VISIBLE);
					} else {
						mHangButton.setVisibility(View.VISIBLE);
						mInCallHangButton.setVisibility(View.GONE);
						mCallButton.setVisibility(View.VISIBLE);
						mVideoView.setVisibility(View.VISIBLE);
						mSliders.setVisibility(View.GONE);
						mMenu.setVisibility(View.VISIBLE);
						mMuteButton.setVisibility(View.GONE);
						mSnapshot.setVisibility(View.VISIBLE);
						mSave.setVisibility(View.GONE);
						mOSName.setVisibility(View.VISIBLE);
					}
				} else {
					mHangButton.setVisibility(View.GONE);
					mInCallHangButton.setVisibility(View.VISIBLE);
					mCallButton.setVisibility(View.GONE);
					mSliders.setVisibility(View.GONE);
					mMenu.setVisibility(View.VISIBLE);
					mMuteButton.setVisibility(View.VISIBLE);
					mSnapshot.setVisibility(View.VISIBLE);
					mSave.setVisibility(View.GONE);
				}

				// Runs after the state branches, so without video support the surface is hidden
				// even during an established call.
				if (isVideoEnabled) {
					mNovideo.setVisibility(View.GONE);
				} else {
					mNovideo.setVisibility(View.VISIBLE);
					mVideoView.setVisibility(View.GONE);
				}
				
				// When the core is gone, the local flag is kept as is.
				if (lc != null) {
					isMuted = lc.isMicMuted();
				}
				
				if(isMuted) {
					mMuteButton.setImageResource(R.drawable.bj_mute_on);
				} else {
					mMuteButton.setImageResource(R.drawable.bj_mute_off);
				}
			}
		});
	}
	
	/**
	 * Only reached from the call button during incoming early media, and it takes the first call
	 * in the core's list, so at least one call must exist. The accepted call is remembered, and
	 * then the manager is asked to send a static image.
	 */
	private void acceptVideoCall(LinphoneCore lc) {
		mCurrentCall = lc.getCalls()[0];
		LinphoneManager.getInstance().acceptCall(mCurrentCall);
		LinphoneManager.getInstance().sendStaticImage(true);
	}
	
	/**
	 * Ends only the first call in the core's list; with zero calls nothing happens and
	 * mCurrentCall is kept.
	 */
	private void terminateCall(LinphoneCore lc) {
		if (lc.getCallsNb() > 0) {
			lc.terminateCall(lc.getCalls()[0]);
			mCurrentCall = null;
		}
	}

	/**
	 * The whole body is skipped once the core is gone. UI work for early media and errors is
	 * posted to the handler. Audio routing and the layout refresh run for every state. Because of
	 * the final condition, any state that arrives when the core has zero calls closes the screen.
	 */
	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			if (state == LinphoneCall.State.CallIncomingEarlyMedia) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						isWaitingForUnlock = false;
						mVideoView.setVisibility(View.VISIBLE);
					}
				});
			} else if (state == LinphoneCall.State.StreamsRunning) {
				mCurrentCall = call;
			} else if(state == LinphoneCall.State.Error) {
				// The busy text is formatted with the remote name currently shown in mOSName.
				final String errorMessage = String.format(getString(R.string.busy), mOSName.getText());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(VideoCallActivity.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
			LinphoneManager.getInstance().routeAudioToReceiver();
			refreshLayout();

			// CallReleased closes the screen only for the call this activity tracks, so releasing
			// some other call leaves it open.
			if (state == LinphoneCall.State.CallEnd
					|| (state == LinphoneCall.State.CallReleased && call.equals(mCurrentCall))
					|| (state == LinphoneCall.State.Error)
					|| (lc.getCallsNb() == 0)) {
				Log.e("FINISHING: " + state.toString() + " (" + lc.getCallsNb() + " calls)");
				finish();
			}
		}
	}
	
	/**
	 * Does nothing without a core or a current call. The cached room is reused while its peer
	 * string equals the call's remote address string and is replaced otherwise. For example, if a
	 * second call comes from a different address, the peers differ and a new room is created
	 * before sending.
	 */
	private void sendMessage(String message) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if(lc != null) {
		    LinphoneCall call = lc.getCurrentCall();
		    if (call != null) {
		    	String remote = call.getRemoteAddress().asString();
		    	
		    	// A room created here has the same peer as the call, so the comparison below keeps
		    	// it.
		    	if(cr == null) {
		    		cr = lc.createChatRoom(lc.getCurrentCall().getRemoteAddress().asString());
		    	}
		    	String current = cr.getPeerAddress().asString();
		    	
		    	Log.d("Remote " + remote + " current " + current);
		    	if(!current.equals(remote)){
		    		cr = lc.createChatRoom(lc.getCurrentCall().getRemoteAddress().asString());
		    	}
		    	
		    	cr.sendMessage(message);
		    }
		}
	}
	
	/**
	 * Every click, including ids with no case, ends with refreshLayout, so the buttons show the
	 * new state at once.
	 */
	@Override
	public void onClick(View v) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		switch (v.getId()) {
		case R.id.call:
			// The call button accepts only while a call is in incoming early media; otherwise the
			// click only refreshes the layout.
			if(Utils.isIncomingEarlyMedia())
				acceptVideoCall(LinphoneManager.getLc());
			break;
		case R.id.hang:
		case R.id.incallHang:
			terminateCall(lc);
			break;
		case R.id.save :
			saveSnapshot(mCurrentCall);
			break;
		case R.id.door:
			sendMessage(String.valueOf(DTMF_DOOR));
			break;
		case R.id.light:
			sendMessage(String.valueOf(DTMF_LIGHT));
			break;
		case R.id.mute:
			// The local flag flips first and then the core is told; the refresh that follows reads
			// the mic state back from the core.
			isMuted = !isMuted;
			lc.muteMic(isMuted);
			break;
		case R.id.snapshot:
			sendMessage(String.valueOf(DTMF_SNAPSHOT));
			break;
		default:
			break;
		}
		refreshLayout();
	}
	
	
	/**
	 * Shows a toast for a null call and logs without saving when external storage is not mounted.
	 * The target folder is the public Pictures directory joined to the picture_path string by
	 * plain concatenation, so that string must start with a separator. The file is named snapshot_
	 * plus a yyyyMMddHHmmss stamp and .jpeg, so names have one-second resolution.
	 */
	@SuppressLint("SimpleDateFormat")
	public void saveSnapshot(LinphoneCall call) {
		if (call == null) {
		    Toast.makeText(this, "Null Call", Toast.LENGTH_LONG).show();
		} else {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Log.e("Can't take a snapshot, media is not mounted");
			} else {
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String date = df.format(c.getTime());
				String picturePath = getString(R.string.picture_path);
				File file = new File(path + picturePath);
				file.mkdirs();
				file = new File(file, "snapshot_" + date + ".jpeg");
				call.takeSnapshot(file.getAbsolutePath());
			}
		}
	}
	
	
	/**
	 * Looks for the substring user@domain, built from the first call's remote address, in each
	 * configured camera address, and the first camera in list order that matches supplies the
	 * name. For user u and domain d it searches for "u@d". It returns an empty string when there
	 * are no calls or no match.
	 */
	private String getOSName() {
		LinphoneCall [] calls = LinphoneManager.getLc().getCalls();
		if(calls.length != 0) {	
			String user = calls[0].getRemoteAddress().getUserName();
			String domain = calls[0].getRemoteAddress().getDomain();
			
			for(AdapterCamera cam : ConfigParser.instance().getCameras()) {
				if(cam.getAddress().contains(user + "@" + domain)) {
					return cam.getName();
				}
			}
		}
		return "";
	}
	
	/**
	 * Volume keys go to LinphoneUtils when it handles them, and Back is swallowed so the user
	 * cannot leave the call screen with it; all other keys get the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
    	if (LinphoneUtils.onKeyVolumeAdjust(keyCode)) return true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) return true;
    	
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		visible = true;

		// The cast requires the video view to be a GLSurfaceView; any other view type throws here.
		if (mVideoView != null) {
			((GLSurfaceView) mVideoView).onResume();
		}

		if (androidVideoWindowImpl != null) {
			if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null)
				synchronized (androidVideoWindowImpl) {
					LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
				}
		}
	}
	
	/**
	 * Releases the video window and unregisters before super.onDestroy, so no more call callbacks
	 * reach a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (androidVideoWindowImpl != null) {
			androidVideoWindowImpl.release();
		}
		LinphoneManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The window is detached from the core before super.onPause and before the GL surface
		// pauses, so the core stops rendering before the surface goes away.
		if (androidVideoWindowImpl != null) {
			if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null)
				synchronized (androidVideoWindowImpl) {
					LinphoneManager.getLc().setVideoWindow(null);
				}
		}
		super.onPause();
		if (mVideoView != null) {
			((GLSurfaceView) mVideoView).onPause();
		}

		visible = false;
	}
	
	/**
	 * ACTION_UP clears the one-message-per-gesture flag before anything else. Events reach the
	 * gesture detector only when the current call has video enabled or the first call is in
	 * incoming early media; otherwise this returns false.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent	event) {
		boolean consumed=false;
		if(event.getAction()==MotionEvent.ACTION_UP)
			isDTMFSent = false;
		
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
			LinphoneCore lc=LinphoneManager.getLc();
			LinphoneCall call = lc.getCurrentCall();
			if ((call!=null  && call.getCurrentParamsCopy().getVideoEnabled())
			  ||(lc.getCallsNb()>0 &&  lc.getCalls()[0].getState() == LinphoneCall.State.CallIncomingEarlyMedia)) {
				consumed=mGestureDetector.onTouchEvent(event);
			}
		}
		
		return consumed;
	}
	
	// GESTURE DETECTOR STUFF
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		
		// Toggles between no zoom and a fill factor, then applies it to the current call or,
		// failing that, to the first call in the core's list.
		boolean consumed=false ;
		if(Utils.isCallEstablished() 
				|| Utils.isIncomingEarlyMedia()) {
			
			if (mZoomFactor==1){
				// The denominators use integer arithmetic before the float division. For a 1080 by
				// 1920 view, xratio is 1920 / 810, about 2.37, and yratio is 1080 / 1440, 0.75, so
				// the factor becomes about 2.37.
				float xratio =(float)mVideoView.getHeight()/(mVideoView.getWidth()*3/4);
				float yratio =(float)mVideoView.getWidth()/(mVideoView.getHeight()*3/4);
				mZoomFactor=Math.max(xratio, yratio);
			} else {
				// A second double tap returns to factor 1 with the centre at 0.5, 0.5.
				resetZoom();
			}
			
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if(lc != null) {
				LinphoneCall call = null;
			    if (lc.getCurrentCall() != null)
			    	call = lc.getCurrentCall();
			    else if (lc.getCallsNb() > 0) 
			    	call = lc.getCalls()[0];
			    
			    if(call != null)
			    	call.zoomVideo(mZoomFactor, mZoomCenterX, mZoomCenterY);
			}
			consumed=true;
		}
		return consumed;
  	}
	
	/**
	 * Restores the unzoomed state; onDoubleTap tests the factor against exactly 1 to decide which
	 * way to toggle.
	 */
	private void resetZoom(){
		mZoomFactor=1;
		mZoomCenterX=0.5f;
		mZoomCenterY=0.5f;
	}

	/**
	 * Returning true makes the detector report the down event as handled, so onTouchEvent returns
	 * true for it.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	/**
	 * When zoomed, each scroll event moves the centre by 0.01. Positive distanceX raises X, and
	 * negative distanceY raises Y. The values are then clamped to 0 to 1, so a centre of 0.995
	 * plus 0.01 becomes 1.0. When not zoomed, the first scroll event of a gesture sends one
	 * camera-switch message, and later ones return false until the finger lifts.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean consumed=true;
		if(Utils.isCallEstablished() || Utils.isIncomingEarlyMedia()) {
			if(mZoomFactor > 1) {
				if (distanceX>0 && mZoomCenterX<1 ) {
					// The double constant is narrowed back to float by the compound assignment.
					mZoomCenterX+=0.01;
				} else if (distanceX<0 && mZoomCenterX>0){
					mZoomCenterX-=0.01;
				}
				if (distanceY<0 && mZoomCenterY<1 ){
					mZoomCenterY+=0.01;
				}else if (distanceY>0 && mZoomCenterY>0){
					mZoomCenterY-=0.01;
				}
				if(mZoomCenterX > 1)
					mZoomCenterX = 1.0f;
				
				if(mZoomCenterX < 0)
					mZoomCenterX = 0.0f;
				
				if(mZoomCenterY > 1)
					mZoomCenterY = 1.0f;
				
				if(mZoomCenterY < 0)
					mZoomCenterY = 0.0f;
				
				// The centre is clamped before it reaches the call, so the zoom always receives
				// coordinates within 0 to 1.
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if(lc != null) {
					LinphoneCall call = null;
					if (lc.getCurrentCall() != null) 
				    	call = lc.getCurrentCall();
				    else if (lc.getCallsNb() > 0) 
				    	call = lc.getCalls()[0];
				    
				    if(call != null)
				    	call.zoomVideo(mZoomFactor, mZoomCenterX, mZoomCenterY);
					
				}
			} else if(!isDTMFSent) {
				// A distanceX of exactly zero falls to the previous-camera message.
				if(distanceX > 0) {
					sendMessage(String.valueOf(DTMF_NEXT_CAMERA));
				} else {
					sendMessage(String.valueOf(DTMF_PREVIOUS_CAMERA));
				}
				isDTMFSent = true;
			} else 
				consumed = false;
			
		} else 
			consumed = false;
		
		return consumed;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {return false;}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * Ends the wait for unlock and redraws, which brings the menu back during early media.
	 */
	@Override
	public void onLeftHandleTriggered() {
		isWaitingForUnlock = false;
		refreshLayout();
	}

	@Override
	public void onRightHandleTriggered() {}
}
