/*
 * Shows a dialog with a score table and a banner ad. setData must supply the players and one
 * ScoreBoard per round before the view is created, because onCreateView builds the table from
 * those lists straight away. The table has a header row of names, one row per round, and a final
 * row of totals coloured by rank. One static AdView is shared by every instance: each new view
 * detaches it from its old parent and adds it to its own container, and onDestroy detaches it
 * again.
 */
package com.brateto.hand;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brateto.hand.bluetooth.scoring.PlayerScore;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.settings.DisplayUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;

public class ScoreFragment extends DialogFragment {

    /**
     * Static so the ad outlives each dialog. A view can have only one parent, which is why
     * onCreateView and onDestroy both detach it.
     */
    public static AdView adView;
    Button closeButton;

    LinearLayout adContainer;

    ArrayList<ScoreBoard> roundScores = null;
    ArrayList<PlayerBase> players     = null;


    /**
     * Lowest is tested before highest, so when all totals are equal every cell is green and bold.
     * Example: totals 5, 12, 30, 30 give 5 green bold, both 30s red bold italic, and 12 white
     * normal.
     */
    private TextView createScoreCell(int value, int lowest, int highest) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(DisplayUtils.dpToPx(getContext(), 2), DisplayUtils.dpToPx(getContext(), 2), DisplayUtils.dpToPx(getContext(), 2), DisplayUtils.dpToPx(getContext(), 2));

        cell.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        SpannableString text = new SpannableString(""+value);

        StyleSpan style;

        if(value == lowest) {
            cell.setTextColor(Color.GREEN);
            style = new StyleSpan(Typeface.BOLD);
        } else if(value == highest){
            cell.setTextColor(Color.RED);
            style = new StyleSpan(Typeface.BOLD_ITALIC);
        } else {
            cell.setTextColor(Color.WHITE);
            style = new StyleSpan(Typeface.NORMAL);
        }

