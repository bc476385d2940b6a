/*
 * Builds an RFC 822 send intent carrying the subject and body and opens a system chooser on the
 * given activity, so the user picks which mail app sends it.
 */
package com.hp.myroom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.hp.myroom.util.Constants;

public class EmailUtils
{	
    public static void sendEmailViaIntent(Activity owner, String mailTo, String subject, String msg)
    {
        Intent emailIntent;

        // A send action takes its recipients from EXTRA_EMAIL, not from the data.
        if (mailTo != null && mailTo.length() > 0)
        {
            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo});
        }
        else
            emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse(Constants.INTENT_MAILTO));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);          
        emailIntent.setType("message/rfc822");
        // The chooser title comes from the sendEmail2 string resource, so the owner activity must
        // still be able to start activities.
        owner.startActivity(Intent.createChooser(emailIntent, owner.getText(R.string.sendEmail2)));
    }
}
