/*
 * Hosts the app's fragments in R.id.framelayout, starting with HomeFragment, and keeps the
 * settings widgets in step with stored preferences. On first creation, loadSettings(true) copies
 * the stored values into the Settings singleton and onto the switches and seek bar. Only after
 * that are the listeners attached, and each change writes its preference and calls
 * loadSettings(false) to refresh Settings without touching the widgets. onBackPressed asks for
 * confirmation before leaving a started game and otherwise pops the back stack or falls back to
 * the default behavior. The share and rate buttons send a plain-text share intent and open the
 * store page.
 */
package com.brateto.hand;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brateto.hand.settings.AppRater;
import com.brateto.hand.settings.DisplayUtils;
import com.brateto.hand.settings.Settings;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity
{
    Switch mMuteSettingsSW;
    Switch mSmartHelperSW;
    Switch mThrowByDraggingSW;
    SeekBar mGameSpeedSB;

    @Override
    public void onBackPressed()
    {
        // Takes the first fragment in the manager's list, which assumes at least one is attached,
        // as onCreate arranges by adding HomeFragment. get(0) throws on an empty list.
        Fragment fragment = getSupportFragmentManager().getFragments().get(0);
        if (fragment instanceof GameFragment)
        {
            GameFragment gameFragment = (GameFragment) fragment;
            // Only a started game asks for confirmation. A GameFragment whose game has not started
            // falls through to getSupportFragmentManager().popBackStack().
            if (gameFragment.isGameStarted())
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the yes button leaves the game and may show the rate prompt. The no
                        // button just closes the dialog and leaves the game in place.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            MainActivity.this.getSupportFragmentManager().popBackStack();
                            AppRater.showRatePromptIfDue(MainActivity.this);
                        }
                    }
                };
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage("هل تريد الخروج من اللعبة").setPositiveButton("نعم", dialogClickListener).setNegativeButton("لا", dialogClickListener).show();
                return;
            }
        }
        else if(getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            // Not a game fragment and nothing on the back stack, so the default handling applies
            // and the activity finishes.
            super.onBackPressed();
            return;
        }
        // Reached for a game that has not started, or for any other fragment while back stack
        // entries exist.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Initializes the Mobile Ads SDK before the home fragment, which loads a banner, is
        // committed.
        MobileAds.initialize(this);

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null)
        {
            HomeFragment homeFragment = new HomeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.framelayout, homeFragment);
            transaction.commit();
        }

        mSmartHelperSW = findViewById(R.id.switch_settings_helper);
        mMuteSettingsSW = findViewById(R.id.switch_settings_mute);
        mThrowByDraggingSW = findViewById(R.id.switch_settings_move_to_throw);
        mGameSpeedSB = findViewById(R.id.seekbar_settings_game_speed);
        final ImageButton imagebutton_share = findViewById(R.id.imagebutton_share);
        final ImageButton imagebutton_rating = findViewById(R.id.imagebutton_rating);
        imagebutton_share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A plain-text share started directly, without a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "مرحبا... انصحك بتحميل هذه اللعبة: " +
                        "https://play.google.com/store/apps/details?id=com.brateto.hand");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        imagebutton_rating.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppRater.openStorePage(MainActivity.this);
            }
        });

        // Runs before any listener is attached, so the setChecked and setProgress calls inside it
        // don't fire listeners that would write values back.
        loadSettings(true);
        // Each stored key is the widget's field name, the speed bar's kept as "mGameSeedSB". These
        // keys must match the ones read in loadSettings.
        mThrowByDraggingSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                try
                {
                    DisplayUtils.setPreference(getApplicationContext(),
                            "mThrowByDraggingSW", isChecked ? 1 : 0);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // false refreshes only Settings. Passing true here would set the widgets again
                // from inside their own listener.
                loadSettings(false);
            }
        });
        mMuteSettingsSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                try
                {
                    DisplayUtils.setPreference(getApplicationContext(),
                            "mMuteSettingsSW", isChecked ? 1 : 0);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                loadSettings(false);
            }
        });
        mSmartHelperSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                try
                {
                    DisplayUtils.setPreference(getApplicationContext(),
                            "mSmartHelperSW", isChecked ? 1 : 0);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                loadSettings(false);
            }
        });
        mGameSpeedSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                try
                {
                    // Fires on each progress step while the bar is dragged, so every step is
                    // written and then reloaded.
                    DisplayUtils.setPreference(getApplicationContext(),
                            "mGameSeedSB", seekBar.getProgress());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                loadSettings(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
    }

    private void loadSettings(boolean isInit)
    {
        try
        {
            // These defaults apply when a key has never been written: dragging 1, mute 0, speed 3
            // and helper 1. On a first run, for example, the speed bar starts at progress 3.
            Settings.getInstance().setThrowByDragging(DisplayUtils.getPreference(getApplicationContext(),
                    "mThrowByDraggingSW", 1));

            Settings.getInstance().setMute(DisplayUtils.getPreference(getApplicationContext(),
                    "mMuteSettingsSW", 0));

            Settings.getInstance().setGameSpeed(DisplayUtils.getPreference(getApplicationContext(),
                    "mGameSeedSB", 3));

            Settings.getInstance().setSmartHelper(DisplayUtils.getPreference(getApplicationContext(),
                    "mSmartHelperSW", 1));

            // The widgets are set from Settings only during initialization. Reloads started by the
            // listeners skip this step so they don't re-enter their own listeners.
            if (isInit)
            {
                mThrowByDraggingSW.setChecked(Settings.getInstance().isThrowByDragging());
                // Only the value 1 shows as checked. Any other stored value shows as unchecked.
                mMuteSettingsSW.setChecked(Settings.getInstance().getMute() == 1);
                mSmartHelperSW.setChecked(Settings.getInstance().isSmartHelperEnabled());
                // If the stored speed is past the bar's maximum, SeekBar clamps it when the
                // progress is set.
                mGameSpeedSB.setProgress(Settings.getInstance().getGameSpeed());
            }

        }
        catch (Exception ex)
        {
            // Any exception is only printed, and the setters that ran before it stay applied.
            ex.printStackTrace();
        }
    }
}
