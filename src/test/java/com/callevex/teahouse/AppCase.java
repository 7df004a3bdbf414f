package com.callevex.teahouse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity from its launcher intent on a 1280x720 screen (sx = 1) and taps its drawing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppCase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SharedPreferences prefs;
    Bitmap frame;

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Context context = RuntimeEnvironment.getApplication();
        prefs = TeaGame.prefs(context);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        draw();
    }

    View view() {
        return ReflectionHelpers.getField(activity, "view");
    }

    Bitmap draw() {
        frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(frame));
        return frame;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps a point of the virtual 1280x720 canvas, then draws the next frame. */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        draw();
    }

    /** The centre of the tile's box in the last frame. */
    float[] centre(Tile tile) {
        List<Object> boxes = ReflectionHelpers.getField(view(), "tileBoxes");
        for (Object box : boxes) {
            if (ReflectionHelpers.getField(box, "tile") == tile) {
                float x = ReflectionHelpers.getField(box, "x"), y = ReflectionHelpers.getField(box, "y");
                float w = ReflectionHelpers.getField(box, "w"), h = ReflectionHelpers.getField(box, "h");
                return new float[]{x + w / 2, y + h / 2};
            }
        }
        throw new AssertionError("tile " + tile.id + " is not drawn");
    }

    void tap(Tile tile) {
        float[] c = centre(tile);
        tap(c[0], c[1]);
    }

    /** Taps a rail button: 0 hint, 1 shuffle, 2 guide, 3 pause, 4 zoom, 5 exit. */
    void rail(int index) {
        tap(1187, 82 + index * 110);
    }

    void back() {
        activity.onBackPressed();
        draw();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String screen() {
        return ReflectionHelpers.getField(activity, "screen");
    }

    TeaGame game() {
        return ReflectionHelpers.getField(activity, "game");
    }

    /** Taps free pairs until the current game is won; the last pair's flash still runs. */
    void tapPairsToWin() {
        while (!game().won) {
            Tile[] pair = game().board.findPair();
            tap(pair[0]);
            tap(pair[1]);
        }
    }

    /** Wins the current game by tapping free pairs, then lets the match flash end. */
    void winByTaps() {
        tapPairsToWin();
        idle(500);
        draw();
    }
}
