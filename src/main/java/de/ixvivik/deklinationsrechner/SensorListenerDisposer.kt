/*
 * Stops the compass listener's sensor updates by unregistering it when the owning Compose
 * DisposableEffect is disposed.
 */
package de.ixvivik.deklinationsrechner

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class SensorListenerDisposer(
	private val sensorManager: SensorManager,
	private val listener: CompassSensorListener
) : DisposableEffectResult {
	override fun dispose() {
		sensorManager.unregisterListener(listener)
	}
}
