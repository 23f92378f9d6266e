package com.garmevel.traxxaslink.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Base of the screens' list adapters. It shows the very list it is given, so a screen that
 * changes its own list and then calls notifyDataSetChanged shows the change; clear() empties that
 * same list. Subclasses inflate their rows in getView.
 */
public class ItemArrayWrapper<T> extends ArrayAdapter<T> {
	protected final Context context;
	protected final ArrayList<T> items;
	protected final LayoutInflater inflater;

	public ItemArrayWrapper(Context context, ArrayList<T> items) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}
}
