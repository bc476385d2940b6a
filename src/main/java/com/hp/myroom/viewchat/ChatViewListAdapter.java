/*
 * Turns the room's ChatRecord list into chat bubble rows. Each row's text is HTML built by
 * buildDisplayText: the author name and time in blue, then the message with URLs made into links,
 * rendered with Html.fromHtml. Rows whose authorID differs from the Vroom's user id get a left
 * bubble aligned left; the local user's rows get a right bubble aligned right.
 */
package com.hp.myroom.viewchat;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.myroom.ChatRecord;
import com.hp.myroom.R;
import com.hp.myroom.Vroom;
import com.hp.myroom.util.StringUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChatViewListAdapter  extends ArrayAdapter<ChatRecord> {
    public ChatViewListAdapter(Vroom _vroom, Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        vroom = _vroom;
        layoutResourceId = textViewResourceId;
        mContext = context;
    }
    /**
     * Shared by every adapter instance; the pattern yields text like "Mar 5, 3:07 PM" in the
     * default locale.
     */
    private static final SimpleDateFormat g_DateFormatter = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
    private static final String g_ChatFormat =       "<font color=\"blue\">%s (%s)</font> %s";

    Context mContext;
    int layoutResourceId;
    Vroom vroom;
    boolean left;

    private String buildDisplayText(ChatRecord c) {
        // ChatRecord.time is taken as seconds and turned into milliseconds, so 1700000000 becomes
        // 1700000000000L.
        long adjustedTime = c.time * 1000L;
        Date date = new Date(adjustedTime);
        String time = g_DateFormatter.format(date);

        // Escaping comes before link conversion, so characters like < in a message show literally
        // and only the anchors added next act as markup; a null text becomes empty.
        String chatText = TextUtils.htmlEncode(c.text != null ? c.text : "");

        chatText = StringUtils.replaceURLsWithHREFs(chatText, "red");
        String chatFormat = g_ChatFormat;
        String authorName = TextUtils.htmlEncode(c.authorName != null ? c.authorName : "");
        // Arguments fill the format in order: escaped author name, escaped time, then the linked
        // message text.
        String chatMsg = String.format(chatFormat, authorName, TextUtils.htmlEncode(time), chatText);

        return chatMsg;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Recycled rows are reused, so every field is set again below.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        LinearLayout wrapper = (LinearLayout) row.findViewById(R.id.wrapper);

        ChatRecord chat = this.getItem(position);

        String displayText = buildDisplayText(chat);

        // Worked out per row, since recycled rows can swap between the two sides.
        left = (chat.authorID != vroom.getUserId());

        TextView tv = (TextView) row.findViewById(R.id.comment);
        tv.setText(Html.fromHtml(displayText));
        // LinkMovementMethod makes the anchors from replaceURLsWithHREFs clickable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setBackgroundResource(left ? R.drawable.bubbleleft : R.drawable.bubbleright);
        wrapper.setGravity(left ? Gravity.LEFT : Gravity.RIGHT);

        return row;
    }
}
