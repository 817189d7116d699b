/*
 * Checks small shared helpers against the running app that AppTest starts: shell command output,
 * tel URIs, array building, permission requests, version strings, device feature checks and a
 * layout listener. Each assertion calls the helper directly and compares its result with a
 * literal.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;

import com.privibex.plugin.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import runtime.CollectionToArrayKt;

public class UtilitiesTest extends AppTest {
    @Test
    public void shellTelAndArrays() {
        // Each command's output ends in its own newline, and the outputs of the two commands are
        // joined in order.
        assertEquals("one\ntwo\n", new String(SystemUtils.instance.runShellCommands("echo one", "echo two")));
        // The '#' in a raw number is percent-encoded as %23, while a number that already starts
        // with "tel:" passes through unchanged.
        assertEquals("tel:%23123", SystemUtils.instance.buildTelUri("#123").toString());
        assertEquals("tel:55", SystemUtils.instance.buildTelUri("tel:55").toString());
        assertArrayEquals(new Object[] {"a", "b", "c", "d"},
                SystemUtils.instance.prependArray(new Object[] {"c", "d"}, "a", "b"));
        assertArrayEquals(new Object[] {1, 2, 3}, CollectionToArrayKt.toArray(Arrays.asList(1, 2, 3)));
        assertArrayEquals(new Object[0], CollectionToArrayKt.toArray(List.of()));
        Object[] target = {"x", "y", "z"};
        // The target has room to spare, so the element is copied in, the next slot is set to null
        // and "z" is left untouched, as Collection.toArray(T[]) requires.
        assertArrayEquals(new Object[] {1, null, "z"}, CollectionToArrayKt.toArray(List.of(1), target));
        // A one-slot target is too small for two elements, so a new array holding both is returned
        // instead.
        assertArrayEquals(new Object[] {1, 2}, CollectionToArrayKt.toArray(List.of(1, 2), new Object[1]));
    }

    @Test
    public void permissionsVersionsAndDeviceChecks() {
        // With CALL_PHONE already granted, the first request leaves nothing to ask for, so no
        // request is recorded. In the second request only the ungranted CAMERA is passed on.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Activity other = Robolectric.setupActivity(Activity.class);
        SystemUtils.instance.requestPermissions(other, Arrays.asList(Manifest.permission.CALL_PHONE), 4);
        assertNull(shadowOf(other).getLastRequestedPermission());
        SystemUtils.instance.requestPermissions(other,
                Arrays.asList(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA), 3);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(other).getLastRequestedPermission().requestedPermissions);

        assertEquals("11.1867", SystemUtils.instance.getVersionString());
        // The version name expected here is the part of the version string before the dot.
        assertEquals("11", SystemUtils.instance.getVersionName());

        // Support needs the touchscreen, camera and accelerometer features together, and the extra
        // HDMI CEC feature turns a supported device back into an unsupported one.
        assertFalse(DeviceIdentifier.INSTANCE.isSupportedDevice());
        for (String feature : Arrays.asList(PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_CAMERA,
                PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            shadowOf(activity.getPackageManager()).setSystemFeature(feature, true);
        }
        assertTrue(DeviceIdentifier.INSTANCE.isSupportedDevice());
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.hdmi.cec", true);
        assertFalse(DeviceIdentifier.INSTANCE.isSupportedDevice());
    }

    @Test
    public void contentIsResizedToTheVisibleFrame() {
        View content = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        int height = content.getRootView().getHeight();
        // Dispatching a global layout is what triggers the listener that sets the content view's
        // height to the root view's height.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(height, content.getLayoutParams().height);
    }
}
