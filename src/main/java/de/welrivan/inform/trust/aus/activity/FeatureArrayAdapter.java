/*
 * Binds a list of FeatureGroup items to rows of the list_item layout, filling each row's date, id
 * and value text views. The constructor keeps the given list itself, and the count and item lookup
 * read that list directly, so changes made to it appear the next time rows are drawn.
 */
package de.welrivan.inform.trust.aus.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.welrivan.inform.trust.aus.R;
import de.welrivan.inform.trust.aus.metadata.FeatureGroup;

import java.util.List;

/**
 * Implementation of an adapter for the list view.
 * @see ArrayAdapter
 *
 */
public class FeatureArrayAdapter extends ArrayAdapter<FeatureGroup> {

	private List<FeatureGroup> features;
	private Context context;
	
	// view instances
	private TextView featureDate, featureName, featureValue;

	/**
	 * Default constructor.
	 * @param context
	 * @param textViewResourceId
	 * @param objects
	 */
	public FeatureArrayAdapter(Context context, int textViewResourceId, List<FeatureGroup> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.features = objects;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	public int getCount() {
		// Reads the stored list, the same object handed to the superclass.
		return features.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
	public FeatureGroup getItem(int index) {
		return features.get(index);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		// A recycled row is reused as is; a new one is inflated only when none is offered, with
		// false so the parent attaches it itself.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.list_item, parent, false);
		}

		// collect values and update the view
		FeatureGroup f = getItem(position);
		// Views are looked up on every call because a recycled row may have come from any
		// position.
		featureDate = (TextView) row.findViewById(R.id.feature_date);
		// Color and typeface are set on each bind, so every date cell is drawn white and bold
		// whatever row it was recycled from.
		featureDate.setTextColor(Color.WHITE);
		featureDate.setTypeface(Typeface.DEFAULT_BOLD);
		String val = f.getDate();
		featureDate.setText(val);

		featureName = (TextView) row.findViewById(R.id.feature_id);
		featureName.setText(f.getId());

		featureValue = (TextView) row.findViewById(R.id.feature_value);
		featureValue.setText(f.getValue());

		return row;
	}
}
