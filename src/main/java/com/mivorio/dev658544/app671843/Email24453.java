/*
 * Reads an address, subject and body text from string resources through the application context,
 * then passes them with the caller's own context to EmailSender.send.
 */
package com.mivorio.dev658544.app671843;

import android.content.Context;
import android.content.res.Resources;

public class Email24453 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		Resources r = appContext.getResources();
		EmailSender.send(context,
				r.getString(R.string.Email24453_address),
				r.getString(R.string.Email24453_subject),
				r.getString(R.string.Email24453_text));
	}
}
