package com.bravomex.o3control;

import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

// TriggerEventListener is a base class for specifying parameters events from a
// corresponding sensor which support single shot triggers. You can register and
// unregister a trigger with the SensorManager, e.g. for significant motions.
public class MotionTriggerEventListener extends TriggerEventListener {

    // Application data access
    private ApplicationData mAppData;

    public static final String TAG = "App Motion Trigger";

    MotionTriggerEventListener( ApplicationData appData ) {
        mAppData = appData;
    }

    @Override
    public void onTrigger( TriggerEvent event ) {
        // event.values[0] value will be set to 1.0
        if ( event.values[0] == 1.0f ) {
            // Only restart scan if no activity is currently running
            if ( mAppData.isActivityRunning() == false ) {
                mAppData.restartScan();
                mAppData.mCountMotionTrigger++;
            }
        }
    }
}
