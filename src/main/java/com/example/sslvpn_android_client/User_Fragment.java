/*
 * Shows the signed-in user's account and group in a list and handles logging out of the VPN.
 * Pressing exit asks for confirmation, shows a non-cancelable progress dialog, asks the shared
 * VPNServiceManager to stop, then starts a one-second timer. That timer polls the manager; once it
 * reports offline or five seconds have passed, the timer closes the host activity and opens
 * LoginActivity. onDestroy cancels the timer.
 */
package com.example.sslvpn_android_client;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.example.sslvpn_android_sdk.UserInfo;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class User_Fragment extends Fragment {
    private VPNServiceManager vpnserviceManager;
    private ProgressDialog progressDialog;
    private ListView lv;
    private Button exit;
    private Button setting;
    /**
     * Reused as scratch for each row; every row is a map holding one string under the key
     * MORE_TITLE.
     */
    Map<String, Object> item;
    List<Map<String, Object>> listItems;

    /**
     * Counts timer ticks since the last start; stopTimer resets it to zero.
     */
    private int alertTimerCount;
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * The timer is created up front, but stopTimer nulls it, so startTimer has to recreate it
     * after a stop.
     */
    public User_Fragment() {
        mTimer = new Timer();
        mTimerTask = null;
        alertTimerCount = 0;
    }

    /**
     * 启动定时器
     */
    private void startTimer(){
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    // Ticks run at 0, 1000, 2000 ms and so on, so the count is 5 on the sixth
                    // tick, about five seconds after start. That tick forces the return to login
                    // even if the service still reports online.
                    if (!vpnserviceManager.isOnline() || alertTimerCount == 5) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // getActivity() is null once the fragment is detached, and then nothing is
                        // finished or started.
                        if (getActivity() != null) {
                            getActivity().finish();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                    alertTimerCount++;
                }
            };
        }

        // The first tick runs at once, then every 1000 ms on the timer's own thread.
        if(mTimer != null && mTimerTask != null )
            mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * 停止定时器
     */
    private void stopTimer(){

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        alertTimerCount = 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        lv = view.findViewById(R.id.user_listView);
        exit = view.findViewById(R.id.exit1);
        setting = view.findViewById(R.id.setting);

        vpnserviceManager = VPNServiceManager.getVpnServiceManager();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.exiting));
        // Not cancelable, so the user cannot dismiss it while the service is stopping; the timer
        // task dismisses it.
        progressDialog.setCancelable(false);

        UserInfo u = vpnserviceManager.getUserInfo();
        listItems = new ArrayList<Map<String, Object>>();
        item = new HashMap<String, Object>();
        item.put("MORE_TITLE", getString(R.string.account) + u.getUsername());
        listItems.add(item);
        item = new HashMap<String, Object>();
        item.put("MORE_TITLE", getString(R.string.user_info_group) + u.getGroup_name());
        listItems.add(item);

        // Binds the MORE_TITLE value of each map to the view with id MORE_TITLE in the row layout.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), listItems, R.layout.more,
                new String[]{"MORE_TITLE"}, new int[]{R.id.MORE_TITLE});

        lv.setAdapter(simpleAdapter);

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.tip).setMessage(R.string.exit_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!progressDialog.isShowing())
                            progressDialog.show();
                        vpnserviceManager.stopService(getActivity());
                        // The stop is requested first and the timer only polls for its outcome;
                        // the timer is what leaves this screen.
                        startTimer();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),SettingActivity2.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending poll so it cannot finish an activity after the fragment is gone.
        stopTimer();
    }
}
