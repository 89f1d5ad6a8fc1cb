/*
 * Shows the app's single screen: an activity whose whole content is a FlatEarthClockView built in
 * code, with no layout resource.
 */
package com.norrolix.flat_earth_clock.free;

import android.app.Activity;
import android.os.Bundle;

import com.norrolix.flat_earth_clock.widget.FlatEarthClockView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FlatEarthClockView(this));
    }
}
