/*
 * Unpacks each Message's obj as a Bundle and, by its what code (101, 102 or 103), calls a matching
 * static method of s with the stored owner.
 */
package com.huawei.hms.update.e;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class t extends Handler {
    final s a;

    t(s owner) {
        this.a = owner;
    }

    @Override
    public void handleMessage(Message message) {
        Bundle bundle = (Bundle) message.obj;
        switch (message.what) {
            case 101:
                s.access$6500(this.a, bundle);
                return;
            case 102:
                s.access$6800(this.a, bundle);
                return;
            case 103:
                s.access$6900(this.a, bundle);
                return;
            // Any other what code is ignored.
            default:
                return;
        }
    }
}
