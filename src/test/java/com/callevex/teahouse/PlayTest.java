package com.callevex.teahouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Jobs on the board: play, pause, win, timeout, save, guide and sound. */
public class PlayTest extends AppCase {
    /** Home, 자유 대국, calm off, start (쉬움: 5 hints, 4 shuffles, 600 s). */
    private void startTimedFreeGame() {
        tap(1010, 548);
        tap(338, 465);
        tap(944, 465);
    }

    private void twoFingerTap(Tile first, Tile second) {
        float[] a = centre(first), b = centre(second);
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = a[0];
        at[0].y = a[1];
        at[1].x = b[0];
        at[1].y = b[1];
        touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        view().dispatchTouchEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        touch(MotionEvent.ACTION_UP, a[0], a[1]);
        draw();
    }

    @Test
    public void playSelectsMatchesAndRunsTheRailAndTheClock() throws Exception {
        startTimedFreeGame();
        TeaGame g = game();
        int tiles = g.board.remaining();
        Tile[] pair = g.board.findPair();
        tap(pair[0]);
        assertEquals(pair[0].id, g.selected);
        tap(pair[0]);
        assertEquals(-1, g.selected);
        Tile other = null;
        for (Tile t : g.board.freeTiles()) {
            if (!FaceSet.matches(t.face, pair[0].face)) {
                other = t;
            }
        }
        tap(pair[0]);
        tap(other);
        assertEquals(other.id, g.selected);
        tap(pair[0]);
        tap(pair[1]);
        assertEquals(tiles - 2, g.board.remaining());
        assertEquals(100, g.score);
        Tile[] next = g.board.findPair();
        twoFingerTap(next[0], next[1]);
        assertTrue(next[0].removed && next[1].removed);
        assertEquals(200, g.score);

        rail(0);
        assertEquals(4, g.hintsLeft);
        assertTrue(g.board.isFree(g.board.tiles.get(g.hintA)));
        rail(1);
        assertEquals(3, g.shufflesLeft);
        rail(4);
        assertEquals(1.45f, ReflectionHelpers.getField(view(), "zoom"), 0);
        touch(MotionEvent.ACTION_DOWN, 640, 360);
        touch(MotionEvent.ACTION_MOVE, 700, 380);
        touch(MotionEvent.ACTION_UP, 700, 380);
        draw();
        assertTrue((float) ReflectionHelpers.getField(view(), "pan") > 0);

        idle(1000);
        draw();
        assertTrue(g.elapsed >= 1000);
        assertEquals(g.elapsed, new JSONObject(prefs.getString("game", "")).getLong("elapsed"));
    }

    @Test
    public void pauseOverlayAndBackMoveBetweenScreens() {
        tap(984, 392);
        rail(3);
        assertEquals("pause", screen());
        assertTrue(game().paused);
        tap(640, 365); // 계속하기
        assertEquals("game", screen());
        assertFalse(game().paused);
        rail(2);
        assertEquals("items", screen());
        back();
        assertEquals("game", screen());
        back();
        assertEquals("pause", screen());
        tap(640, 463); // 홈으로
        assertEquals("home", screen());
        tap(967, 669);
        back();
        assertEquals("home", screen());
    }

    @Test
    public void winningRecordsProgressAndOffersReplayNextAndHome() {
        tap(984, 392);
        List<Integer> faces = new ArrayList<>();
        for (Tile t : game().board.tiles) {
            faces.add(t.face);
        }
        winByTaps();
        assertEquals("result", screen());
        assertEquals(2, prefs.getInt("unlocked", 1));
        assertEquals(3, prefs.getInt("stars_1", 0));
        assertEquals(2200, prefs.getInt("best_1. 부채", 0));
        assertEquals(100, prefs.getInt("points", 0));
        assertFalse(prefs.contains("game"));
        tap(794, 513); // 같은 판 다시 하기
        assertEquals("game", screen());
        for (Tile t : game().board.tiles) {
            assertEquals((int) faces.get(t.id), t.face);
        }
        winByTaps();
        tap(473, 513); // 다음 여정
        assertEquals(2, game().stage);
        winByTaps();
        tap(637, 610); // 홈으로
        assertEquals("home", screen());
        assertEquals(3, prefs.getInt("wins", 0));
        tap(984, 392); // 여정 시작
        tapPairsToWin();
        back(); // while the last pair still flashes
        tap(640, 463); // 홈으로
        assertFalse(prefs.contains("game")); // the won board is not offered as 이어하기
    }

