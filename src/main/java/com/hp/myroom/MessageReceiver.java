/*
 * Callback through which a socket hands Android messages to its owner, at once or after a delay.
 */
package com.hp.myroom;

import android.os.Message;

public interface MessageReceiver
{
	public void sendThreadMesssage(Message m);
	public void postThreadMessage(Message m, int delay_millis);
}
