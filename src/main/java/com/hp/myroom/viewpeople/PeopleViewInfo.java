/*
 * Builds the people pane: a list of users in the room and, in landscape, the chat list beside it.
 * Portrait hides the chat list but still keeps its adapter filled. The activity drives it through
 * the same chat and typing callbacks as the chat pane, plus onAddUser, onDelUser and
 * setProfilePic, which all go to the people adapter.
 */
package com.hp.myroom.viewpeople;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hp.myroom.ChatRecord;
import com.hp.myroom.Person;
import com.hp.myroom.R;
import com.hp.myroom.RoomActivity;
import com.hp.myroom.preferences.StyleManager;
import com.hp.myroom.util.DisplayMsgs;
import com.hp.myroom.viewchat.ChatViewListAdapter;

public class PeopleViewInfo extends RoomActivity.ViewInfo {
    private PeopleViewListAdapter _adapterPeople;
    private ChatViewListAdapter _adapterChat;
    /**
     * Overwritten by the constructor with the orientation from buildPeopleView.
     */
    boolean modeLandscape = true;
    ListView listViewChat;

    private PeopleViewInfo(RoomActivity ra, RoomActivity.ViewType viewType, View v, boolean mode) {
        super(ra, viewType, v, StyleManager.getCurrentStyle(ra).getIconSet().resPeople);
        modeLandscape = mode;

        View topView = v;

        ListView listViewPeople = (ListView) topView.findViewById(R.id.lvPeoplePC);
        _adapterPeople = new PeopleViewListAdapter(ra);
        listViewPeople.setAdapter(_adapterPeople);
        // Starts from the users the Vroom already holds; later changes come through onAddUser and
        // onDelUser.
        _adapterPeople.addUsers(ra._vroom.peopleList);

        listViewChat = (ListView) topView.findViewById(R.id.lvChatPC);
        _adapterChat = new ChatViewListAdapter(ra._vroom, ra, R.layout.chat_item);
        listViewChat.setAdapter(_adapterChat);
        // History is loaded before the mode is checked, so in portrait the hidden list still holds
        // the chat.
        onChatBulk();

        if (modeLandscape) {//landscape
            onChatBulk();
        }
        else {//portrait
            listViewChat.setVisibility(View.GONE);
        }
    }

    public static PeopleViewInfo buildPeopleView(RoomActivity ra, int orientation) {
        // Any orientation other than landscape, including undefined, gives the portrait layout.
        boolean landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        View topView = ((LayoutInflater) ra.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.people_chat_layout, null);
        // Unlike the chat pane, this pane fills the parent's height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        topView.setLayoutParams(params);

        PeopleViewInfo retVal = new PeopleViewInfo(ra, RoomActivity.ViewType.PEOPLE, topView, landscape);
        return retVal;
    }

    public void onAddUser(Person person) {
        _adapterPeople.addUser(person);
        // Only additions make the tab blink; removals do not.
        startBlink();
    }

    public void onDelUser(Person person) {
        _adapterPeople.removeUser(person._userId);
    }

    public void setProfilePic(Person person) {
        _adapterPeople.setProfilePic(person._userId, person._profileImage);
    }

    /**
     * Appends without blinking or scrolling, whatever okToBlink is.
     */
    public void onChatLine(ChatRecord chatRecord, boolean okToBlink) {
        if (_adapterChat != null) {
            _adapterChat.add(chatRecord);
        }
    }

    public void onChatBulk() {
        if (_adapterChat != null) {
            _adapterChat.clear();
            _adapterChat.addAll(_ra._vroom.chatList);

            // Scrolls to the newest row; skipped when empty, where getCount() - 1 would be -1.
            if (_adapterChat.getCount() > 0) {
                listViewChat.setSelection(_adapterChat.getCount() - 1);
            }
        }
    }

    public void onClearAllChat() {
        if (_adapterChat != null) {
            _adapterChat.clear();
        }
    }

    public void onUserTyping(String nameOfTyper) {
        String msg = _ra.getString(R.string.userIsTyping, nameOfTyper);
        DisplayMsgs.toast(_ra, msg);
    }

} //PeopleViewInfo
