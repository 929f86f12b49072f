/*
 * Displays the not-in-proximity screen by inflating its layout; nothing else runs beyond setting
 * the content view.
 */
package com.bravomex.o3control;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotInProximityActivity extends AppCompatActivity {

    // Application data access
    ApplicationData mAppData;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_not_in_proximity );
    }
}
