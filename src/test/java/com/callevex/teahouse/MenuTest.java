package com.callevex.teahouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs that start from the home screen's menus. */
public class MenuTest extends AppCase {
    @Test
    public void startsFromLauncherAndDrawsHomeWithArtAndSound() {
        assertEquals("home", screen());
        // The card's middle tile shows face 9 (1통), recoloured to the blue ink.
        assertEquals(0xff243e50, frame.getPixel(961, 149));
        TeaSound sound = ReflectionHelpers.getField(activity, "sound");
        MediaPlayer music = ReflectionHelpers.getField(sound, "music");
        MediaPlayer ambient = ReflectionHelpers.getField(sound, "ambient");
        assertTrue(music.isPlaying() && ambient.isPlaying());
    }

    @Test
    public void journeyStartsOnlyUnlockedStagesWithTheirDifficulty() {
        tap(250, 548);
        assertEquals("journey", screen());
        tap(403, 288); // stage 2 is locked
        assertEquals("journey", screen());
        tap(169, 288);
        assertEquals(1, game().stage);
        assertEquals(Difficulty.BEGINNER, game().difficulty);
        prefs.edit().putInt("unlocked", 11).remove("game").apply();
        back();
        back();
        tap(250, 548);
        tap(1103, 655); // next region
        tap(169, 288);
        assertEquals(11, game().stage);
        assertEquals(Difficulty.INTERMEDIATE, game().difficulty);
        assertEquals(131L * 11 + 5000, game().seed);
    }

    @Test
    public void dailyAndWeeklyGamesUseTodaysSeeds() {
        tap(630, 548);
        assertEquals("daily", screen());
        tap(1031, 441);
        assertTrue(game().daily);
        assertEquals(Difficulty.INTERMEDIATE, game().difficulty);
        assertEquals(LocalDate.now().toEpochDay() * 7919, game().seed);
        prefs.edit().remove("game").apply();
        back();
        back();
        tap(147, 669);
        LocalDate monday = LocalDate.now().minusDays(LocalDate.now().getDayOfWeek().getValue() - 1);
        assertTrue(game().weekly);
        assertEquals(Difficulty.ADVANCED, game().difficulty);
        assertEquals(monday.toEpochDay() * 104729, game().seed);
    }

    @Test
    public void freePlayStartsTheChosenDifficultyTimed() {
        tap(1010, 548);
        tap(1068, 323); // 매우 어려움
        tap(338, 465); // calm off
        tap(944, 465);
        assertEquals("game", screen());
        assertEquals(Difficulty.MASTER, game().difficulty);
        assertFalse(game().calm);
        assertEquals(0, game().stage);
    }

    @Test
    public void savedGameAsksBeforeANewOneReplacesIt() {
        tap(984, 392); // 여정 시작: stage 1
        TeaGame first = game();
        back();
        back();
        tap(147, 669);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("진행 중인 판이 있습니다", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(first, game());
        tap(147, 669);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(game().weekly);
        assertEquals("game", screen());
    }

    @Test
    public void recordsDexAndDecorShowProgress() {
        prefs.edit().putInt("wins", 4).apply();
        tap(475, 669);
        assertEquals("records", screen());
        tap(1141, 87);
        tap(639, 669);
        assertEquals("dex", screen());
        for (int i = 0; i < 7; i++) {
            tap(1107, 603);
        }
        assertEquals(6, (int) ReflectionHelpers.getField(activity, "dexPage"));
        tap(1141, 87);
        tap(803, 669);
        assertEquals("decor", screen());
        // 4 wins unlock 찻잔 and 화병 (full colour); 족자 stays dimmed.
        assertEquals(0xffb07a4a, frame.getPixel(198, 267));
        assertNotEquals(0xffd9c08a, frame.getPixel(782, 259));
    }

    @Test
    public void settingsTogglesFlipTheirPrefsAndSwitches() {
        tap(967, 669);
        assertEquals("settings", screen());
        int[] ids = {0, 1, 3, 4, 5, 6, 7, 8};
        for (int i = 0; i < ids.length; i++) {
            float x = 66 + i % 2 * 583, y = 187 + i / 2 * 116;
            boolean before = prefs.getBoolean("setting_" + ids[i], ids[i] >= 7);
            assertEquals(before ? 0xff477b64 : 0xff665e51, frame.getPixel((int) x + 482, (int) y + 47));
            tap(x + 277, y + 46);
            assertEquals(!before, prefs.getBoolean("setting_" + ids[i], true));
            assertEquals(before ? 0xff665e51 : 0xff477b64, frame.getPixel((int) x + 482, (int) y + 47));
        }
    }

    @Test
    public void exitSavesTheUnfinishedGameAndClosesTheTask() throws Exception {
        tap(984, 392);
        game().elapsed = 12345;
        back();
        back();
        tap(1131, 669);
        assertEquals(12345, new JSONObject(prefs.getString("game", "")).getLong("elapsed"));
        assertTrue(activity.isFinishing());
    }
}
