/*
 * Sends messages 101, 102 and 103 through owner.handler, each with its own Bundle, plus one 104.
 * It runs the main looper until it is idle, then expects the very same Bundle objects in owner's
 * three fields.
 */
package com.huawei.hms.update.e;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STest {
    @Test
    public void handlerHandsMessages101To103ToOwner() {
        s owner = new s();
        Bundle b101 = new Bundle();
        Bundle b102 = new Bundle();
        Bundle b103 = new Bundle();
        owner.handler.obtainMessage(101, b101).sendToTarget();
        owner.handler.obtainMessage(102, b102).sendToTarget();
        owner.handler.obtainMessage(103, b103).sendToTarget();
        owner.handler.obtainMessage(104, new Bundle()).sendToTarget();
        // Robolectric keeps the sent messages queued on the main looper, and idle() dispatches
        // them all before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(b101, owner.bundle101);
        assertSame(b102, owner.bundle102);
        assertSame(b103, owner.bundle103);
    }
}
