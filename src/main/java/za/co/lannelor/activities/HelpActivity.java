/*
 * Shows a static help screen, choosing the tablet or phone layout once in onCreate from
 * DeviceType's check on this activity.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.os.Bundle;

import za.co.lannelor.util.DeviceType;
import za.co.lannelor.wmagazine.R;

public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceType.isTabletDevice(this)) {
        	setContentView(R.layout.help_tablet);
        } else {
        	setContentView(R.layout.help_phone);
        }
    }


}
