class SoundManager {

    // Constants
    final String introName = "sfxintro.mid";

    // Sound resource files - order matches indices below
    final String[] amrFiles = {
            "sfxgoal.amr",
            "sfxpowerup.amr",
            "sfximpact.amr",
            "sfxtackle.amr",
            "sfxslide.amr",
            "sfxthrow.amr",
            "sfxselect.amr",
            "sfxbuzzer.amr"
    };

    /**
     * Entry i loads into sounds[i], so the order must match the index constants and the length
     * must not exceed soundCount.
     */
    final String[] wavFiles = {
            "sfxgoal.wav", // 0 → goalSound
            "sfxpowerup.wav", // 1 → powerupSound
            "sfximpact.wav", // 2 → impactSound
            "sfxtackle.wav", // 3 → tackleSound
            "sfxslide.wav", // 4 → slideSound
            "sfxthrow.wav", // 5 → throwSound
            "sfxselect.wav", // 6 → selectSound
            "sfxslide.wav" // 7 → buzzerSound (reuses the slide sound)
    };

    // Sound effect indices
    final int passSound = 4;
    final int noSound = -1; // marker for no sound
    final int goalSound = 0;
    final int powerupSound = 1;
    final int impactSound = 2;
    final int tackleSound = 3;
    final int slideSound = 4;
    final int throwSound = 5;
    final int selectSound = 6;
    final int buzzerSound = 7;
    final int soundCount = 8; // total number of sound effects

    Adapter intro; // midi intro music
    Adapter[] sounds; // sound effect slots
    Adapter current; // currently queued sound

    /**
     * Each new SoundManager replaces the previous one here.
     */
    static SoundManager instance; // last created instance

    boolean introPlayed; // true after intro has been started once
    int lastSoundId; // last sound index played
    int tick; // frame counter for cooldown tracking
    int lastBusyTick; // tick when a sound was last playing

    SoundManager() {
        sounds = new Adapter[soundCount];
        introPlayed = false;
        lastSoundId = noSound;
        instance = this;
    }

    void initSounds() {
        try {
            GameUtils.logInfo("Nokia Sound libraries present: loading.");
            // Each class check runs before the loader that needs it. If the Nokia class is
            // missing, the intro stays loaded and every effect slot stays null.
            Class.forName("javax.microedition.media.Player");
            Class.forName("javax.microedition.media.Manager");
            loadIntro();
            Class.forName("com.nokia.mid.sound.Sound");
            loadEffects();
        } catch (Exception ex) {
            GameUtils.logInfo("Cannot access MIDP 2.0 sound classes.");
            GameUtils.logInfo("No sound effects systems available.");
            return;
        }
    }

    // load all WAV sound effect resources
    void loadEffects() {
        GameUtils.logInfo("Loading sounds -------");

        for (int i = 0; i < wavFiles.length; i++) {
            sounds[i] = new ToneSound(wavFiles[i], true);
        }

        // Only the goal effect loops, with a count of 2.
        sounds[goalSound].setLoopCount(2);

        GameUtils.logInfo("------------------");
    }

    // load the midi intro resource
    void loadIntro() {
        GameUtils.logInfo("Loading sounds -------");
        intro = new SfxPlayer(introName, false);
        intro.setVolume(128);
        GameUtils.logInfo("------------------");
    }

    // queues the intro music once
    void playIntro() {
        if (introPlayed) {
            return; // already played
        }
        if (intro == null) {
            return; // engine not available
        }
        if (SpeedballMenu.musicOn == false) {
            return; // music toggled off
        }

        intro.setVolume(-1);
        queueSound(intro);
        // Set even if playback was blocked; the intro stays in current and update retries it.
        introPlayed = true;
    }

    // try to play the sound effect with the given index
    void playEffect(int id) {
        // id must be 0..7; a null slot is ignored by tryPlay.
        tryPlay(sounds[id]);
    }

    // true if any sound is still playing
    boolean isPlaying() {
        for (int i = 0; i < soundCount; i++) {
            // Null slots are skipped, so this works when effects failed to load.
            if (sounds[i] != null && sounds[i].isPlaying()) {
                return true;
            }
        }
        if (intro != null && intro.isPlaying()) {
            return true;
        }
        return false;
    }

    // queues an effect to play next
    void queueEffect(int id) {
        queueSound(sounds[id]);
    }

    // set the current sound and try to play it immediately
    void queueSound(Adapter sound) {
        if (sound == null)
            return;
        current = sound;
        tryPlay(current);
    }

    // attempt to start playing a sound if conditions allow
    void tryPlay(Adapter sound) {
        if (sound == null) {
            return; // null guard
        }
        // The intro follows the music toggle; every other sound follows the sfx toggle.
        if ((sound == intro ? SpeedballMenu.musicOn : SpeedballMenu.sfxOn) == false) {
            return; // music or sfx toggled off
        }
        if (isPlaying()) {
            return; // already busy
        }
        // A queued sound has priority; other sounds are dropped, not queued.
        if (current != null && current != sound) {
            return; // a different sound is queued
        }

        // cooldown: 4 ticks must pass after last busy tick before next play
        if ((tick - lastBusyTick) < 4) {
            return; // too soon since last sound
        }
        // Example: last busy at tick 10, play allowed from tick 14. Both counters start at 0, so
        // nothing plays before the fourth update.
        sound.play(); // start playback
        // The queue is cleared only when the queued sound itself starts.
        if (sound == current)
            current = null; // clear queue slot
    }

    // stop every sound
    void stopAll() {
        GameUtils.logInfo("Stopping all sounds.");

        for (int i = 0; i < soundCount; i++) {
            if (sounds[i] != null) {
                sounds[i].stop();
            }
        }
        if (intro != null) {
            intro.stop();
        }
    }

    // advance the tick counter and retry the queued sound when idle
    void update() {
        tick++;
        if (isPlaying()) {
            // This is refreshed on every busy tick, so the cooldown counts from the end of
            // playback.
            lastBusyTick = tick;
        } else if (current != null) {
            tryPlay(current);
        }
    }

    // release engine resources
    void destroy() {
        GameUtils.logInfo("Destroying sound.");

        // Sounds are stopped before their resources are released.
        stopAll();
        for (int i = 0; i < soundCount; i++) {
            if (sounds[i] != null) {
                sounds[i].release();
            }
        }
        if (intro != null) {
            intro.release();
        }

        GameUtils.logInfo("Sound destroyed.");
    }
}
