/*
 * Base fragment that logs the configured Beijing and area time zones when created. On resume it
 * stops ProjectTryUseUtil's timer and then calls updateToken, and on pause it only stops that
 * timer.
 */
package belmevel.android;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import belmevel.android.util.ProjectTryUseUtil;

class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        errorlog.writelog("BeiJingTimeZone=>" + StaticConfig.BeiJingTimeZone + "\nAreaTimeZone=>" + StaticConfig.AreaTimeZone);

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        Log.d("BaseFragment", "onResume");
        // The timer is stopped before updateToken runs.
        ProjectTryUseUtil.stopTimer();
        ProjectTryUseUtil.updateToken();
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("BaseFragment", "onPause");
        ProjectTryUseUtil.stopTimer();
        super.onPause();
    }
}
