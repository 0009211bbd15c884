/*
 * Shows a ranking with one row per RankingModel in list order, numbered from 1. A time appears
 * only when it is nonzero and the player's currentMove reached GameHelper.getLevelSteps();
 * otherwise the row reads disqualified in gray. The row at myPos, fixed at construction, gets a
 * highlight background.
 */
package com.seltaren.officespin.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltaren.officespin.R;
import com.seltaren.officespin.game.GameHelper;
import com.seltaren.officespin.game.GameUtils;
import com.seltaren.officespin.model.RankingModel;

import java.util.ArrayList;

public class ResultListAdapter extends BaseAdapter {

	/**
	 * Held by reference, so getCount and getView reflect the caller's list.
	 */
	ArrayList<RankingModel> players;
	/**
	 * Zero-based row to highlight; a value outside the list highlights nothing.
	 */
	int myPos;

	LayoutInflater mInflater;

	public ResultListAdapter(ArrayList<RankingModel> players, Context context, int myPos) {

		this.players = players;

		mInflater = LayoutInflater.from(context);

		this.myPos = myPos;
	}

	@Override
	public int getCount() {
		return players.size();
	}

	@Override
	public Object getItem(int position) {
		return players.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Only the inflation is reused; the text views are looked up by id on every call.
			convertView = mInflater.inflate(R.layout.item_result_list, null);
		}

		RankingModel obj = players.get(position);

		TextView player_position = (TextView) convertView
				.findViewById(R.id.place);
		// Position 0 shows "1".
		player_position.setText(String.valueOf(position + 1));

		TextView name = (TextView) convertView.findViewById(R.id.name);

		if (obj.username == null || obj.username.length() < 1)
			name.setText("Unknown");
		else
			name.setText(obj.username);

		TextView time = (TextView) convertView.findViewById(R.id.time);

		// E.g. with 10 level steps, a player at move 9 is disqualified whatever their time.
		if (obj.time == 0 || obj.currentMove < GameHelper.getLevelSteps()) {
			time.setTextColor(time.getContext().getResources()
					.getColor(R.color.gray_out));

			time.setText("disqualified");

		} else {
			time.setText(GameUtils.parseTime(obj.time));

			time.setTextColor(time.getResources().getColor(R.color.brun_color));
		}

		if (position == myPos) {
			convertView.setBackgroundColor(Color.parseColor("#f0d99c"));
		} else {
			// A recycled view may still carry the highlight from an earlier row, so the background
			// is reset here.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		return convertView;
	}

}
