package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.content.res.Resources;

/**
 * This class executes an email intent, set up with the email address, email subject and
 * default content taken from the app's resources.
 */
public class Email22423 {

    /**
     * Run the intent to send an email with the address, subject and body from the resources.
     *
     * @param context the current context
     */
    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        // All three string resources must exist; a missing one throws Resources.NotFoundException
        // before any email intent is sent.
        DeviceCapabilities.sendEmail(context, resources.getString(R.string.Email22423_address), resources.getString(R.string.Email22423_subject), resources.getString(R.string.Email22423_text));
    }
}
