/*
 * Runs one game in progress: it builds a solvable board, applies taps, hints and shuffles to it,
 * and keeps the game and the player's progress in the "tea" SharedPreferences. The constructor
 * retries layouts with successive seeds until Dealer returns a removal order. Every match goes
 * through match(), which scores it, detects a win and calls ensureMove so a stuck board is
 * redealt. save and load round-trip the game as JSON under "game". complete records unlocks,
 * stars, best scores, wins and points once, and the static helpers read or change the shared
 * point, guide and daily counters.
 */
package com.callevex.teahouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class TeaGame {
    static final String[] REGIONS = {"아침 찻집", "대나무 마을", "강가 정자", "노을 서재", "달빛 누각", "눈 내리는 산장"};
    /**
     * Added to score for each matched pair, and added to the stored point balance once per
     * completed game.
     */
    static final int CLEAR_POINTS = 100;
    static final int GUIDE_PRICE = 500;

    final Difficulty difficulty;
    final long seed;
    final int stage;
    final boolean daily;
    final boolean weekly;
    final boolean calm;
    /**
     * Holds the start date in LocalDate string form. load overwrites it with the saved value, so
     * finishing a daily game after midnight still marks the day it began.
     */
    String dailyKey;
    final Board board;
    final int[] solution;
    /**
     * Both hold tile ids, or -1 when empty. Only tapPair sets selectedSecond, and the next tap
     * clears it.
     */
    int selected = -1;
    int selectedSecond = -1;
    int score;
    long elapsed;
    int hintsUsed;
    int shufflesUsed;
    int hintsLeft;
    int shufflesLeft;
    boolean relocated;
    boolean guideActive;
    boolean paused;
    boolean won;
    String message = "";
    int hintA = -1;
    int hintB = -1;
    /**
     * Both are SystemClock.uptimeMillis deadlines, not durations.
     */
    long hintUntil;
    long messageUntil;
    private boolean completionRecorded;

    TeaGame(Difficulty difficulty, long seed, int stage, boolean daily, boolean weekly, boolean calm) {
        this.difficulty = difficulty;
        this.seed = seed;
        this.stage = stage;
        this.daily = daily;
        this.weekly = weekly;
        this.calm = calm;
        this.dailyKey = LocalDate.now().toString();
        // Face choice and dealing share this Random, which is seeded from the game seed. load
        // rebuilds a game from its saved seed and then overwrites each tile by index.
        Random random = new Random(seed ^ 0x5deece66dL);
        long attempt = seed;
        // A failed deal moves on to the next layout seed. The Random is not reset between
        // attempts, so each retry also draws later random values.
        for (;;) {
            LayoutGenerator.Layout layout = stage > 0
                    ? StageLayout.generate(difficulty, stage, attempt++)
                    : LayoutGenerator.generate(difficulty, attempt++);
            int[] faces = new int[layout.xs.length];
            int[] order = Dealer.deal(layout.xs, layout.ys, layout.zs,
                    pairFaces(layout.xs.length / 2, difficulty.bonus, random), random, faces, 80);
            if (order != null) {
                List<Tile> list = new ArrayList<>();
                for (int i = 0; i < faces.length; i++) {
                    list.add(new Tile(i, layout.xs[i], layout.ys[i], layout.zs[i], faces[i]));
                }
                board = new Board(list);
                solution = order;
                break;
            }
        }
        // Calm games start with 99 hints and 99 shuffles, and hint() and shuffle() never decrement
        // them.
        hintsLeft = calm ? 99 : difficulty.hints;
        shufflesLeft = calm ? 99 : difficulty.shuffles;
    }

    /**
     * With bonus on, the first four slots hold two flower and two season faces. The remaining
     * slots take basic faces in shuffled order, cycling when there are more pairs than basic
     * faces. If there were 10 basic faces and 14 pairs, slots 4 to 13 would use each face once.
     * With fewer pairs than bonus faces, only the first ones after the final shuffle are kept.
     */
    private static int[] pairFaces(int pairs, boolean bonus, Random random) {
        List<Integer> basic = new ArrayList<>();
        for (int i = 0; i < FaceSet.BASIC; i++) {
            basic.add(i);
        }
        Collections.shuffle(basic, random);
        List<Integer> values = new ArrayList<>();
        if (bonus) {
            values.add(FaceSet.FLOWER);
            values.add(FaceSet.FLOWER);
            values.add(FaceSet.SEASON);
            values.add(FaceSet.SEASON);
        }
        for (int i = values.size(); i < pairs; i++) {
            values.add(basic.get((i - (bonus ? 4 : 0)) % basic.size()));
        }
        Collections.shuffle(values, random);
        int[] result = new int[pairs];
        for (int i = 0; i < pairs; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Also serves as the suffix of the best-score key, so all daily games share one best entry, as
     * do all weekly games.
     */
    String name() {
        if (daily) {
            return "오늘의 판";
        }
        if (weekly) {
            return "이번 주 도전";
        }
        if (stage > 0) {
            return stage + ". " + StageLayout.NAMES[(stage - 1) % StageLayout.NAMES.length];
        }
        return "자유 대국 · " + difficultyName();
    }

    String difficultyName() {
        return new String[]{"쉬움", "보통", "어려움", "매우 어려움"}[difficulty.ordinal()];
    }

    /**
     * Returns true for any accepted tap on a free tile, even one that only changes the selection.
     * A leftover pair from tapPair is cleared first. Tapping the selected tile deselects it, a
     * matching tile removes both tiles, and any other tile becomes the new selection.
     */
    boolean tap(Tile tile) {
        if (paused || won || tile == null || tile.removed || !board.isFree(tile)) {
            return false;
        }
        if (selectedSecond >= 0) {
            selectedSecond = -1;
            selected = -1;
        }
        if (selected == tile.id) {
            selected = -1;
        } else if (selected >= 0 && FaceSet.matches(board.tiles.get(selected).face, tile.face)) {
            match(board.tiles.get(selected), tile);
        } else {
            selected = tile.id;
        }
        return true;
    }

    /** Selects two free tiles at once and removes them if their faces match. */
    boolean tapPair(Tile first, Tile second) {
        if (paused || won) {
            return false;
        }
        selected = -1;
        selectedSecond = -1;
        // The selection is cleared before these checks, so a rejected pair also drops any earlier
        // selection.
        if (first == null || second == null || first == second
                || !board.isFree(first) || !board.isFree(second)) {
            return false;
        }
        selected = first.id;
        selectedSecond = second.id;
        // A non-matching pair stays shown in both selection fields until the next tap clears it.
        if (FaceSet.matches(first.face, second.face)) {
            match(first, second);
        }
        return true;
    }

    /**
     * Clears the selection and any hint, adds CLEAR_POINTS, then either marks the win or makes
     * sure a move remains.
     */
    private void match(Tile first, Tile second) {
        board.remove(first, second);
        selected = -1;
        selectedSecond = -1;
        hintA = hintB = -1;
        score += CLEAR_POINTS;
        if (board.remaining() == 0) {
            won = true;
        } else {
            ensureMove();
        }
    }

    /**
     * Redeals the remaining tiles when no pair is free. The seed mixes the game seed, elapsed time
     * and score, so redeals at different moments differ. relocated becomes true if any redeal
     * returns true and then stays true.
     */
    void ensureMove() {
        if (board.remaining() > 0 && board.findPair() == null) {
            relocated |= board.redeal(new Random(seed ^ elapsed ^ score));
            hintA = hintB = -1;
            selected = selectedSecond = -1;
            message = "맞출 수 있는 패가 없습니다. 남은 패를 다시 섞습니다.";
            messageUntil = SystemClock.uptimeMillis() + 4000;
        }
    }

    void hint() {
        // Ignored while a hint is still showing, so a repeat request within its two seconds spends
        // nothing.
        if (paused || won || hintsLeft == 0 || (hintA >= 0 && SystemClock.uptimeMillis() < hintUntil)) {
            return;
        }
        Tile[] pair = board.findPair();
        // A stuck board is redealt first, and a hint is counted only when a pair is actually
        // found.
        if (pair == null) {
            ensureMove();
            pair = board.findPair();
        }
        if (pair != null) {
            hintA = pair[0].id;
            hintB = pair[1].id;
            hintUntil = SystemClock.uptimeMillis() + 2000;
            if (!calm) {
                hintsLeft--;
            }
            hintsUsed++;
        }
    }

    void shuffle() {
        if (paused || won || shufflesLeft == 0) {
            return;
        }
        // The score is shifted left by one so this seed differs from ensureMove's for the same
        // elapsed time and score.
        relocated |= board.redeal(new Random(seed ^ elapsed ^ ((long) score << 1)));
        hintA = hintB = -1;
        selected = selectedSecond = -1;
        if (!calm) {
            shufflesLeft--;
        }
        shufflesUsed++;
    }

    /**
     * Spends GUIDE_PRICE points for one guide in a single edit. Returns false, changing nothing,
     * when the balance is short.
     */
    static boolean buyGuide(Context context) {
        SharedPreferences prefs = prefs(context);
        int points = prefs.getInt("points", 0);
        if (points < GUIDE_PRICE) {
            return false;
        }
        prefs.edit().putInt("points", points - GUIDE_PRICE)
                .putInt("guides", prefs.getInt("guides", 0) + 1).apply();
        return true;
    }

    /** Activates an owned guide for this game and spends it. */
    boolean useGuide(Context context) {
        if (won || guideActive || prefs(context).getInt("guides", 0) == 0) {
            return false;
        }
        // The guide count is decremented inside save, in the same apply that writes the game with
        // the flag set.
        guideActive = true;
        save(context, true);
        return true;
    }

    void save(Context context) {
        save(context, false);
    }

    private void save(Context context, boolean spendGuide) {
        // A timed game past its time limit is not saved, and its stored copy is removed instead.
        // Calm games are saved regardless of time.
        if (!calm && elapsed >= difficulty.totalSeconds * 1000L) {
            prefs(context).edit().remove("game").apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("difficulty", difficulty.name());
            json.put("seed", seed);
            json.put("stage", stage);
            json.put("daily", daily);
            json.put("weekly", weekly);
            json.put("calm", calm);
            json.put("dailyKey", dailyKey);
            json.put("selected", selected);
            json.put("selectedSecond", selectedSecond);
            json.put("score", score);
            json.put("elapsed", elapsed);
            json.put("hintsUsed", hintsUsed);
            json.put("shufflesUsed", shufflesUsed);
            json.put("hintsLeft", hintsLeft);
            json.put("shufflesLeft", shufflesLeft);
            json.put("relocated", relocated);
            json.put("guideActive", guideActive);
            JSONArray tiles = new JSONArray();
            // Each tile is stored in board order as [x, y, z, face, removed], and load matches
            // them back by index.
            for (Tile tile : board.tiles) {
                JSONArray value = new JSONArray();
                value.put(tile.x);
                value.put(tile.y);
                value.put(tile.z);
                value.put(tile.face);
                value.put(tile.removed);
                tiles.put(value);
            }
            json.put("tiles", tiles);
            SharedPreferences prefs = prefs(context);
            SharedPreferences.Editor editor = prefs.edit().putString("game", json.toString());
            if (spendGuide) {
                editor.putInt("guides", prefs.getInt("guides", 0) - 1);
            }
            editor.apply();
        } catch (Exception e) {
            // JSON failures surface as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rebuilds the game from its saved parameters, then overwrites each tile's position, face and
     * removed flag. Returns null if nothing is saved, if the tile count differs, or if any
     * required field is missing or malformed.
     */
    static TeaGame load(Context context) {
        String saved = prefs(context).getString("game", null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            TeaGame game = new TeaGame(Difficulty.valueOf(json.getString("difficulty")),
                    json.getLong("seed"), json.getInt("stage"), json.getBoolean("daily"),
                    json.getBoolean("weekly"), json.getBoolean("calm"));
            game.dailyKey = json.optString("dailyKey", game.dailyKey);
            JSONArray tiles = json.getJSONArray("tiles");
            if (tiles.length() != game.board.tiles.size()) {
                return null;
            }
            for (int i = 0; i < tiles.length(); i++) {
                JSONArray value = tiles.getJSONArray(i);
                Tile tile = game.board.tiles.get(i);
                tile.x = value.getInt(0);
                tile.y = value.getInt(1);
                tile.z = value.getInt(2);
                tile.face = value.getInt(3);
                tile.removed = value.getBoolean(4);
            }
            // Called only after every tile is restored and before ensureMove reads the board.
            game.board.refresh();
            game.selected = json.getInt("selected");
            game.score = json.getInt("score");
            game.elapsed = json.getLong("elapsed");
            // Keys read with optInt or optBoolean fall back to defaults, so a save without them
            // still loads.
            game.selectedSecond = json.optInt("selectedSecond", -1);
            game.hintsUsed = json.getInt("hintsUsed");
            game.shufflesUsed = json.getInt("shufflesUsed");
            game.hintsLeft = json.getInt("hintsLeft");
            game.shufflesLeft = json.getInt("shufflesLeft");
            game.relocated = json.optBoolean("relocated", false);
            game.guideActive = json.optBoolean("guideActive", false);
            game.ensureMove();
            return game;
        } catch (Exception ignored) {
            return null;
        }
    }

    void complete(Context context) {
        // Runs at most once per instance, and only after a win. It also deletes the saved game.
        if (!won || completionRecorded) {
            return;
        }
        completionRecorded = true;
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit().remove("game");
        if (stage > 0) {
            // Unlocks the next stage, never beyond 60 and never lowering an earlier unlock. For
            // example, clearing stage 12 sets unlocked to at least 13.
            editor.putInt("unlocked", Math.max(prefs.getInt("unlocked", 1), Math.min(60, stage + 1)));
        }
        if (daily) {
            editor.putBoolean("day_" + dailyKey, true);
        }
        if (stage > 0) {
            // Keeps the best star rating each stage has earned.
            editor.putInt("stars_" + stage, Math.max(prefs.getInt("stars_" + stage, 0), stars()));
        }
        int best = prefs.getInt("best_" + name(), 0);
        if (score > best) {
            editor.putInt("best_" + name(), score);
        }
        editor.putInt("wins", prefs.getInt("wins", 0) + 1)
                .putInt("points", prefs.getInt("points", 0) + CLEAR_POINTS)
                .apply();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tea", Context.MODE_PRIVATE);
    }

    int stars() {
        // Gives 3 stars with no hints, 2 with one or two hints, and 1 with three or more.
        return hintsUsed == 0 ? 3 : hintsUsed < 3 ? 2 : 1;
    }

    /**
     * Counts consecutive days with a completed daily game, ending today or, if today is not done
     * yet, yesterday. The keys match complete() because both use LocalDate's string form. For
     * example, days 3 to 5 done with day 6 unfinished gives 3.
     */
    static int streak(Context context) {
        SharedPreferences prefs = prefs(context);
        LocalDate day = LocalDate.now();
        if (!prefs.getBoolean("day_" + day, false)) {
            day = day.minusDays(1);
        }
        int streak = 0;
        while (prefs.getBoolean("day_" + day, false)) {
            streak++;
            day = day.minusDays(1);
        }
        return streak;
    }
}
