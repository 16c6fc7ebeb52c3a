/*
 * Shadows every BroadcastReceiver, so Robolectric's delivery passes through onReceive here before
 * the real receiver sees it. A broadcast whose intent names a component is passed on only when the
 * receiver's class name matches. A broadcast with no component reaches every matching receiver, as
 * before.
 */
package lt.lanlelin.protegus_opensee;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Robolectric hands a broadcast naming its component to every receiver whose filter matches;
 * Android hands it to that component alone, as this does. Both widget providers take
 * APPWIDGET_UPDATE, and each sends it to itself.
 */
@Implements(BroadcastReceiver.class)
public class ExplicitBroadcasts extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver real;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        ComponentName target = intent.getComponent();
        // The match is by exact runtime class name, so a subclass of the named receiver is skipped
        // as well.
        if (target == null || target.getClassName().equals(real.getClass().getName())) {
            super.onReceive(context, intent, abort);
        }
    }
}
