class Adapter
{
	boolean isActive()
	{
		return false;
	}
	
	void onShow()
	{
		
	}
	
	void onHide()
	{
		
	}
	
	void onTick()
	{
		
	}
	
	void onKeyDown(int keyCode)
	{
		
	}
	
	void onKeyUp(int keyCode)
	{
		
	}
}