        text.setSpan(style, 0, text.length(), 0);
        cell.setText(text);
        return cell;
    }

    private TextView createRoundCell(PlayerScore playerScore) {
        TextView cell = new TextView(getContext());
        cell.setTextColor(Color.BLACK);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(DisplayUtils.dpToPx(getContext(), 2), DisplayUtils.dpToPx(getContext(), 2), DisplayUtils.dpToPx(getContext(), 2), DisplayUtils.dpToPx(getContext(), 2));

        cell.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        // Winner cells get a bold span laid over the normal one on the same range.
        SpannableString text = new SpannableString(""+playerScore.getScore());
        text.setSpan(new StyleSpan(Typeface.NORMAL), 0, text.length(), 0);

        if(playerScore.isWinner())
            text.setSpan(new StyleSpan(Typeface.BOLD),   0, text.length(), 0);
        cell.setText(text);
        return cell;
    }

    private TextView createNameCell(PlayerBase player) {
        TextView cell = new TextView(getContext());
        cell.setTextColor(Color.WHITE);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(DisplayUtils.dpToPx(getContext(), 2), DisplayUtils.dpToPx(getContext(), 2), DisplayUtils.dpToPx(getContext(), 2), DisplayUtils.dpToPx(getContext(), 2));

        cell.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        SpannableString text = new SpannableString(player.getName());
        text.setSpan(new StyleSpan(Typeface.BOLD),   0, text.length(), 0);
        cell.setText(text);

        return cell;
    }

    /**
     * Columns follow the order of players: cell i of each round row comes from that round's entry
     * for players.get(i). Any exception, such as a missing entry or null lists, is printed and
     * stops the build, leaving only the rows added so far.
     */
    private void buildScoreTable(View v) {

        try {
            LinearLayout mainLayout = v.findViewById(R.id.linearlayout_main);

            mainLayout.removeAllViews();

            LinearLayout row = new LinearLayout(getContext());
            row.setBackgroundColor(Color.TRANSPARENT);

            row.setOrientation(LinearLayout.HORIZONTAL);
            for(PlayerBase player : players)
                row.addView(createNameCell(player));
            mainLayout.addView(row);

            mainLayout.addView(createDivider());
            // running total of each player's score over all rounds
            int total[] = {0,0,0,0};

            int roundNumber = 1;
            for(ScoreBoard scoreBoard: roundScores) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                for(int i = 0; i < players.size(); i++) {
                    PlayerScore p = scoreBoard.findEntry(players.get(i));

                    TextView cell = createRoundCell(p);
                    row.addView(cell);

                    total[i] += p.getScore();
                }
                mainLayout.addView(row);
                // A spacer follows every third round (after rounds 3, 6, 9 and so on), grouping
                // the rows in threes.
                if(roundNumber%3 == 0)
                    mainLayout.addView(createSpacer());

                roundNumber++;
            }

            mainLayout.addView(createDivider());
            row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);

            // Starting at the extremes means the first total replaces both. With no players they
            // stay unchanged and no total cells are built.
            int lowest = Integer.MAX_VALUE;
            int highest = Integer.MIN_VALUE;

            for(int i = 0; i < players.size(); i++) {
                if(lowest > total[i])
                    lowest = total[i];

                if(highest < total[i])
                    highest = total[i];

            }
            for(int i = 0; i < players.size(); i++) {
                TextView cell = createScoreCell(total[i], lowest, highest);
                row.addView(cell);
            }
            mainLayout.addView(row);

        }catch (Exception e) { e.printStackTrace();}
    }

    private LinearLayout createSpacer() {
        LinearLayout empty = new LinearLayout(getContext());
        empty.setBackgroundColor(Color.TRANSPARENT);
        empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 24)));
        empty.setPadding(0, DisplayUtils.dpToPx(getContext(), 10), 0, DisplayUtils.dpToPx(getContext(), 10));
        return empty;
    }

    private LinearLayout createDivider() {
        LinearLayout divider = new LinearLayout(getContext());
        divider.setBackgroundColor(Color.BLACK);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 4)));
        divider.setPadding(0, DisplayUtils.dpToPx(getContext(), 10), 0, DisplayUtils.dpToPx(getContext(), 10));
        return divider;
    }


    /**
     * Requests a fresh ad on the shared view, then removes it from its container, so the next
     * dialog can add it without hitting the one-parent rule.
     */
    @Override
    public void onDestroy() {
        try{
            if(adView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // The cast expects the ad's parent to be a LinearLayout, as the container in
                // onCreateView is; any other parent ends in the catch.
                LinearLayout parent=(LinearLayout)adView.getParent();
                if(parent != null)
                    parent.removeAllViews();
            }
        } catch(Exception e) { e.printStackTrace();}
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature only takes effect before the dialog's content is set, so it runs first
        // here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View convertView = inflater.inflate(R.layout.fragement_score, container, false);

        closeButton = convertView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Needs setData to have run. With null lists the build fails after clearing the layout, so
        // the table area stays empty.
        buildScoreTable(convertView);

        try {
            adContainer = convertView.findViewById(R.id.linearlayout_ad);
            // The ad is created and loaded only once per process; later dialogs reuse it.
            if(adView == null) {
                adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }

            // Detaches the ad from a previous container if onDestroy has not already done so,
            // since adding a view that still has a parent throws.
            LinearLayout parent=(LinearLayout)adView.getParent();
            if(parent != null)
                parent.removeAllViews();

            adContainer.addView(adView);

        } catch(Exception e) { e.printStackTrace();}

        return convertView;
    }


    /**
     * Returns this so the call can be chained after the constructor. The lists are kept by
     * reference.
     */
    public ScoreFragment setData(ArrayList<PlayerBase> players,
                                 ArrayList<ScoreBoard> roundScores) {
        this.roundScores = roundScores;
        this.players = players;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
