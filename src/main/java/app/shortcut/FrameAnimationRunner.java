package app.shortcut;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the frames of an AnimationDrawable once and calls onAnimationEnd when the last frame has
 * had its time.
 */
public abstract class FrameAnimationRunner extends AnimationDrawable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endCallback = this::onAnimationEnd;

    public FrameAnimationRunner(AnimationDrawable source) {
        for (int i = 0; i < source.getNumberOfFrames(); i++) {
            addFrame(source.getFrame(i), source.getDuration(i));
        }
        setOneShot(true);
    }

    private int totalDuration() {
        int total = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            total += getDuration(i);
        }
        return total;
    }

    @Override
    public void start() {
        handler.removeCallbacks(endCallback);
        super.start();
        handler.postDelayed(endCallback, totalDuration());
    }

    @Override
    public void stop() {
        handler.removeCallbacks(endCallback);
        super.stop();
    }

    public abstract void onAnimationEnd();
}
