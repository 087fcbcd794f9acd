package m_seven;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvinix.qihu.R;

/**
 * Records one start for the app's channel (R.string.ChannelStr) each time it is made: a count in
 * the app's SharedPreferences. With debug it logs the channel and the count.
 */
public class ChannelStatistics {

	private static final String TAG = "ChannelStatistics";

	public ChannelStatistics(boolean debug, Context context) {
		String channel = context.getString(R.string.ChannelStr);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int count = prefs.getInt(channel, 0) + 1;
		prefs.edit().putInt(channel, count).commit();
		if (debug) {
			Log.d(TAG, "channel " + channel + ", starts " + count);
		}
	}
}
