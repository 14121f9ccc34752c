/*
 * Taps Start listening with nothing granted and checks which permissions the activity asked for.
 * It then answers with denials by calling the activity's result callback directly. The activity is
 * expected to explain the refusal in an alert dialog and to start no service.
 */
package com.solvanex.quarorio

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MicrophoneRefusedTest {

    @Test
    fun refusedMicrophoneShowsWhyAndStartsNothing() {
        val activity = launch()
        activity.tap("Start listening")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            asked.requestedPermissions.toList())

        // Robolectric does not answer permission requests by itself, so the denial is delivered by
        // hand with the same request code and permission list.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message.startsWith("The microphone is not allowed"))
        assertNull(shadowOf(app).nextStartedService)
    }
}
