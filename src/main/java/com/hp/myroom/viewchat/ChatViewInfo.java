/*
 * Builds the chat pane of the room screen: a list of chat bubbles, a message field, a send button
 * and a mic button, all tied to the Vroom held by the activity. Outgoing text flows from the field
 * through onClickSendChat to vroom.sendChatLine, and keystrokes that insert text report typing
 * through sendChatTyping. Incoming chat arrives through onChatLine for one record, onChatBulk to
 * reload vroom.chatList, and onClearAllChat, and all three change the same adapter. buildChatView
 * inflates the layout, runs the constructor to wire the widgets, and then loads the chat history
 * already held.
 */
package com.hp.myroom.viewchat;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hp.myroom.ChatRecord;
import com.hp.myroom.R;
import com.hp.myroom.RoomActivity;
import com.hp.myroom.Vroom;
import com.hp.myroom.preferences.StyleManager;
import com.hp.myroom.util.DisplayMsgs;
import com.hp.myroom.util.EditTextUtils;
import com.hp.myroom.util.SpeechToText;

/**
 * Chat tab of the room; the activity calls its onChat and onUserTyping methods as room events
 * arrive.
 */
public class ChatViewInfo extends RoomActivity.ViewInfo {
    private ListView listview;
    private ChatViewListAdapter adapter;
    private EditText chatLine;
    private Button sendButton;
    private Vroom vroom;

    private ChatViewInfo(RoomActivity ra, RoomActivity.ViewType viewType, View v) {
        // The tab icon is the chat icon of the icon set in the current style.
        super(ra, viewType, v, StyleManager.getCurrentStyle(ra).getIconSet().resChat);
        vroom = ra._vroom;

        // The adapter gets the Vroom so that each row can compare its author with the local user
        // id.
        adapter = new ChatViewListAdapter(ra._vroom, ra, R.layout.chat_item);

        listview = (ListView) v.findViewById(R.id.list);
        listview.setAdapter(adapter);

        chatLine = (EditText) v.findViewById(R.id.chat_msg);
        sendButton = (Button) v.findViewById(R.id.send_button);
        // Sets up the mic button, or hides it if speech recognition is not available.
        initMicButton(ra, v);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendChat();
            }
        });

        // The soft keyboard is hidden whenever the message field loses focus.
        EditTextUtils.hideKeyboardOnDefocus(chatLine);

        chatLine.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // before is the number of characters replaced, so only pure insertions count as
                // typing: typing "a" after "hi" gives start 2, before 0, count 1 and sends; a
                // backspace gives before 1 and does not.
                if (before==0) {
                    vroom.sendChatTyping();
                }
            }
        });
        chatLine.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent evnt) {
                boolean handled = false;
                // Acting only on ACTION_DOWN sends once per press rather than again on the key-up
                // event; returning true consumes the key.
                if (evnt.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER: // center key on dpad
                        case KeyEvent.KEYCODE_ENTER: // enter
                            onClickSendChat();
                            handled = true;
                            break;
                    }
                }
                return handled;
            }
        });
    }

    public static ChatViewInfo buildChatView(RoomActivity ra, int orientation) {
        View view = ra.getLayoutInflater().inflate(R.layout.chat_layout, null);
        // Weight 1 with wrapped height lets the pane share the remaining space of a LinearLayout
        // parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        view.setLayoutParams(params);

        ChatViewInfo retVal = new ChatViewInfo(ra, RoomActivity.ViewType.CHAT, view);
        retVal.onChatBulk();

        return retVal;
    }

    private void onClickSendChat() {
        // Whitespace-only input is trimmed to empty and not sent, but the field is still cleared
        // below.
        String txt = chatLine.getText().toString().trim();
        if (txt.length() > 0) {
            vroom.sendChatLine(txt);
        }
        chatLine.setText("");
        chatLine.requestFocus();
        // A second focus request is posted to run 200 ms later, after UI work already queued on
        // the view.
        chatLine.postDelayed(new Runnable() {
            public void run() {
                chatLine.requestFocus();
            }
        }, 200);
    }

    /**
     * okToBlink decides whether the tab blinks and the list jumps to the newest row; the record is
     * added either way.
     */
    public void onChatLine(ChatRecord chatRecord, boolean okToBlink) {
        adapter.add(chatRecord);
        if (okToBlink) {
            startBlink();
            // Make the incoming chat visible even if it wasn't at the
            // bottom before.
            listview.post(new Runnable() {
                public void run() {
                    // Runs after the list has taken in the new row, so getCount() - 1 is the newly
                    // added record.
                    listview.setSelection(listview.getCount() - 1);
                }
            });
        }
    }

    public void onChatBulk() {
        // Clearing first makes the adapter an exact copy of vroom.chatList, not an append.
        adapter.clear();
        adapter.addAll(_ra._vroom.chatList);
    }

    public void onClearAllChat() {
        adapter.clear();
    }

    public void onUserTyping(String nameOfTyper) {
        String msg = _ra.getString(R.string.userIsTyping, nameOfTyper);
        DisplayMsgs.toast(_ra, msg);
    }

    /**
     * Wires up the mic button for speech to text.
     */
    private void initMicButton(RoomActivity ra, View view) {
        ImageButton imgBtn = (ImageButton)view.findViewById(R.id.imgBtnMic);
        // If recognition is unavailable, the button is removed from the layout rather than left
        // without a listener.
        if (SpeechToText.isRecognitionAvailable(ra)) {
            imgBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View clickedView) {
                    ra.startSpeechRegonition(new SpeechListener());
                }
            });
        }
        else {
            imgBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Appends recognized speech to the message field, with a space between it and any text already
     * there; "hello" plus "world" gives "hello world". An empty result changes nothing, and
     * nothing is sent until the user presses send.
     */
    private class SpeechListener implements SpeechToText.OnTextReceiver {
        public void onText(String text) {
            if (text.length() == 0) {
                return;
            }

            EditText textView = chatLine;
            boolean isTextAlready = textView.getText().length() > 0;
            if (isTextAlready) {
                textView.append(" ");
            }
            textView.append(text);
        }
    }

}
