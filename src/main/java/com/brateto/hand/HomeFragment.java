package com.brateto.hand;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
     * Each tap creates a new fragment and passes it with R.id.framelayout to a new getActivity().getSupportFragmentManager().beginTransaction()
     * transaction. No fragment instance is reused between taps.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.fragment_home, container, false);
        aiLayout = view.findViewById(R.id.linearlauout_ai);
        bluetoothLayout = view.findViewById(R.id.linearlauout_bluetooth);
        internetLayout = view.findViewById(R.id.linearlauout_internet);

        // Goes straight to PlayerSelectionFragment, which the Bluetooth flow also opens, but with
        // no Bluetooth players, since onResume() clears them.
        aiLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlayerSelectionFragment selectionFragment = new PlayerSelectionFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.framelayout, selectionFragment);
                transaction.addToBackStack(null); // To Can Reuse
                transaction.commit();
            }
        });

        bluetoothLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BluetoothFragment bluetoothFragment = new BluetoothFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.framelayout, bluetoothFragment);
                transaction.addToBackStack(null); // To Can Reuse
                transaction.commit();
            }
        });

        internetLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InternetGameFragment internetGameFragment = new InternetGameFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.framelayout, internetGameFragment);
                transaction.addToBackStack(null); // To Can Reuse
                transaction.commit();
            }
        });
        AdView adView = view.findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest.Builder request = new com.google.android.gms.ads.AdRequest.Builder();
        adView.loadAd(request.build());
        return view;
    }


    /**
     * Clears the Bluetooth players before calling super.onResume(), so any players from an earlier
     * Bluetooth session are dropped each time this runs.
     */
    @Override
    public void onResume()
    {
        PlayerFactory.resetBluetoothPlayers();
        super.onResume();
    }
}
