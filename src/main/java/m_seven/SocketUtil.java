/*
 * Declares native entry points through which Java passes SDK results to the game code.
 */
package m_seven;

public class SocketUtil {
	
	
	public static native void sendSdkToken(String code,String method);
	
	public static native void callCheckVersion();
}
