/*
 * Static native hooks with no Java bodies; m_seven_2.quitGame calls endDirector before finishing.
 */
package m_seven;

public class GameUtil
{
	public static native void endDirector();
	
	public static native void gameLogout();
	
	
	public static native int getServerId();
	
	// 分享统一入口
    public static native void showSocialShare();
}
