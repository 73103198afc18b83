package com.oblevik.appsharer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomList extends BaseAdapter {

	private final Activity context;
	//list of applications currently shown
	public ArrayList<App> mApps;
	//list used later for backup purpose (search)
	public ArrayList<App> original;

	public CustomList(Activity context,
			ArrayList<ApplicationInfo> apps) {
		this.context = context;
		mApps = new ArrayList<App>();
		for (ApplicationInfo app : apps) {
			mApps.add(new App(app, context));
		}

		//sort alphabetically
		boolean showReverse =
				PreferenceManager
						.getDefaultSharedPreferences(context)
						.getBoolean("sortListReverse", false);
		if (!showReverse){
			Collections.sort(mApps,new Comparator<App>(){
				@Override
				public int compare(App a1, App a2) {
					return a1.getName().compareToIgnoreCase(a2.getName());
				}
			});
		}else{
			// Arguments are swapped for descending order, still ignoring case: "banana" sorts
			// before "Apple".
			Collections.sort(mApps,new Comparator<App>(){
				@Override
				public int compare(App a1, App a2) {
					return a2.getName().compareToIgnoreCase(a1.getName());
				}
			});
		}
		// After this, original and mApps are the same list. The filter only builds new lists and
		// never changes original, so the full sorted list stays available after mApps is replaced.
		//keep a reference to the full constructed list, used in search function
		original = mApps;


	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.list_item, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.itemAppName);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.itemAppIcon);
		CheckBox cb = (CheckBox) rowView.findViewById(R.id.itemCheckBox);
		txtTitle.setText(mApps.get(position).getName());

		imageView.setImageDrawable(mApps.get(position).getIcon());
		cb.setChecked(mApps.get(position).isChecked());
		return rowView;
	}

	@Override
	public int getCount() {
		return mApps.size();
	}

	@Override
	public Object getItem(int position) {
		return mApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they refer to different apps after filtering.
		return position;
	}

	/*
	 * simple textual filter over the original loaded list
	 */
	public Filter getFilter() {
		return new CustomListFilter();
	}

	// case-insensitive substring search on application names
	private class CustomListFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();

			String s = constraint.toString().toLowerCase();

			// An empty query returns original itself, restoring the full list.
			if (s == null || s.length() == 0) {
				// set the Original result to return
				results.count = original.size();
				results.values = original;
			} else {
				ArrayList<App> nlist = new ArrayList<App>();
				int count = original.size();

				for (int i = 0; i < count; i++) {
					App app = original.get(i);
					String value = app.getName().toLowerCase();
					// Both sides are lowercased, so the query "MAP" matches "Road Maps".
					if (value.contains(s)) {
						nlist.add(app);
					}
				}
				results.values = nlist;
				results.count = nlist.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The result becomes the shown list, which getCount and getView read.
			mApps = (ArrayList<App>) results.values;
			// An empty match invalidates the data rather than reporting a change.
			if (mApps.size() > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
