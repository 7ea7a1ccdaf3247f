// Stand-in for the Google Play billing service (Google Play is not reachable here): a Service
// whose binder is a BillingStandIn, for an app or test that binds to it.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingStandInService extends Service {
    private final BillingStandIn mBinder = new BillingStandIn();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
