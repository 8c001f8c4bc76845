package cn.selnorex.pedometer.Contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Counts the phone's unread messages and unseen missed calls.
 */
public class ContactUtils {

	/** Unread received SMS plus unread MMS. */
	public static int UpdateUnreadMmsSms(Context context) {
		return count(context, Uri.parse("content://sms/inbox"), "read = ?", new String[] { "0" })
				+ count(context, Uri.parse("content://mms/inbox"), "read = ?", new String[] { "0" });
	}

	/** Missed calls not yet seen. */
	public static int UpdateUnAnsweredCalls(Context context) {
		return count(context, CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
				new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" });
	}

	private static int count(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, selection, args, null);
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
