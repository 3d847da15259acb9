/*
 * Drives a CompassSensorListener wired like the screen's, but it keeps its own handles on the
 * heading-history holders and on every MutableState so the asserts can read them. send feeds
 * events built by Robolectric's SensorEventBuilder. turnTo skips the listener, advances the main
 * looper by 100 ms and calls updateFromRotationMatrix directly, sharing the same holders. So
 * listener events and direct calls build one heading history, and each test starts from fresh
 * state because JUnit creates a new instance per test.
 */
package de.ixvivik.deklinationsrechner

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Surface
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDisplay
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CompassSensorListenerTest {
	/**
	 * A real launched activity is needed because updateFromRotationMatrix reads the display
	 * rotation through its window manager.
	 */
	private val activity = launch().get()
	private val unstable = mutableStateOf(false)
	private val heading = mutableStateOf(0f)
	private val movementScore = mutableStateOf(0f)
	private val magneticField = mutableStateOf<Float?>(null)
	/**
	 * No accuracy sent in these tests is -1, so an unchanged value shows that an event was
	 * ignored.
	 */
	private val accuracy = mutableIntStateOf(-1)
	private val lastRawHeading = Ref.ObjectRef<Float?>()
	private val unstableCount = Ref.IntRef()
	private val lastUiUpdateMs = Ref.LongRef()
	/**
	 * The three holders passed tenth to twelfth are the ones turnTo also hands to
	 * updateFromRotationMatrix.
	 */
	private val listener = CompassSensorListener(
		FloatArray(9), Ref.ObjectRef(), FloatArray(3), Ref.BooleanRef(), Ref.BooleanRef(), FloatArray(3), Ref.ObjectRef(),
		FloatArray(3), activity, lastRawHeading, unstableCount, lastUiUpdateMs, unstable, heading, movementScore, magneticField, accuracy
	)

	private fun send(type: Int, vararg values: Float) =
		listener.onSensorChanged(SensorEventBuilder.newBuilder(sensor(type), values).build())

	/** 100 ms on, turns a device lying flat so that its top edge is at [azimuth] degrees. */
	private fun turnTo(azimuth: Double) {
		// Advancing the paused looper moves SystemClock forward too, so the 100 ms gate in
		// updateFromRotationMatrix lets the new heading through.
		shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100))
		// Rotation vector for a turn of -azimuth about the upward z axis; for azimuth 90, half is
		// -π/4, which gives (0, 0, -0.7071, 0.7071), the same east-facing vector MainActivityTest
		// sends.
		val half = Math.toRadians(-azimuth) / 2
		val matrix = FloatArray(9)
		SensorManager.getRotationMatrixFromVector(matrix, floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat()))
		updateFromRotationMatrix(matrix, FloatArray(3), activity, lastRawHeading, unstableCount, lastUiUpdateMs, unstable, heading)
	}

	@Test
	fun gravityAndMagneticFieldGiveTheHeading() {
		// Gravity alone gives no heading; one appears only once a magnetic reading follows.
		send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
		assertNull(lastRawHeading.element)
		// Magnetic north lies along the device's -x axis, so its top edge points east.
		send(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f)
		assertEquals(90f, heading.value, 0.01f)
	}

	@Test
	fun movementScoreIgnoresNoiseAndIsCapped() {
		// A change of 0.5 in acceleration leaves the score at 0, while a jump of 20 lifts it to 8.
		send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
		send(Sensor.TYPE_ACCELEROMETER, 0.5f, 0f, 9.81f)
		assertEquals(0f, movementScore.value)
		send(Sensor.TYPE_ACCELEROMETER, 20f, 0f, 9.81f)
		assertEquals(8f, movementScore.value)
		// For the field, a change of 1.5 adds nothing, a change of 10 adds 3.5 and a change of 100
		// adds only 5 more.
		send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f)
		send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 31.5f, -40f)
		assertEquals(8f, movementScore.value)
		send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 41.5f, -40f)
		assertEquals(11.5f, movementScore.value, 0.001f)
		send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 141.5f, -40f)
		assertEquals(16.5f, movementScore.value, 0.001f)
		// Set just below the ceiling so that one more event shows the score stops at 10 000.
		movementScore.value = 9_999f
		send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
		assertEquals(10_000f, movementScore.value)
	}

	@Test
	fun magneticFieldStartsWithItsFirstReadingThenBlends() {
		send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f)
		// The magnitude of (0, 30, -40) is 50; the next reading of 100 moves it to 59, which is 9
		// of the 50 difference.
		assertEquals(50f, magneticField.value!!, 0.001f)
		send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, -100f)
		assertEquals(59f, magneticField.value!!, 0.001f)
	}

	@Test
	fun onlyMagneticAndRotationAccuracyCounts() {
		// Accelerometer accuracy is ignored, so the value stays -1.
		listener.onAccuracyChanged(sensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
		assertEquals(-1, accuracy.intValue)
		listener.onAccuracyChanged(sensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_ACCURACY_LOW)
		assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_LOW, accuracy.intValue)
		listener.onAccuracyChanged(sensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
		assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, accuracy.intValue)
	}

	@Test
	fun jumpsAcrossNorthAreSmallAndRepeatedJumpsAreUnstable() {
		// From 359 to 1 the jump is 2, so the counter stays 0, and the 100 ms wait lets 1 be
		// shown.
		turnTo(359.0)
		turnTo(1.0)
		assertEquals(1f, heading.value, 0.01f)
		assertEquals(0, unstableCount.element)
		// Three 90-degree jumps take the counter to 3.
		for (azimuth in listOf(90.0, 180.0, 270.0)) turnTo(azimuth)
		assertTrue(unstable.value)
		// A repeat of 270 is a jump of 0, which takes the counter back to 2, below the threshold.
		turnTo(270.0)
		assertFalse(unstable.value)
	}

	@Test
	fun headingIsTurnedByTheDisplayAndShownAtMostEvery100Ms() {
		// At ROTATION_90 an azimuth of 0 becomes a heading of 90.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
		turnTo(0.0)
		assertEquals(90f, heading.value, 0.01f)
		val matrix = FloatArray(9)
		SensorManager.getRotationMatrixFromVector(matrix, floatArrayOf(0f, 0f, 0f, 1f))
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0)
		// With no looper advance, less than 100 ms has passed, so the shown heading stays 90 while
		// the raw value (identity rotation, ROTATION_0) records 0.
		updateFromRotationMatrix(matrix, FloatArray(3), activity, lastRawHeading, unstableCount, lastUiUpdateMs, unstable, heading)
		assertEquals(90f, heading.value, 0.01f)
		assertEquals(0f, lastRawHeading.element!!, 0.01f)
	}
}
