/*
 * Tests QrScannerViewModel's rules at unit level by calling its methods directly with hand-built
 * GPS fixes. It covers version comparison, QR id extraction, the 10 s throttle, the repeated-code
 * refusal, the movement warning, and how a completed send trims the local queue. The queue is
 * written on an IO thread, so reads poll for about 2 s, and the main looper is drained after each
 * test.
 */
package com.Lantaren

import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class QrScannerViewModelRulesTest {
    private val vm = QrScannerViewModel(ApplicationProvider.getApplicationContext())
    /**
     * Every scan passes the same 10×10 bounding box.
     */
    private val box = Rect(0, 0, 10, 10)

    /** Runs what this test's state writes queued on the main looper (Compose's snapshot-apply dispatch) before
     *  Robolectric drops the queue: a dropped one leaves the sandbox's static AndroidUiDispatcher.Main stuck, and no
     *  later Compose test in this JVM gets global state changes applied. */
    @After
    fun runPendingMainLooperWork() = shadowOf(Looper.getMainLooper()).idle()

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // 8 m accuracy keeps the fix acceptable.
        latitude = lat; longitude = lon; accuracy = 8f
    }

    /** The queue is saved on an IO thread: waits until it holds [n] scans. */
    private fun pendingScans(n: Int): List<String> {
        var waited = 0
        // Polls up to 100 times at 20 ms, about 2 s, then returns whatever is queued so the
        // assertion shows any shortfall.
        while (vm.getPendingScans().size < n && waited++ < 100) Thread.sleep(20)
        return vm.getPendingScans().map { it.getString("qr_id") }
    }

    @Test
    fun versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers: 10 > 9, though "1.10" sorts before "1.9" as text.
        assertEquals(1, vm.compareVersions("1.10", "1.9"))
        assertEquals(-1, vm.compareVersions("1.0.0", "1.0.1"))
        // A missing part counts as 0, so 1.2 equals 1.2.0.
        assertEquals(0, vm.compareVersions("1.2", "1.2.0"))
        assertEquals(-1, vm.compareVersions("1.9.9", "2"))
    }

    @Test
    fun qrIdIsTheFirstIdPart() {
        // The ID part is found anywhere in the text.
        assertEquals("17", vm.extractQrId("NAME:Gate A,ID:17,X:2"))
        assertEquals("", vm.extractQrId("ID:"))
        // Text without an ID part yields UNKNOWN, while an empty ID yields "".
        assertEquals("UNKNOWN", vm.extractQrId("Gate A;0012345678"))
    }

    /** Offline, so each accepted scan is queued locally and nothing waits for the server. */
    @Test
    fun scansAreThrottledDeduplicatedAndWarnedWhenTheGuardBarelyMoved() {
        setOnline(false)

        vm.processQrWithLocation("ID:1", fix(35.7, 51.4), box)
        assertEquals(1, vm.scanCountToday.value)
        // The first fix has nothing to compare with, so the distance is 0.0 m and the warning
        // shows, yet the scan still counts.
        assertTrue(vm.errorMessage.value!!.startsWith("⚠️ هشدار: شما فقط 0.0 متر")) // first fix: nothing moved
        assertEquals(listOf("1"), pendingScans(1))

        vm.processQrWithLocation("ID:2", fix(35.7005, 51.4), box)
        // Within 10 s of an accepted scan any code is refused.
        assertEquals("⏳ لطفاً صبر کنید. امکان اسکن مجدد ظرف ۱۰ ثانیه وجود ندارد.", vm.errorMessage.value)
        assertEquals(1, vm.scanCountToday.value)

        // Moves the last scan time back past 10 s instead of waiting.
        vm.lastSuccessfulScanTime = System.currentTimeMillis() - 10_001 // the 10 s have passed
        vm.processQrWithLocation("ID:1", fix(35.7005, 51.4), box)
        // Repeating the last accepted code is refused with a different wait message, even after 10
        // s.
        assertTrue(vm.errorMessage.value!!.startsWith("⏳ لطفاً ۵ ثانیه صبر کنید"))
        assertEquals(1, vm.scanCountToday.value)

        vm.lastSuccessfulScanTime = System.currentTimeMillis() - 10_001
        vm.errorMessage.value = null
        // 0.0005° of latitude × about 111,195 m per degree ≈ 55.6 m.
        vm.processQrWithLocation("ID:2", fix(35.7005, 51.4), box) // about 55 m from the first fix
        // At about 55 m no movement warning appears.
        assertNull(vm.errorMessage.value)
        assertEquals(55.6f, vm.lastMovementDistance.value, 1f)
        assertEquals(2, vm.scanCountToday.value)

        assertEquals(listOf("1", "2"), pendingScans(2))
    }

    /** A full send drops the scans it sent once its 6 s message ends; a scan queued meanwhile stays. */
    @Test
    fun scanQueuedDuringTheSendMessageStaysQueued() {
        // MediaInfo(200, 0) lets the beep's MediaPlayer prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) } // a player for the beep
        vm.saveScanDataLocally("ID:1", fix(35.7, 51.4), box)
        pendingScans(1)
        // The outcome is handed a snapshot of the queue, which holds only ID:1, and it waits on
        // the main looper.
        vm.viewModelScope.launch { vm.showSendOutcome(true, vm.getPendingScans()) }
        // This scan is queued while the send message is still showing.
        vm.saveScanDataLocally("ID:2", fix(35.7, 51.4), box)
        assertEquals(listOf("1", "2"), pendingScans(2))

        // Advancing the main looper 6 s ends the message, and the sent scans are then removed.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        var waited = 0
        while (vm.getPendingScans().size == 2 && waited++ < 100) Thread.sleep(20) // the queue is rewritten on IO
        // Only the scans in the snapshot were removed, so ID:2 stays.
        assertEquals(listOf("2"), vm.getPendingScans().map { it.getString("qr_id") })
    }
}
