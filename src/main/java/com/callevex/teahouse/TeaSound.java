/*
 * Plays the game's audio: five short effects preloaded from assets into a SoundPool, one looping
 * music track, and one looping ambient track chosen by region. The effect constants index the
 * parallel cues, streams and loaded arrays. The pool's load listener marks an effect playable only
 * once its sample loaded successfully. scene starts or swaps the looping players, stop silences
 * everything, and close also releases the pool.
 */
package com.callevex.teahouse;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

final class TeaSound {
    /**
     * Each cue constant indexes cues, streams, loaded and the constructor's file list, in the same
     * order.
     */
    static final int SELECT = 0;
    static final int MATCH = 1;
    static final int INVALID = 2;
    static final int COMPLETE = 3;
    static final int CLICK = 4;

    private final Context context;
    private final SoundPool effects = new SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            .build();
    private final int[] cues = new int[5];
    private final int[] streams = new int[5];
    private final boolean[] loaded = new boolean[5];
    private MediaPlayer music;
    private MediaPlayer ambient;
    /**
     * -1 means no ambient track is playing, so the next scene call with ambience on starts one.
     */
    private int region = -1;

    TeaSound(Context context) {
        this.context = context;
        // The listener is registered before any load starts. It maps the pool's sample id back to
        // its cue index; a nonzero status leaves the cue unplayable.
        effects.setOnLoadCompleteListener((pool, id, status) -> {
            for (int i = 0; i < cues.length; i++) {
                if (cues[i] == id) {
                    loaded[i] = status == 0;
                }
            }
        });
        String[] files = {"select.wav", "match.wav", "invalid.wav", "complete.wav", "click.wav"};
        for (int i = 0; i < files.length; i++) {
            try (AssetFileDescriptor descriptor = context.getAssets().openFd(files[i])) {
                cues[i] = effects.load(descriptor, 1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Creates a player for an asset, prepares it synchronously, sets it looping at the given
     * volume and starts it. Any failure becomes an unchecked exception, and the asset descriptor
     * is closed when the method returns.
     */
    private MediaPlayer player(String asset, float volume) {
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(asset)) {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.setLooping(true);
            player.setVolume(volume, volume);
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * With ambience off, releases both players and resets region. Otherwise it keeps the music
     * running and swaps the ambient track only when the region changes. stageRegion indexes the
     * six ambient files, one for each of TeaGame's six REGIONS.
     */
    void scene(int stageRegion, boolean ambience) {
        if (!ambience) {
            if (music != null) {
                music.release();
                music = null;
            }
            if (ambient != null) {
                ambient.release();
                ambient = null;
            }
            region = -1;
            return;
        }
        if (music == null) {
            music = player("music.ogg", 0.20f);
        }
        if (region != stageRegion) {
            if (ambient != null) {
                ambient.release();
            }
            String[] files = {"birds.wav", "bamboo.wav", "rain.wav", "sunset.wav", "night.wav", "winter.wav"};
            ambient = player(files[stageRegion], 0.18f);
            region = stageRegion;
        }
    }

    int play(int cue) {
        // Returns 0 without playing while the cue is unloaded or setting_8 is false; a missing
        // setting counts as on. Only the latest stream of each cue is remembered, so stop() halts
        // the most recent play of each cue.
        if (!loaded[cue] || !TeaGame.prefs(context).getBoolean("setting_8", true)) {
            return 0;
        }
        streams[cue] = effects.play(cues[cue], 0.85f, 0.85f, 1, 0, 1f);
        return streams[cue];
    }

    void stop() {
        // The region argument is ignored here because ambience is off.
        scene(0, false);
        for (int stream : streams) {
            effects.stop(stream);
        }
    }

    void close() {
        stop();
        effects.release();
    }
}
