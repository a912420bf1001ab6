// Stand-in for Huawei's update class s: Huawei's SDK is served by no reachable registry.
// It creates its Handler t and keeps the Bundle that t hands it for messages 101, 102 and 103.
package com.huawei.hms.update.e;

import android.os.Bundle;

public class s {
    final t handler = new t(this);
    Bundle bundle101;
    Bundle bundle102;
    Bundle bundle103;

    static void access$6500(s owner, Bundle bundle) {
        owner.bundle101 = bundle;
    }

    static void access$6800(s owner, Bundle bundle) {
        owner.bundle102 = bundle;
    }

    static void access$6900(s owner, Bundle bundle) {
        owner.bundle103 = bundle;
    }
}
