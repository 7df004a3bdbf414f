/*
 * Exercises TeaGame under Robolectric, reading and writing the same SharedPreferences that
 * TeaGame.prefs gives, so each test can check what save, load, complete, streak, buyGuide and
 * useGuide left behind. Most tests build a reproducible beginner deal through game(calm), where
 * calm is the last constructor flag and switches off the hint, shuffle and save-time limits. Tests
 * read TeaGame's public fields and set some of them (paused, won, elapsed, tile flags) to reach a
 * state directly instead of playing to it.
 */
package com.callevex.teahouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TeaGame's rules: taps, redeal, limits, saves, rewards, streaks and guides. */
@RunWith(RobolectricTestRunner.class)
public class TeaGameTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The store TeaGame itself writes, so assertions here see exactly what TeaGame saved.
     */
    private final SharedPreferences prefs = TeaGame.prefs(context);

    /**
     * Seed 42 fixes the deal, so the blocked tile, the first pair and the non-matching free tile
     * found below are the same on every run.
     */
    private static TeaGame game(boolean calm) {
        return new TeaGame(Difficulty.BEGINNER, 42, 1, false, false, calm);
    }

    /**
     * Returns the first free tile whose face FaceSet.matches rejects against the given tile; the
     * AssertionError fails the test if the fixed deal offers none.
     */
    private static Tile freeNotMatching(TeaGame g, Tile tile) {
        for (Tile t : g.board.freeTiles()) {
            if (!FaceSet.matches(t.face, tile.face)) {
                return t;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void tapsRejectBlockedRemovedOrPausedTilesAndAPairTapShowsAMismatch() {
        TeaGame g = game(true);
        Tile blocked = g.board.tiles.stream().filter(t -> !g.board.isFree(t)).findFirst().get();
        // A covered tile cannot be selected.
        assertFalse(g.tap(blocked));
        Tile[] pair = g.board.findPair();
        g.paused = true;
        // While paused even a free, matching tile is refused.
        assertFalse(g.tap(pair[0]));
        g.paused = false;
        Tile other = freeNotMatching(g, pair[0]);
        // A mismatched pair tap still succeeds and keeps both ids so the mismatch can be shown.
        assertTrue(g.tapPair(pair[0], other));
        assertEquals(pair[0].id, g.selected);
        assertEquals(other.id, g.selectedSecond);
        assertTrue(g.tap(pair[1])); // clears the shown mismatch first
        assertEquals(pair[1].id, g.selected);
        assertEquals(-1, g.selectedSecond);
        // The same tile twice is not a pair.
        assertFalse(g.tapPair(pair[0], pair[0]));
        assertTrue(g.tapPair(pair[0], pair[1]));
        // After the match the removed tile no longer accepts taps; one pair scores 100.
        assertFalse(g.tap(pair[0]));
        assertEquals(100, g.score);
    }

    @Test
    public void ensureMoveRedealsWhenNoPairIsLeft() {
        TeaGame g = game(true);
        // Keeps only a tile stacked exactly on another and gives both the same face, so the lower
        // one stays covered and findPair has nothing to offer.
        Tile top = g.board.tiles.stream().filter(t -> t.z == 1).findFirst().get();
        Tile under = g.board.tiles.stream().filter(t -> t.z == 0 && t.x == top.x && t.y == top.y).findFirst().get();
        for (Tile t : g.board.tiles) {
            t.removed = t != top && t != under;
        }
        under.face = top.face;
        // A stale selection lets the test check that the redeal clears it.
        g.selected = top.id;
        assertNull(g.board.findPair());
        g.ensureMove();
        assertNotNull(g.board.findPair());
        assertTrue(g.relocated);
        assertEquals(-1, g.selected);
        assertTrue(g.message.startsWith("맞출 수 있는 패가 없습니다"));
    }

    @Test
    public void hintsAndShufflesRunOutOnlyInTimedGames() {
        for (boolean calm : new boolean[]{false, true}) {
            TeaGame g = game(calm);
            g.hint();
            g.hint(); // ignored while the first hint shows
            assertEquals(1, g.hintsUsed);
            for (int i = 0; i < 5; i++) {
                // Idling the main looper just past 2000 ms lets the shown hint expire, so the next
                // hint call counts instead of being ignored.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
                g.hint();
                g.shuffle();
            }
            // Timed: one hint plus four more empty the five, the fifth loop call is refused; four
            // shuffles empty that count. Calm accepts every call and keeps showing 99 left.
            assertEquals(calm ? 6 : 5, g.hintsUsed);
            assertEquals(calm ? 99 : 0, g.hintsLeft);
            assertEquals(calm ? 5 : 4, g.shufflesUsed);
            assertEquals(calm ? 99 : 0, g.shufflesLeft);
        }
    }

    @Test
    public void timedSaveIsRemovedPastTheLimitButACalmOneStays() {
        TeaGame timed = game(false);
        timed.save(context);
        assertTrue(prefs.contains("game"));
        // 600_000 elapsed is past the timed limit, so saving deletes the stored game instead of
        // writing it.
        timed.elapsed = 600_000;
        timed.save(context);
        assertFalse(prefs.contains("game"));
        TeaGame calm = game(true);
        calm.elapsed = 600_000;
        calm.save(context);
        assertTrue(prefs.contains("game"));
    }

    @Test
    public void saveAndLoadRoundTripAndADamagedSaveIsDropped() throws Exception {
        TeaGame g = game(false);
        Tile[] pair = g.board.findPair();
        // One match, then a lone selection and a hint, so the save carries removed tiles, a
        // selection, score and hint count.
        g.tap(pair[0]);
        g.tap(pair[1]);
        g.tap(g.board.findPair()[0]);
        g.hint();
        g.elapsed = 4321;
        g.save(context);
        TeaGame back = TeaGame.load(context);
        for (Tile t : g.board.tiles) {
            // Looks tiles up by id as a list index, which holds only if load rebuilds them in id
            // order.
            Tile b = back.board.tiles.get(t.id);
            assertEquals(t.x + "," + t.y + "," + t.z + "," + t.face + "," + t.removed,
                    b.x + "," + b.y + "," + b.z + "," + b.face + "," + b.removed);
        }
        assertEquals(g.selected, back.selected);
        assertEquals(100, back.score);
        assertEquals(4321, back.elapsed);
        assertEquals(4, back.hintsLeft);
        JSONObject saved = new JSONObject(prefs.getString("game", ""));
        // A save missing one tile must be rejected whole, as must the truncated JSON below.
        saved.getJSONArray("tiles").remove(0);
        prefs.edit().putString("game", saved.toString()).apply();
        assertNull(TeaGame.load(context));
        prefs.edit().putString("game", "{\"difficulty\": \"BEGINNER\"").apply();
        assertNull(TeaGame.load(context));
    }

    @Test
    public void completeRecordsAWinOnceWithStarsBestAndTheDailyKey() {
        // Preset values check that a win never lowers the unlock level or the earlier star count.
        prefs.edit().putInt("unlocked", 5).putInt("stars_3", 1).apply();
        TeaGame g = new TeaGame(Difficulty.BEGINNER, 5, 3, false, false, true);
        g.complete(context); // not won yet
        assertEquals(0, prefs.getInt("wins", 0));
        g.won = true;
        g.score = 2200;
        g.hintsUsed = 2;
        g.complete(context);
        // A second complete on the same won game must not count the win or award points again.
        g.complete(context);
        assertEquals(5, prefs.getInt("unlocked", 0));
        assertEquals(2, prefs.getInt("stars_3", 0));
        // The best-score key joins the level number and its name.
        assertEquals(2200, prefs.getInt("best_3. 초승달", 0));
        assertEquals(1, prefs.getInt("wins", 0));
        assertEquals(100, prefs.getInt("points", 0));
        TeaGame daily = new TeaGame(Difficulty.INTERMEDIATE, 9, 0, true, false, true);
        daily.dailyKey = "2026-01-02";
        daily.won = true;
        daily.hintsUsed = 3;
        daily.complete(context);
        assertTrue(prefs.getBoolean("day_2026-01-02", false));
        // Three hints drop the rating to one star; an unplayed game rates three.
        assertEquals(1, daily.stars());
        assertEquals(3, game(true).stars());
    }

    @Test
    public void streakCountsBackFromTodayOrYesterday() {
        LocalDate today = LocalDate.now();
        // Yesterday and the day before count; the gap three days back stops the count, so the day
        // four back is ignored, giving 2, and marking today extends it to 3.
        prefs.edit().putBoolean("day_" + today.minusDays(1), true).putBoolean("day_" + today.minusDays(2), true)
                .putBoolean("day_" + today.minusDays(4), true).apply();
        assertEquals(2, TeaGame.streak(context));
        prefs.edit().putBoolean("day_" + today, true).apply();
        assertEquals(3, TeaGame.streak(context));
    }

    @Test
    public void guideCostsPointsAndIsSpentOncePerGame() throws Exception {
        prefs.edit().putInt("points", 999).apply();
        assertTrue(TeaGame.buyGuide(context));
        assertFalse(TeaGame.buyGuide(context));
        // 999 less one 500-point purchase leaves 499; the second purchase was refused.
        assertEquals(499, prefs.getInt("points", 0));
        TeaGame g = game(true);
        assertTrue(g.useGuide(context));
        // One guide per game: the first use spends the stock to 0 and marks the saved game
        // guideActive.
        assertFalse(g.useGuide(context));
        assertEquals(0, prefs.getInt("guides", -1));
        assertTrue(new JSONObject(prefs.getString("game", "")).getBoolean("guideActive"));
        // A fresh game cannot use a guide once none are left.
        assertFalse(game(true).useGuide(context));
    }
}
