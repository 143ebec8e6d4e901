package com.brateto.hand;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n;

import com.brateto.hand.game.player.PlayerFactory;
import com.google.android.gms.ads.AdView;

public class HomeFragment extends Fragment
{
    LinearLayout aiLayout;

    LinearLayout bluetoothLayout;

    LinearLayout internetLayout;

    public HomeFragment()
    {

    }

    /**
     * Each tap creates a new fragment and passes it with R.id.framelayout to a new g().e().a()
     * transaction. No fragment instance is reused between taps.
     */
    @Override
    public View a(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.fragment_home, container, false);
        aiLayout = view.findViewById(R.id.linearlauout_ai);
        bluetoothLayout = view.findViewById(R.id.linearlauout_bluetooth);
        internetLayout = view.findViewById(R.id.linearlauout_internet);

        // Goes straight to PlayerSelectionFragment, which the Bluetooth flow also opens, but with
        // no Bluetooth players, since R() clears them.
        aiLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlayerSelectionFragment selectionFragment = new PlayerSelectionFragment();
                n fragmentManager = g().e().a();
                fragmentManager.a(R.id.framelayout, selectionFragment);
                fragmentManager.a((String) null); // To Can Reuse
                fragmentManager.a();
            }
        });

        bluetoothLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BluetoothFragment bluetoothFragment = new BluetoothFragment();
                n fragmentManager = g().e().a();
                fragmentManager.a(R.id.framelayout, bluetoothFragment);
                fragmentManager.a((String) null); // To Can Reuse
                fragmentManager.a();
            }
        });

        internetLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InternetGameFragment internetGameFragment = new InternetGameFragment();
                n fragmentManager = g().e().a();
                fragmentManager.a(R.id.framelayout, internetGameFragment);
                fragmentManager.a((String) null); // To Can Reuse
                fragmentManager.a();
            }
        });
        AdView adView = view.findViewById(R.id.adView);
        com.google.android.gms.ads.d.a_2 request = new com.google.android.gms.ads.d.a_2();
        adView.a(request.a());
        return view;
    }


    /**
     * Clears the Bluetooth players before calling super.R(), so any players from an earlier
     * Bluetooth session are dropped each time this runs.
     */
    @Override
    public void R()
    {
        PlayerFactory.resetBluetoothPlayers();
        super.R();
    }
}
