/*
 * Keeps the people shown in the people pane as a list sorted by name without regard to case, with
 * at most one entry per user id, and serves it to a ListView as a BaseAdapter. Each add, remove or
 * picture change updates the list and then calls notifyDataSetChanged so the ListView rebuilds its
 * rows. getView shows each user's profile picture, or a gray placeholder when there is none, next
 * to a name colored by the current style.
 */
package com.hp.myroom.viewpeople;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.myroom.Person;
import com.hp.myroom.R;
import com.hp.myroom.preferences.StyleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Class for managing current list of users shown in People View
 */
public class PeopleViewListAdapter extends BaseAdapter {
    /**
     * Kept sorted by name, ignoring case, by addUserSorted; ids are unique because duplicates are
     * skipped.
     */
    private ArrayList<User> _userList = new ArrayList<User>();
    private LayoutInflater  _inflater = null;
    /**
     * Used for any user whose picture is null, including one cleared through setProfilePic.
     */
    private Bitmap          _bmpUnknownUser = null;

    /**
     * Holds one user for display in People View
     */
    private static class User {
        private long _id;
        private String _name;
        public String getName() {
            return _name;
        }

        private Bitmap _bmpProfile;
        public Bitmap getProfilePic() {
            return _bmpProfile;
        }
        public void setProfilePic(Bitmap _bmpProfile) {
            this._bmpProfile = _bmpProfile;
        }

        public User (long id, String name, Bitmap bmpProfile) {
            _id = id;
            _name = name;
            _bmpProfile = bmpProfile;
        }
    }

    /**
     * Creates the adapter and loads the placeholder image for users without a profile picture.
     *
     * @param ra activity used for the inflater and resources
     */
    public PeopleViewListAdapter(Activity ra) {
        _inflater = (LayoutInflater) ra.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bitmap bmpImmutable = BitmapFactory.decodeResource(ra.getResources(), R.drawable.usergray);
        _bmpUnknownUser = bmpImmutable.copy(Config.ARGB_8888, true);    //make it mutable for profile image filtering
    }

    /**
     * Linear scan by id; returns null when no entry matches.
     */
    private User findUser(long id) {
        for (User u : _userList) {
            if (u._id == id) {
                return u;
            }
        }
        return null;
    }

    private void addUserSorted(Person p) {
        long id = p._userId;
        // An id already in the list is ignored, so the existing entry keeps its name and picture.
        User u = findUser(id);

        if (u == null) {
            /*
             * Find where to insert new user
             */
            u = new User(id, p._name, p._profileImage);
            // i counts the entries passed before the first name that sorts after the new one: with
            // [alice, Carol], "bob" passes alice (i becomes 1) and stops at Carol, giving [alice,
            // bob, Carol]. Equal names go after the ones already there; if no name sorts later, i
            // equals the size and the user is appended.
            int i = 0;
            for (ListIterator<User> it = _userList.listIterator(); it.hasNext(); i++) {
                User compareUser = it.next();
                if (compareUser._name.compareToIgnoreCase(u._name) > 0) {
                    break;
                }
            }

            /*
             * Insert user at proper place
             */
            _userList.add(i, u);
        }
    }

    public void addUser(Person p) {
        addUserSorted(p);
        notifyDataSetChanged();
    }

    /**
     * Inserts the whole batch, then notifies once rather than per user.
     */
    public void addUsers(List<Person> users) {
        for (Person p : users) {
            addUserSorted(p);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry with this id; an unknown id changes nothing and sends no
     * notification.
     */
    public void removeUser(long id) {
        /*
         * Find and remove user
         */
        for (int i = 0; i < _userList.size(); i++) {
            User u = _userList.get(i);
            if (u._id == id) {
                _userList.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Ignored for an unknown id; a null picture makes the row fall back to the placeholder.
     */
    public void setProfilePic(long id, Bitmap pic) {
        User u = findUser(id);
        if (u != null) {
            u.setProfilePic(pic);
            notifyDataSetChanged();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return _userList.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int pos) {
        return _userList.get(pos);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever a user is inserted or removed
        // ahead of a row.
        return position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // New rows are inflated without a parent; recycled rows are reused and every field is
            // reset below.
            vi = _inflater.inflate(R.layout.pv_list_row, null);
        }

        User u = _userList.get(position);

        /*
         * Get info from current user
         */
        String name = u.getName();
        Bitmap picture = u.getProfilePic();
        if (picture == null) {
            picture = _bmpUnknownUser;
        }

        /*
         * Set image
         */
        ImageView thumbImage = (ImageView) vi.findViewById(R.id.pv_imgUser);
        thumbImage.setImageBitmap(picture);

        /*
         * Set user name
         */
        TextView txtUser = (TextView) vi.findViewById(R.id.pv_txtUsername);
        txtUser.setText(name);
        // The style's text color is applied on every bind, so recycled rows pick up the current
        // style.
        StyleManager.getCurrentStyle(_inflater.getContext()).applyTextColor(txtUser);

        return vi;
    }
}