    @Test
    public void timeoutRestartsTheSameBoardTimedOrCalm() {
        startTimedFreeGame();
        long seed = game().seed;
        for (int button = 0; button < 2; button++) {
            game().elapsed = 599_500;
            idle(1000);
            draw();
            draw();
            assertEquals("timeout", screen());
            assertFalse(prefs.contains("game"));
            tap(640, 406 + button * 93); // 다시 하기, then 느긋하게 시작
            assertEquals("game", screen());
            assertEquals(seed, game().seed);
            assertEquals(0, game().elapsed);
            assertEquals(button == 1, game().calm);
        }
    }

    @Test
    public void unfinishedGameIsSavedOnPauseAndResumedFromHome() throws Exception {
        tap(984, 392);
        Tile[] pair = game().board.findPair();
        tap(pair[0]);
        tap(pair[1]);
        idle(1000);
        draw();
        controller.pause();
        assertEquals(game().elapsed, new JSONObject(prefs.getString("game", "")).getLong("elapsed"));
        controller.stop().destroy();
        launch();
        assertNull(game());
        tap(984, 392); // 이어하기
        assertEquals("game", screen());
        assertEquals(42, game().board.remaining());
        assertTrue(game().board.tiles.get(pair[0].id).removed);
        assertEquals(100, game().score);
    }

    @Test
    public void shopSellsAGuideThatDimsBlockedTilesInPlay() {
        prefs.edit().putInt("points", 500).apply();
        tap(311, 669);
        assertEquals("shop", screen());
        tap(454, 521);
        tap(454, 521); // now greyed out: 500 P needed
        assertEquals(0, prefs.getInt("points", -1));
        assertEquals(1, prefs.getInt("guides", 0));
        tap(1141, 87);
        tap(984, 392);
        Tile blocked = null;
        for (Tile t : game().board.tiles) {
            if (!game().board.isFree(t) && t.z == 0) {
                blocked = t;
            }
        }
        float[] c = centre(blocked);
        int before = frame.getPixel((int) c[0] - 20, (int) c[1] + 30);
        rail(2);
        tap(821, 521); // 1회권 사용
        assertEquals("game", screen());
        assertTrue(game().guideActive);
        assertEquals(0, prefs.getInt("guides", -1));
        assertNotEquals(before, frame.getPixel((int) c[0] - 20, (int) c[1] + 30));
    }

    @Test
    public void soundPlaysCuesAndLoopsAsSettingsAllow() {
        TeaSound sound = ReflectionHelpers.getField(activity, "sound");
        SoundPool pool = ReflectionHelpers.getField(sound, "effects");
        // The host's part: Robolectric never reports the loads as complete.
        SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(shadowOf(pool), "listener");
        for (int cue : (int[]) ReflectionHelpers.getField(sound, "cues")) {
            listener.onLoadComplete(pool, cue, 0);
        }
        List<?> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        prefs.edit().putInt("unlocked", 11).apply();
        tap(250, 548);
        assertEquals(1, played.size());
        tap(1103, 655);
        tap(169, 288); // stage 11, 대나무 마을
        assertEquals(1, (int) ReflectionHelpers.getField(sound, "region"));
        prefs.edit().putBoolean("setting_8", false).putBoolean("setting_7", false).apply();
        rail(3);
        assertEquals(3, played.size());
        assertNull(ReflectionHelpers.getField(sound, "music"));
    }
}
