/*
 * Builds the controller with Robolectric and runs create and bind on it. It then checks that a
 * direct onBind call yields no binder and that the application holds no registered broadcast
 * receivers, and finally destroys the service.
 */
package com.symbol.osx.securestorage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Hosts the service as Android does: the licence check refuses this device. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageControllerStartTest {
    @Test
    public void unauthenticatedServiceBindsToNullAndWatchesNothing() {
        ServiceController<SecureStorageController> controller = Robolectric.buildService(SecureStorageController.class).create().bind();

        assertNull(controller.get().onBind(new Intent()));
        // The shadow application records each receiver registered through it, so an empty list
        // means creating the service registered none.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        controller.destroy();
    }
}
