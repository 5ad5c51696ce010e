/*
 * Stand-in for the outside CustomVideoView2 widget, which no registry serves: a VideoView that also
 * plays a FileDescriptor. A descriptor gets its own MediaPlayer on the view's surface; a uri goes
 * to VideoView as usual.
 */
package lib.external;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import java.io.FileDescriptor;

public class CustomVideoView2 extends VideoView implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

	MediaPlayer _fdPlayer;
	MediaPlayer.OnPreparedListener _onPreparedListener;
	boolean _prepared, _startWhenPrepared;

	public CustomVideoView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		_onPreparedListener = listener;
		super.setOnPreparedListener(listener);
	}

	public void setVideoFD(FileDescriptor fd) {
		try {
			_fdPlayer = new MediaPlayer();
			_fdPlayer.setDataSource(fd);
			if (getHolder().getSurface() != null && getHolder().getSurface().isValid())
				_fdPlayer.setDisplay(getHolder());
			_fdPlayer.setOnPreparedListener(this);
			_fdPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		_prepared = true;
		if (_onPreparedListener != null)
			_onPreparedListener.onPrepared(mp);
		if (_startWhenPrepared)
			mp.start();
	}

	@Override
	public void start() {
		if (_fdPlayer == null)
			super.start();
		else if (_prepared)
			_fdPlayer.start();
		else
			_startWhenPrepared = true;
	}

	@Override
	public void pause() {
		if (_fdPlayer == null)
			super.pause();
		else if (_prepared)
			_fdPlayer.pause();
		_startWhenPrepared = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (_fdPlayer != null)
			_fdPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
