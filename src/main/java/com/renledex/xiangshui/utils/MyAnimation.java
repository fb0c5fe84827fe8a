/*
 * Plays a frame-by-frame animation on an ImageView by posting one delayed Runnable per frame, each
 * setting the next background resource. The mPlayId counter acts as a generation token: each start
 * or stop bumps it. Every scheduled step compares the id it captured, so an older run ends at its
 * next step.
 */
package com.renledex.xiangshui.utils;

import android.widget.ImageView;

/**
 * 逐帧动画：依次把图片资源设为 ImageView 的背景，每帧 duration 毫秒；创建后即开始播放。
 * 循环播放时直到 setSopt；不循环时播完最后一帧通知 onAnimationStop
 */
public class MyAnimation {

    private final ImageView mImageView;
    private final int[] mFrames;
    private final int mDuration;
    private final boolean mIsRepeat;
    private final AnimationLister mListener;
    /** 每次开始播放加一，停止或重新开始后旧的播放不再继续 */
    private int mPlayId;

    public interface AnimationLister {
        void onAnimationStart();

        void onAnimationStop();
    }

    public MyAnimation(ImageView imageView, int[] frames, int duration, boolean isRepeat, AnimationLister listener) {
        mImageView = imageView;
        mFrames = frames;
        mDuration = duration;
        mIsRepeat = isRepeat;
        mListener = listener;
        start();
    }

    /** 从第一帧重新播放 */
    public void reStart() {
        start();
    }

    /** 停止播放 */
    public void setSopt() {
        // Bumping the id makes the pending Runnable see a mismatch and return, so the current
        // frame stays shown and onAnimationStop is not called.
        mPlayId++;
    }

    private void start() {
        final int playId = ++mPlayId;
        if (mListener != null) {
            mListener.onAnimationStart();
        }
        play(playId, 0);
    }

    private void play(final int playId, final int frame) {
        if (playId != mPlayId) {
            return;
        }
        mImageView.setBackgroundResource(mFrames[frame]);
        mImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playId != mPlayId) {
                    return;
                }
                // With 3 frames and no repeat, frames 0, 1 and 2 each show for duration ms, and
                // the step after frame 2 ends the run and notifies the listener.
                if (frame + 1 < mFrames.length) {
                    play(playId, frame + 1);
                } else if (mIsRepeat) {
                    play(playId, 0);
                } else {
                    mPlayId++;
                    if (mListener != null) {
                        mListener.onAnimationStop();
                    }
                }
            }
        }, mDuration);
    }
}
