/*
 * Supplies a string list adapter that starts empty and shades rows alternately by recoloring each
 * row view that the base ArrayAdapter builds. Callers get an instance only through the static
 * factory, because the constructor is private.
 */
package com.hp.myroom.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class AltRowListAdapter extends ArrayAdapter<String>{

    public static AltRowListAdapter create(Context ctx)
    {
        ArrayList<String> list = new ArrayList<String>();
        AltRowListAdapter retVal = new AltRowListAdapter(ctx,list);
        return retVal;
    }
    
    private AltRowListAdapter(Context ctx, List<String> list) {
        super(ctx, android.R.layout.simple_list_item_1, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View retVal = super.getView(position, convertView, parent);
        // Position 0 is gray, 1 white, 2 gray, and so on. The color is set on every call because a
        // recycled convertView still carries the background of the row it last showed.
        retVal.setBackgroundColor(position%2 == 1? Color.WHITE:Color.GRAY);
        return retVal;
    }
}
