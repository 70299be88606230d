/*
 * Shows a title-less grid of expression images and returns the tapped one's drawable resource id
 * as the int extra "content" with RESULT_OK, then closes. The icons array fixes the order of the
 * grid, and the same list backs both the adapter and the click handler. Every entry currently
 * points to the same drawable, so every tap returns the same id.
 */
package com.zalravia.hutu.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalravia.hutu.R;

import java.util.ArrayList;

public class ExpressionDialogAct extends ActBase {

	private ArrayList<Integer> resIDs;
	private GridView grid_view;
	/**
	 * Array order defines grid position, and therefore which id a tap at that position returns.
	 */
	private static final Integer[] icons = { R.drawable.expression_demo,
			R.drawable.expression_demo, R.drawable.expression_demo,
			R.drawable.expression_demo, R.drawable.expression_demo,
			R.drawable.expression_demo, R.drawable.expression_demo,
			R.drawable.expression_demo, R.drawable.expression_demo,
			R.drawable.expression_demo, R.drawable.expression_demo,
			R.drawable.expression_demo, R.drawable.expression_demo,
			R.drawable.expression_demo, R.drawable.expression_demo,
			R.drawable.expression_demo };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_expression);
		init();
	}

	private void init() {
		resIDs = new ArrayList<Integer>();
		for (Integer i : icons) {
			resIDs.add(i);
		}
		grid_view = (GridView) findViewById(R.id.grid_view);
		grid_view.setAdapter(new ExpressionAdapter(this, resIDs));
		grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent();
				// The position indexes the same resIDs list the adapter displays, so the returned
				// id is the one shown in that cell.
				intent.putExtra("content", resIDs.get(position).intValue());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Adapter over a list of drawable ids; the item id is simply the position.
	 */
	private class ExpressionAdapter extends BaseAdapter {
		ArrayList<Integer> resIDs = null;
		Context context = null;

		public ExpressionAdapter(Context context, ArrayList<Integer> resID) {
			this.context = context;
			this.resIDs = resID;
		}

		@Override
		public int getCount() {
			return resIDs.size();
		}

		@Override
		public Object getItem(int position) {
			return resIDs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new cell on every call and ignores convertView, so views are not recycled
			// while scrolling.
			View v = View.inflate(getApplicationContext(),
					R.layout.expression_item, null);
			ImageView iv = (ImageView) v.findViewById(R.id.expression);
			iv.setImageResource(resIDs.get(position));
			return v;
		}

	}
}
