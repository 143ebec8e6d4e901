/*
 * Lets the user choose the rule set and the players for the top, left and right seats before a
 * game. The choices are kept in static fields and saved as preferences: the policy as 0 or 1, and
 * each seat as an index into PlayerFactory.getPlayers(). Each time the screen resumes,
 * restorePlayers reads those preferences back, sets the policy radio and fills the three seat
 * layouts through bindPlayerSlot. Tapping a seat opens a PlayerSelectFragment dialog, whose
 * callback updates the static seat, its preference and the slot's image and name. The start button
 * turns the chosen radio into a policy object and replaces this screen with GameFragment.
 */
package com.brateto.hand;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerFactory;
import com.brateto.hand.game.player.PlayerNone;
import com.brateto.hand.game.policy.PolicyBase;
import com.brateto.hand.game.policy.PolicyJordan;
import com.brateto.hand.game.policy.PolicySuadi;
import com.brateto.hand.settings.DisplayUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PlayerSelectionFragment extends Fragment {

    LinearLayout topLayout;
    LinearLayout leftLayout;
    LinearLayout rightLayout;
    RadioButton normalPolicyRadio;
    RadioButton saudiPolicyRadio;
    /**
     * Static, so the chosen seats outlive this fragment instance and are readable from other
     * classes without a reference to it.
     */
    public static PlayerBase topPlayer;
    public static PlayerBase leftPlayer;
    public static PlayerBase rightPlayer;
    /**
     * Starts as PolicyJordan and is replaced only when the start button is pressed.
     */
    public static PolicyBase policy = new PolicyJordan();
    AdView adView;

    // Lifecycle callback: restores the saved policy and players.
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs after onCreateView, so the radios and slot layouts it uses already exist; any
            // failure, such as a view that was not found, is printed instead of crashing the
            // resume.
            restorePlayers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Inflates the layout and wires up the start and settings buttons.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragement_players, container, false);

        try {
            Button startButton = rootView.findViewById(R.id.button_start);
            Button settingsButton = rootView.findViewById(R.id.button_settings);
            normalPolicyRadio = rootView.findViewById(R.id.radiobutton_normal);
            saudiPolicyRadio = rootView.findViewById(R.id.radiobutton_saudi);

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The checked radio both sets the static policy and stores 1 for
                        // PolicySuadi or 0 for PolicyJordan, the same values restorePlayers reads
                        // back.
                        if (saudiPolicyRadio.isChecked()) {
                            policy = new PolicySuadi();
                            DisplayUtils.setPreference(getContext().getApplicationContext(), "mPolicy", 1);
                        } else {
                            policy = new PolicyJordan();
                            DisplayUtils.setPreference(getContext().getApplicationContext(), "mPolicy", 0);
                        }

                        Fragment newFragment = new GameFragment();

                        ScoreFragment.adView = null;
                        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.framelayout, newFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                        drawer.openDrawer(Gravity.RIGHT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            leftLayout = rootView.findViewById(R.id.linearlayout_player_left);
            topLayout = rootView.findViewById(R.id.linearlayout_player_top);
            rightLayout = rootView.findViewById(R.id.linearlayout_player_right);


            adView = rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;
    }

    /**
     * Expects the slot layout to hold an ImageView as child 0 and a TextView as child 1; another
     * layout order makes the casts throw. It shows the player's picture and name and installs the
     * tap handler that changes the seat.
     */
    public void bindPlayerSlot(PlayerBase playerBase, final LinearLayout slot) {
        final ImageView imageView = (ImageView) slot.getChildAt(0);
        imageView.setImageBitmap(playerBase.getImage(getContext()));
        final TextView nameView = (TextView) slot.getChildAt(1);
        nameView.setText(playerBase.getName());

        slot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PlayerSelectFragment newFragment = new PlayerSelectFragment();
                    final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    // An existing fragment tagged "dialog" is removed in the same transaction, so
                    // at most one picker is open; the back stack entry lets Back dismiss it.
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");

                    if (prev != null) {
                        transaction.remove(prev);
                    }
                    transaction.addToBackStack(null);

                    newFragment.show(transaction, "dialog");

                    newFragment.setListener(new PlayerSelectListener() {
                        @Override
                        public void onPlayerSelected(PlayerBase playerBase) {
                            try {
                                // Slots are matched by identity against the three stored layouts.
                                // So this method only changes a seat for those layouts, and any
                                // other layout just gets its image and name updated.
                                if (slot == topLayout) {
                                    // The top slot cannot be left empty.
                                    if (playerBase instanceof PlayerNone) return;
                                    topPlayer = playerBase;
                                    // The seat is stored as the player's position in
                                    // PlayerFactory.getPlayers(), which restorePlayers later
                                    // passes to get.
                                    if (playerBase != null) DisplayUtils.setPreference(getContext().getApplicationContext(), "mTopPlayer", PlayerFactory.getPlayers().indexOf(playerBase));
                                } else if (slot == leftLayout) {
                                    leftPlayer = playerBase;
                                    if (playerBase != null) DisplayUtils.setPreference(getContext().getApplicationContext(), "mLeftPlayer", PlayerFactory.getPlayers().indexOf(playerBase));
                                } else if (slot == rightLayout) {
                                    rightPlayer = playerBase;
                                    if (playerBase != null) DisplayUtils.setPreference(getContext().getApplicationContext(), "mRightPlayer", PlayerFactory.getPlayers().indexOf(playerBase));
                                }

                                // A null choice clears the slot to no picture and the "noplayer"
                                // text; this only happens for the left and right seats, because
                                // the top branch assigns null too but PlayerNone returns early.
                                if (playerBase != null){
                                    imageView.setImageBitmap(playerBase.getImage(getContext()));
                                    nameView.setText(playerBase.getName());
                                } else {
                                    imageView.setImageBitmap(null);
                                    nameView.setText(R.string.noplayer);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the normal radio when the saved policy is 0 or missing, and the saudi radio for any
     * other value.
     */
    public void restorePlayers() {
        (DisplayUtils.getPreference(getContext().getApplicationContext(), "mPolicy", 0) == 0 ?
                normalPolicyRadio : saudiPolicyRadio).setChecked(true);
        try {
            // With no saved choice, the seats default to players 0, 11 and 19 in the factory list.
            topPlayer = PlayerFactory.getPlayers().get(DisplayUtils.getPreference(getContext().getApplicationContext(), "mTopPlayer", 0));
            leftPlayer = PlayerFactory.getPlayers().get(DisplayUtils.getPreference(getContext().getApplicationContext(), "mLeftPlayer", 11));
            rightPlayer = PlayerFactory.getPlayers().get(DisplayUtils.getPreference(getContext().getApplicationContext(), "mRightPlayer", 19));
        } catch (Exception e) {
            // If any lookup throws, for example when a saved or default index is outside the list,
            // all three seats are reset to the first three players, even those that had loaded.
            topPlayer = PlayerFactory.getPlayers().get(0);
            leftPlayer = PlayerFactory.getPlayers().get(1);
            rightPlayer = PlayerFactory.getPlayers().get(2);
            e.printStackTrace();
        }
        // Rebinds every slot on each resume, so the displayed seats always match the static
        // fields.
        bindPlayerSlot(topPlayer, topLayout);
        bindPlayerSlot(leftPlayer, leftLayout);
        bindPlayerSlot(rightPlayer, rightLayout);
    }
}
