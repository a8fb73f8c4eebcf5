/*
 * Wraps a MediaPlayer that plays a local file path or a Uri onto a SurfaceView and shows its
 * position on a SeekBar. The constructor sets the data source, surfaceCreated starts async
 * preparation, and onPrepared starts playback and the progress timer; changeResource runs this
 * cycle again with a new Uri. mState holds PLAYING, PAUSE, ERROR or 0, and changes are reported
 * through the PlayerState listener. After release, play, pause and getCurrentTime return early or
 * 0.
 */
package com.dallevex.sylavio.activity.web;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class Player implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	/**
	 * 播放中
	 */
	public final static int PLAYING = 1;
	/**
	 * 暂停中
	 */
	public final static int PAUSE = 2;
	
	/**
	 * 停止中
	 */
	public final static int STOP = 3;
	
	/**
	 * 错误状态
	 */
	public final static int ERROR = 4;

	/**
	 * 播放路径
	 */
	private String mPath;
	/**
	 * 播放资源Uri
	 */
	private Uri mUri;

	/**
	 * 系统播放资源
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * 当前播放的状态
	 */
	private int mState = 0;
	/**
	 * 播放器显示
	 */
	private SurfaceView mSurfaceView;
	/**
	 * 播放器hodler
	 */
	private SurfaceHolder mSurfaceHolder;
	/**
	 *  播放进度条
	 */
	private SeekBar mSeekBar;

	/**
	 * startTimer creates this again when needed, because stopTimer cancels it and a cancelled
	 * Timer cannot schedule tasks.
	 */
	private Timer mTimer = new Timer();
	private TimerTask mTimerTask;
	
	private Context mContext;
	
	/**
	 * While this is true, the polling task leaves the seek bar alone so it does not overwrite a
	 * position being dragged.
	 */
	private boolean isDragging;
	
	public interface PlayerState {
		public void stateChange(int state, int arg1, int arg2);
		public void sizeChange(int width, int height);
	}
	
	private PlayerState mStateListener;
	/**
	 * True only after setDataSource succeeded. surfaceCreated and onPrepared check it so that
	 * prepare and start happen only when there is something to play.
	 */
	private boolean mDataSourceReady = false;
	
	public Player(Context context, SurfaceView surfaceView, SeekBar skbProgress, String path) {
		mContext = context;
		mPath = path;
		mSeekBar = skbProgress;
		mSurfaceView = surfaceView;
		mMediaPlayer = new MediaPlayer();
		
		initPlayer();
	}
	
	public Player(Context context, SurfaceView surfaceView, SeekBar skbProgress, Uri uri) {
		mContext = context;
		mUri = uri;
		mSeekBar = skbProgress;
		mSurfaceView = surfaceView;
		mMediaPlayer = new MediaPlayer();
		
		initPlayer();
	}
	
	private void initPlayer() {
		try {
			// 设置Surface生命周期回调
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.setType(android.view.SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mSurfaceHolder.addCallback(this);
			
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.reset();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			// The path wins when both are given. An empty path with a null Uri leaves the player
			// without a source, and any failure is only printed, leaving mDataSourceReady false.
			if (!TextUtils.isEmpty(mPath) || mUri != null) {
				if (TextUtils.isEmpty(mPath)) {
					mMediaPlayer.setDataSource(mContext, mUri);
				} else {
					FileInputStream fis = new FileInputStream(mPath);
					try {
						mMediaPlayer.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
				}
				mDataSourceReady = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setStateChangeListener(PlayerState listener) {
		mStateListener = listener;
	}
	
	private void notifyStateChange(int state, int arg1, int arg2) {
		if (mStateListener != null) {
			mStateListener.stateChange(state, arg1, arg2);
		}
	}
	
	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public void setDragging(boolean isDragging) {
		this.isDragging=isDragging;
	}
	
	public int getState() {
		return mState;
	}
	
	public int getCurrentTime() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * 更新播放的资源
	 * @param resource
	 */
	public void changeResource(Uri resource) {
		mUri = resource;
		stopTimer();
		// Stop and reset return the player to Idle, the state in which setDataSource is accepted.
		mMediaPlayer.stop();
		mMediaPlayer.reset();
		mDataSourceReady = false;
		try {
			mMediaPlayer.setDataSource(mContext, mUri);
			mDataSourceReady = true;
			
			// 开始计时器，更新进度条
			startTimer();
			
			mMediaPlayer.setDisplay(mSurfaceHolder);
			// Playback starts later in onPrepared. A failure anywhere above sets ERROR and tells
			// the listener with both args 0.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			mState = Player.ERROR;
			notifyStateChange(mState, 0, 0);
		}

	}

	/**
	 * 播放暂停后再播放
	 */
	public void play() {
		// Resumes only from PAUSE; calling it while playing, stopped or before preparation does
		// nothing.
		if (mMediaPlayer == null || mState != Player.PAUSE) {
			return;
		}
		startTimer();
		mMediaPlayer.start();
		mState = Player.PLAYING;
		notifyStateChange(mState, 0, 0);
	}

	/**
	 * 暂停播放，不要在暂停时调用这个方法
	 */
	public void pause() {
		if (mMediaPlayer == null) {
			return;
		}
		stopTimer();
		mMediaPlayer.pause();
		mState = Player.PAUSE;
		notifyStateChange(mState, 0, 0);
	}

	/**
	 * 结束播放
	 */
	public synchronized void release() {
		if (mMediaPlayer == null) {
			return;
		}
		stopTimer();
		mMediaPlayer.release();
		mMediaPlayer = null;
		mState = 0;
	}
	
	private void stopTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	private void startTimer() {
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// Locks on the Player, the same monitor release holds, so the player cannot be
					// released and nulled between the null check and the position read.
					synchronized (Player.this) {
					if (isDragging != true && mMediaPlayer != null) {
						// 获取当前进度
						if (mMediaPlayer.getVideoHeight()==0) {
							//音频或者直播	
							mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
							
						} else {
							mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
						}
					}
					}
				}
			};
		}
		
		if (mTimer == null) {
			mTimer = new Timer();	
		}
		// With a delay of 0 and a period of 10 ms, the first update is immediate and about a
		// hundred follow each second.
		mTimer.schedule(mTimerTask, 0, 10);
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mState == Player.PAUSE) {
			mMediaPlayer.setDisplay(mSurfaceHolder);
			play();
		} else {
			try {
				mMediaPlayer.setDisplay(mSurfaceHolder);
				
				if (mDataSourceReady) {
					mMediaPlayer.prepareAsync();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}
	
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// 获取视频的宽和高
		int videoWidth = mp.getVideoWidth();
		int videoHeight = mp.getVideoHeight();
		if (mStateListener != null) {
			mStateListener.sizeChange(videoWidth, videoHeight);
		}
		// Calling stopTimer before startTimer leaves only one polling task. Setting the bar's max
		// to the duration in ms lets positions map straight to progress.
		if (mDataSourceReady) {
			stopTimer();
			// 开始播放时，开始计时器准备更新进度条
			startTimer();
			mSeekBar.setMax(mMediaPlayer.getDuration());
			// 开始播放
			mMediaPlayer.start();
			mState = Player.PLAYING;
			notifyStateChange(mState, 0, 0);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mState = Player.ERROR;
		notifyStateChange(mState, what, extra);
		// Returning false makes MediaPlayer also call onCompletion, which returns early because
		// mState is already ERROR.
		return false;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mState == Player.ERROR) {
			return;
		}
		// At the end the player is paused and rewound, so it stays in PAUSE and play can start it
		// again from the beginning.
		pause();
		mMediaPlayer.seekTo(0);
		mSeekBar.setProgress(0);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Converts the buffered percentage into bar units. For example, 40% of a 120000 ms max
		// gives 48000.
		int progress = percent * mSeekBar.getMax() / 100;
		mSeekBar.setSecondaryProgress(progress);
	}

}
