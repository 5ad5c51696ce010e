package lib.ui;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import rx.functions.Action1;

/**
 * Short view animations; the running one of each view is kept so that work can wait for its end.
 */
public class Animator {

	static final Map<View, android.animation.Animator> _running = new WeakHashMap<View, android.animation.Animator>();

	public static void flip(Context context, View view) {
		flip(context, view, null);
	}

	public static void flip(Context context, final View view, final Action1 onEnd) {
		ObjectAnimator flip = ObjectAnimator.ofFloat(view, "rotationY", 0f, 360f);
		flip.setDuration(300);
		flip.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				_running.remove(view);
				if (onEnd != null)
					onEnd.call(view);
			}
		});
		_running.put(view, flip);
		flip.start();
	}

	public static void doOnAnimateComplete(final View view, final Action1 action) {
		android.animation.Animator running = _running.get(view);
		if (running != null && running.isRunning()) {
			running.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(android.animation.Animator animation) {
					action.call(view);
				}
			});
		} else
			action.call(view);
	}
}
