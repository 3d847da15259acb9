/*
 * Turns Android sensor events into compass state shared with Compose. A rotation-vector event
 * gives the rotation matrix directly. Accelerometer and magnetometer events are low-pass filtered
 * into the gravity and geomagnetic arrays, and once both kinds have arrived, each new reading
 * rebuilds the matrix from them. Every path passes the matrix to updateFromRotationMatrix along
 * with the heading state. Large jumps between consecutive raw readings add to a capped movement
 * score, and the magnetometer also keeps a smoothed field strength. All arrays and refs are passed
 * in, so the caller owns them and they persist across events.
 */
package de.ixvivik.deklinationsrechner

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

class CompassSensorListener(
	private val rotationMatrix: FloatArray,
	private val lastAcceleration: Ref.ObjectRef<FloatArray?>,
	private val gravity: FloatArray,
	private val hasGravity: Ref.BooleanRef,
	private val hasMagnetic: Ref.BooleanRef,
	private val geomagnetic: FloatArray,
	private val lastMagnetic: Ref.ObjectRef<FloatArray?>,
	private val orientation: FloatArray,
	private val activity: MainActivity,
	private val lastRawHeading: Ref.ObjectRef<Float?>,
	private val unstableCount: Ref.IntRef,
	private val lastUiUpdateMs: Ref.LongRef,
	private val unstableState: MutableState<Boolean>,
	private val headingState: MutableState<Float>,
	private val movementScoreState: MutableState<Float>,
	private val magneticFieldState: MutableState<Float?>,
	private val accuracyState: MutableIntState
) : SensorEventListener {
	override fun onSensorChanged(event: SensorEvent) {
		when (event.sensor.type) {
			Sensor.TYPE_ROTATION_VECTOR -> {
				// The fused rotation vector yields the rotation matrix directly.
				SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
				updateFromRotationMatrix(rotationMatrix, orientation, activity, lastRawHeading, unstableCount, lastUiUpdateMs, unstableState, headingState)
			}

			Sensor.TYPE_ACCELEROMETER -> {
				// Accumulate a movement score from changes in acceleration.
				lastAcceleration.element?.let { previous ->
					val delta = sqrt(
						(event.values[0] - previous[0]) * (event.values[0] - previous[0]) +
							(event.values[1] - previous[1]) * (event.values[1] - previous[1]) +
							(event.values[2] - previous[2]) * (event.values[2] - previous[2])
					)
					// Only jumps above 1 between consecutive raw readings count. Each adds at most
					// 8, and the total stops at 10,000: a delta of 3 adds 3, a delta of 20 adds 8.
					if (delta > 1f) {
						movementScoreState.value = (movementScoreState.value + delta.coerceAtMost(8f)).coerceAtMost(10_000f)
					}
				}
				lastAcceleration.element = floatArrayOf(event.values[0], event.values[1], event.values[2])

				// Exponential low-pass filter where each new reading weighs 0.14, so a stored 0
				// facing a steady 9.8 reaches about 1.37 after one event.
				for (i in 0..2) gravity[i] = gravity[i] * 0.86f + event.values[i] * 0.14f
				hasGravity.element = true
				// The matrix is only rebuilt once both filtered vectors exist. getRotationMatrix
				// returns false when it cannot build one, and then the heading is left unchanged.
				if (hasMagnetic.element && SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
					updateFromRotationMatrix(rotationMatrix, orientation, activity, lastRawHeading, unstableCount, lastUiUpdateMs, unstableState, headingState)
				}
			}

			Sensor.TYPE_MAGNETIC_FIELD -> {
				val current = sqrt(
					event.values[0] * event.values[0] +
						event.values[1] * event.values[1] +
						event.values[2] * event.values[2]
				)
				// The first reading seeds the smoothed strength, and later readings blend 82% old
				// with 18% new.
				magneticFieldState.value = magneticFieldState.value
					?.let { old -> old * 0.82f + current * 0.18f }
					?: current

				lastMagnetic.element?.let { previous ->
					val delta = sqrt(
						(event.values[0] - previous[0]) * (event.values[0] - previous[0]) +
							(event.values[1] - previous[1]) * (event.values[1] - previous[1]) +
							(event.values[2] - previous[2]) * (event.values[2] - previous[2])
					)
					if (delta > 2f) {
						// Magnetic jumps count only above 2, scaled by 0.35 and capped at 5 each,
						// so a delta of 10 adds 3.5.
						movementScoreState.value = (movementScoreState.value + (delta * 0.35f).coerceAtMost(5f)).coerceAtMost(10_000f)
					}
				}
				lastMagnetic.element = floatArrayOf(event.values[0], event.values[1], event.values[2])

				for (i in 0..2) geomagnetic[i] = geomagnetic[i] * 0.86f + event.values[i] * 0.14f
				hasMagnetic.element = true
				if (hasGravity.element && SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
					updateFromRotationMatrix(rotationMatrix, orientation, activity, lastRawHeading, unstableCount, lastUiUpdateMs, unstableState, headingState)
				}
			}
		}
	}

	override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
		// Only the magnetometer and rotation vector report accuracy into the shared state, and
		// accelerometer accuracy is ignored.
		if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD || sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
			accuracyState.intValue = accuracy
		}
	}
}
