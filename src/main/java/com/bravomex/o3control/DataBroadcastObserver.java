package com.bravomex.o3control;

import java.util.Observable;

// Observable to broadcast data to observers
public class DataBroadcastObserver extends Observable
{
        public static final String TAG = "DataBroadcastObserver";

        // triggerObservers(String data)
        // Sends notification to observers with the data
        public void triggerObservers(String data)
        {
                // Without setChanged, notifyObservers does nothing and observers are never called.
                setChanged();
                notifyObservers(data);
        }
}
