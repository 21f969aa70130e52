/*
 * Tracks screen lock and unlock broadcasts in static flags. A screen-off sets IS_LOCK and clears
 * IS_UNLOCK, so a user-present event counts only after a lock. Once both are seen, IS_NEED_RELOAD
 * is raised and both flags reset. This class never clears IS_NEED_RELOAD.
 */
package com.dalbelio.doodleeverything;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GameUnlockReceiver extends BroadcastReceiver {
    private static final String TAG = "GameUnlockReceiver";
    public static boolean IS_UNLOCK = false;
    public static boolean IS_LOCK = false;
    public static boolean IS_NEED_RELOAD = false;
    
    // Once a lock and an unlock have been seen, sets IS_NEED_RELOAD and resets both flags
    private static void setNeedReload() {
        if(IS_LOCK && IS_UNLOCK) { 
            IS_NEED_RELOAD = true;
            IS_LOCK = false;
            IS_UNLOCK = false;
        }
    }
  
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(android.content.Intent.ACTION_USER_PRESENT)) {
            IS_UNLOCK = true;
        } else if (action.equals(android.content.Intent.ACTION_SCREEN_OFF)) {
            IS_UNLOCK = false;
            IS_LOCK = true;
        }
        
        setNeedReload();
    }
}
