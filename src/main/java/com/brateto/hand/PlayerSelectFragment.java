/*
 * Shows a dialog with one tappable row for each entry from PlayerFactory.getPlayers(). Tapping a
 * row passes that entry to the PlayerSelectListener and then closes the dialog. setListener must
 * be called before any row is tapped, because selectPlayer calls the listener without a null
 * check.
 */
package com.brateto.hand;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerBot;
import com.brateto.hand.game.player.PlayerFactory;

public class PlayerSelectFragment extends DialogFragment {
	
	private PlayerSelectListener listener;

	/**
	 * Notifies the listener first, then dismisses. A null player is passed through unchanged; it
	 * means the no-player row was chosen.
	 */
	private void selectPlayer(PlayerBase player) {
		listener.onPlayerSelected(player);
		dismiss();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.fragment_select_player, container, false);
		
		LinearLayout contentLayout = convertView.findViewById(R.id.linearlayout_content);
		for(final PlayerBase p : PlayerFactory.getPlayers())
			addPlayerRow(inflater, container, contentLayout, p);

		return convertView;
	}

	/**
	 * Each row shows an image and a name, and a bot also shows its level on a five-step rating
	 * bar. Other players hide the bar with INVISIBLE, which keeps its space so names line up
	 * across rows. A null entry keeps the layout's default image and shows the no-player text.
	 */
	public void addPlayerRow(LayoutInflater inflater, ViewGroup container, LinearLayout layout,  final PlayerBase player) {
		View convertView = inflater.inflate(R.layout.row_player, container, false);
		ImageView imageView = convertView.findViewById(R.id.imageview);
		TextView textView   = convertView.findViewById(R.id.textview);
		RatingBar ratingBar = convertView.findViewById(R.id.ratingbar);
		
		if(player != null) {
			imageView.setImageBitmap(player.getImage(getContext()));
			textView.setText(player.getName());
			if(player instanceof PlayerBot) {
				ratingBar.setMax(5);
				ratingBar.setRating(((PlayerBot)player).getLevel());
			} else {
				ratingBar.setVisibility(View.INVISIBLE);
			}
		} else {
			textView.setText(getString(R.string.noplayer));
		}
		convertView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.addView(convertView);
		// The anonymous listener captures this row's player, so each row reports its own entry.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectPlayer(player);
			}
		});
	}
	
	public void setListener(PlayerSelectListener listener){
		this.listener = listener;
	}
}
