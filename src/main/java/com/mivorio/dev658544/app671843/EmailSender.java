/*
 * Builds a SENDTO intent for a mailto address, with the address, subject and body as extras, and
 * opens it through a chooser titled with the subject.
 */
package com.mivorio.dev658544.app671843;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the user's mail app with a message ready to send. */
public class EmailSender {
	public static void send(Context context, String address, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, subject));
	}
}
