/*
 * Launches AppActivity under Robolectric and checks that onCreate publishes it as mActivity and as
 * GlobalObject's activity, and gives LocationMgr the system location service.
 */
package com.cocos.game;

import static org.junit.Assert.assertSame;

import android.content.Context;

import com.cocos.lib.GlobalObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launchesAndWiresItsParts() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);

        assertSame(activity, AppActivity.mActivity);
        assertSame(activity, GlobalObject.getActivity());
        assertSame(activity.getSystemService(Context.LOCATION_SERVICE), LocationMgr.locationManager);
    }
}
