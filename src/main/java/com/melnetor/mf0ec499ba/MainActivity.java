package com.melnetor.mf0ec499ba;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// The app's start: hands the station settings to ConfigSingleton, starts PlayerService when opened
// from the launcher, and shows the fragment that the Intent asks for.
//
////////////////////////////////////////////////////////////////////////////////////////////////////
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ConfigSingleton.getInstance().loadSettings(getResources());
        // A recreated activity keeps its fragment, and the service is already running.
        if (savedInstanceState != null) {
            return;
        }
        String action = getIntent().getAction();
        Fragment fragment;
        if (PlayerService.INTENT_ALARM.equals(action)) {
            fragment = new SleepFragment();
        } else {
            fragment = new SongHistoryContentFragment();
        }
        // The service's own Intents open this activity while the service runs.
        if (!PlayerService.INTENT_ALARM.equals(action) && !PlayerService.INTENT_HISTORY.equals(action)
                && !PlayerService.ACTION_MAIN.equals(action)) {
            startService(new Intent(this, PlayerService.class).setAction(PlayerService.INTENT_START));
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
