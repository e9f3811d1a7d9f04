/*
 * Wraps one Mobile Media API player for a sound resource, built as WAV or MIDI according to the
 * constructor flag. Loading creates the player from a resource stream, then realizes and
 * prefetches it, logging and returning false at the first step that fails. The play, stop, loop
 * count and volume calls each check for a null player and catch and log their own failures. A
 * sound that failed to load therefore stays silent instead of throwing. release closes the player
 * and clears it, after which the other calls do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SfxPlayer extends Adapter {

    String path;
    private Player player;

    SfxPlayer(String sfxName, boolean isWav) {
	// The boolean result of loading is dropped. A failed load shows up later as a null player or
	// one that does not start.
	if (isWav) { loadWav(sfxName); }
	else { loadMidi(sfxName); }
    }

    boolean loadWav(String name) {
	path = name;
        try {
	    // A missing resource gives a null stream, which createPlayer rejects with an exception
	    // that is handled below.
	    player = Manager.createPlayer( getClass().getResourceAsStream(path), "audio/x-wav");    	
        }
        catch (Exception mmm) {
            GameUtils.logInfo("Could not create WAV player. Exception: " + mmm);
            // player can only be non-null here if it was left over from an earlier load.
            if (player != null) {
				player.close();
			}
			player = null;
			return false;
        }
        try {
            // Realizing and prefetching acquire the player's resources before play, so start() has
            // less work left to do.
            player.realize();
        }
        catch (Exception re) {
            GameUtils.logInfo("Exception on REALIZE.");
			return false;
         }
        try {
            player.prefetch();
        }
        catch (Exception pe) {
            GameUtils.logInfo("Exception on Prefetch.");
			return false;
        }
        GameUtils.logInfo("loaded SFX: " + path);
		return true;
    }
  boolean loadMidi(String name) {
	  // Same steps as loadWav, using the audio/midi content type.
	  path = name;
	  try {
		  player = Manager.createPlayer( getClass().getResourceAsStream(path), "audio/midi");
	  }
	  catch (Exception mmm) {
		  GameUtils.logInfo("Could not create MIDI player. Exception: " + mmm);
		  if (player != null) {
			  player.close();
		  }
		  player = null;
		  return false;
	  }
	  try {
		  player.realize();
      }
	  catch (Exception re) {
		  GameUtils.logInfo("Exception on REALIZE.");
		  return false;
	  }
	  try {
		  player.prefetch();
	  }
	  catch (Exception pe) {
		  GameUtils.logInfo("Exception on Prefetch.");
		  return false;
      }
      GameUtils.logInfo("loaded SFX: " + path);
	  return true;
	}

    void release() {
        if (player == null) { return; }
            // Nulling the field makes later play, stop and release calls do nothing.
            player.close();
            player = null;
    }

    void stop() {
        try {
  		    if (player != null) {
				player.stop();                
			}                        
		}
        catch (Exception e) {
            GameUtils.logInfo("Exception on STOP");
            GameUtils.logException(e);                        
        }
    }

    void play() {
		if (player == null) {
			GameUtils.logInfo("Player is NULL.");
            return;
        }
        try {
        	long seek = 0;
                if (seek > 0) {      
                    player.setMediaTime(-1);
                }
        }
        catch (Exception e) {
                GameUtils.logInfo("Exception on SetMediaTime.");
        }		
        // A sound that is still playing is left running rather than restarted.
        if (isPlaying()) {
            return;
        }

        try {
            player.start();		
        }
        catch (Exception e) {
            GameUtils.logInfo("Exception on PLAY.");
            GameUtils.logException(e);
        }
    }

    public boolean isPlaying() {
	if (player == null) {
	    return false;
	}

	try {
	    // Any state other than STARTED, including REALIZED and PREFETCHED, counts as not playing.
	    if (player.getState() != player.STARTED) {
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
    	if (player == null) {
			GameUtils.logInfo("Loop: player is null");
			return;
		}
    	try {
    		// In MMAPI, -1 loops endlessly and 0 is rejected. Calling this while the player is
    		// started also throws. Both cases land in the catch below.
    		player.setLoopCount(loopCount);
				GameUtils.logInfo("Set loop count to: " + loopCount);
        }
        catch (Exception e) {
            GameUtils.logInfo("Couldn't set loop count.");
            GameUtils.logException(e);
        }
    }
    
    void setVolume(int level) {
	if (player == null) {
   	    GameUtils.logInfo("Volume: mySound is null.");
	    return;
	}
	
	VolumeControl vol = null;
	try {
	    // A player without a volume control returns null here, which is handled below.
	    vol = (VolumeControl) player.getControl("VolumeControl");
	}	    
	catch (Exception e) {
	    GameUtils.logInfo("MFX: error on get volume control");
	    GameUtils.logException(e);	    
	}

	if (vol == null) {
		GameUtils.logInfo("Volume control returned was null.");
	    return;
	}

	try {
	    
	    // VolumeControl levels run from 0 to 100, and values outside that range are clamped.
	    vol.setLevel(level);
	    GameUtils.logInfo("Set volume to: " + level);
	}
	catch (Exception e) {
	GameUtils.logInfo("MFX: error on set gain");
	GameUtils.logException(e);
	}	
    }

}
