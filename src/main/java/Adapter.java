/**
 * Audio playback stub: every method does nothing, and isPlaying always returns false.
 */
class Adapter
{
	boolean isPlaying()
	{
		return false;
	}
	
	void release()
	{
		
	}
	
	void stop()
	{
		
	}
	
	void play()
	{
		
	}
	
	void setLoopCount(int loopCount)
	{
		
	}
	
	void setVolume(int level)
	{
		
	}
}
