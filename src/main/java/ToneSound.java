/*
 * Plays either a sound resource or a built-in tone sequence through the Nokia UI Sound class,
 * chosen by the constructor flag. Loading fills sound, and play, stop, volume and release all
 * check it for null. A failed load therefore makes those calls do nothing apart from logging. The
 * loop count is only stored, and is passed to Sound.play on each play call.
 */
import com.nokia.mid.sound.Sound;

class ToneSound extends Adapter {
	Sound sound = null;
	/**
	 * Built-in data that loadTone hands to Sound in the tone format.
	 */
	byte[] toneData = new byte[] {2,74,58,64,4,0,-41,32,94,5,-32,94,8,37,2,-16,37,2,
	 -16,33,4,-105,-126,11,-64,-68,18,94,8,47,4,-104,-127,88,21,-127,120,23,-127,
	 120,32,-68,18,74,8,47,4,-110,-127,8,23,-126,11,-64,-68,18,94,8,47,4,-104,-127,
	 88,21,-127,120,23,-127,120,32,-108,11,-64,-108,11,-64,-124,18,94,8,47,2,-16,73,
	 120,32,-68,18,98,5,96,66,5,-32,-126,80,73,40,40,-108,16,74,9,37,2,-16,65,40,36,-28,16,86,9,43,4,21,-126,78,
	 65,5,96,-110,-80,33,2,-24,33,4,21,-126,73,65,6,-96,
	 93,0,0};
    int loops = 1;	
		String fileName;
		ToneSound(String soundName, boolean isSound) {	    
			if (isSound) {
				loadSound(soundName);
			}
			else {
				loadTone(soundName);
			}
		}

    boolean loadSound(String sndFile) {
		fileName = sndFile;
        byte[] soundData = GameUtils.readResource(fileName, this);

        // A missing or unreadable file leaves sound null, so later calls only log.
        if (soundData == null) {
            GameUtils.logInfo("NFX: couldn't load: " + fileName);
            return false;
        }
        try {
            // Format 5 is Sound.FORMAT_WAV, so the file must hold WAV data. Data the class rejects
            // lands in the IllegalArgumentException branch.
            sound = new Sound(soundData, 5);
            sound.init(soundData, 5);
            GameUtils.logInfo("Loaded: " + fileName);
            return true;
		}
        catch (IllegalArgumentException iae) {
			System.out.println("Bad data.");
			GameUtils.logException(iae);
			return false;
		}
        catch (Exception e) {
			GameUtils.logInfo("NFX: error on load / init");
			GameUtils.logException(e);
			return false;
        }
    }
/** Creates a tone sound from the built-in tone data; the name is only logged.
 */
  boolean loadTone(String ignore) {
	  GameUtils.logInfo("Load MIDI: " + ignore);
	  try {
		  // Format 1 is Sound.FORMAT_TONE, the format in which the built-in array is read.
		  sound = new Sound(toneData, 1);
		  sound.init(toneData, 1);		  
		  GameUtils.logInfo("Have created Tone sound.");
		  return true;
	  }
   	  catch (Exception e) {
		  GameUtils.logInfo("Exception on loadMIDI: ");
		  GameUtils.logException(e);
		  return false;
	  }
  }

    void play() {
		if (sound == null) {
			GameUtils.logInfo("Mysound for: " + fileName + " is null.");
			return;
		}
        try {
            // Uses the count stored by setLoopCount, which is 1 unless changed.
            sound.play(loops);
        }
        catch (Exception e) {
            System.out.println("NFX: error on play.");
        }
    }

    void stop() {
        try {
            if (sound != null) {
                sound.stop();
            }
        }
        catch (Exception e) {
			GameUtils.logInfo("Exception on STOP");
			GameUtils.logException(e);			
        }
    }

    public boolean isPlaying() {	
		if (sound == null) {
			return false;
		}
		try {
			// State 0 is Sound.SOUND_PLAYING, and any other state reports not playing.
			if (sound.getState() != 0) {
					return false;
			}			
			else {
				return true;
			}
		}
		catch (Exception p) {
			GameUtils.logInfo("Exception on getstate");
			return false;
		}
	}

    void setLoopCount(int loopCount) {
       // Takes effect only on the next play call, not on a sound that is already playing.
       loops = loopCount;
       GameUtils.logInfo("Set loops to: " + loopCount);
    }
    void setVolume(int level) {
		if (sound == null) {
			GameUtils.logInfo("Volume: mySound is null.");
			return;
		}
		try {
			sound.setGain(level);
			GameUtils.logInfo("Set Gain to: " + level);
		}
		catch (Exception e) {
			GameUtils.logInfo("NFX: error on set gain");
			GameUtils.logException(e);
	    }		
	}
	
	void release() {		
	if (sound == null) {
		return;
	}
    // Frees the sound's resources. Nulling the field then makes later calls do nothing.
    sound.release();
	sound = null;
    }
    

}
