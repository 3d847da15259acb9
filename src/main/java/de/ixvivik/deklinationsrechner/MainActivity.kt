/*
 * Shows one screen that turns typed latitude and longitude into a UTM zone, magnetic declination,
 * grid convergence and their total, with a live compass beside them. Pressing the button parses
 * both fields and calls NavigationMath.calculate. It stores either the result or the refusal
 * message, and the texts below format that through FormatUtil. One CompassSensorListener,
 * registered when the screen is first composed, writes heading, instability, movement, field
 * strength and accuracy into remembered MutableStates, and each change there recomposes the texts
 * that read them. updateFromRotationMatrix turns a rotation matrix into the heading and keeps its
 * history in Ref holders that the caller owns, so it persists between events.
 */
package de.ixvivik.deklinationsrechner

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Passes itself to the screen, which needs it for the sensor service and, through the listener,
 * for the display rotation.
 */
class MainActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContent { DeclinationScreen(this) }
	}
}

@Composable
private fun DeclinationScreen(activity: MainActivity) {
	var latitude by remember { mutableStateOf("") }
	var longitude by remember { mutableStateOf("") }
	// Only the button writes these two: after a press exactly one of them is non-null, and before
	// the first press both are null.
	var result by remember { mutableStateOf<NavigationMath.Result?>(null) }
	var error by remember { mutableStateOf<String?>(null) }
	// Handed to the listener and written from sensor callbacks; heading starts at 0, so "Kompass:
	// 0,0°" shows before any reading arrives.
	val heading = remember { mutableStateOf(0f) }
	val unstable = remember { mutableStateOf(false) }
	val movementScore = remember { mutableStateOf(0f) }
	val magneticField = remember { mutableStateOf<Float?>(null) }
	// SENSOR_STATUS_NO_CONTACT matches no branch of accuracyText, so accuracy reads "unbekannt"
	// until a sensor reports one.
	val accuracy = remember { mutableIntStateOf(SensorManager.SENSOR_STATUS_NO_CONTACT) }

	// Keyed on Unit, so registration happens once per composition of the screen and is not redone
	// on recomposition.
	DisposableEffect(Unit) {
		val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		// Every array and Ref is new here, so each new screen starts with no previous heading and
		// zeroed counters.
		val listener = CompassSensorListener(
			FloatArray(9), Ref.ObjectRef(), FloatArray(3), Ref.BooleanRef(), Ref.BooleanRef(), FloatArray(3),
			Ref.ObjectRef(), FloatArray(3), activity, Ref.ObjectRef(), Ref.IntRef(), Ref.LongRef(),
			unstable, heading, movementScore, magneticField, accuracy
		)
		// A sensor type the device lacks gives null and is skipped, so the screen still runs on
		// the sensors that exist.
		for (type in intArrayOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
			sensorManager.getDefaultSensor(type)?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
		}
		// The object returned here is what DisposableEffect runs when the screen leaves
		// composition.
		SensorListenerDisposer(sensorManager, listener)
	}

	Column {
		Image(painterResource(R.drawable.app_symbol), "Deklinationsrechner")
		Text("Deklinationsrechner")
		OutlinedTextField(latitude, { latitude = it }, label = { Text("Breitengrad (Dezimalgrad)") })
		OutlinedTextField(longitude, { longitude = it }, label = { Text("Längengrad (Dezimalgrad)") })
		Button(onClick = {
			try {
				// A field that is no number goes in as NaN, which calculate refuses.
				result = NavigationMath.calculate(parseDegrees(latitude), parseDegrees(longitude))
				// The old message is cleared only after calculate succeeds.
				error = null
			} catch (e: IllegalArgumentException) {
				// A refused input also drops the previous result, so no stale figures stand beside
				// the message.
				result = null
				error = e.message
			}
		}) {
			Text("Berechnen")
		}
		error?.let { Text(it) }
		result?.let {
			// For 48,137 and 11.575 this shows "48,13700° N / 11,57500° O", the maps line
			// "48.13700, 11.57500" and zone 32U.
			Text("Punkt: " + FormatUtil.coordDe(it.lat, it.lon))
			Text("Für Karten-Apps: " + FormatUtil.coordMaps(it.lat, it.lon))
			Text("UTM-Zone: ${it.zone}${it.letter}")
			Text("Deklination: " + FormatUtil.signedDeg(it.declination))
			Text("Gitterkonvergenz: " + FormatUtil.signedDeg(it.convergence))
			Text("Gesamt: " + FormatUtil.signedDeg(it.total))
		}
		Text("Kompass: " + FormatUtil.absDeg(heading.value.toDouble()))
		if (unstable.value) Text("Achtung: Kompass unruhig, Gerät ruhig halten und von Metall fernhalten.")
		// Null until the first magnetic reading, shown as a dash; Locale.GERMANY writes 50 as
		// "50,0 µT".
		Text("Magnetfeld: " + (magneticField.value?.let { String.format(Locale.GERMANY, "%.1f µT", it) } ?: "–"))
		Text("Genauigkeit: " + accuracyText(accuracy.intValue))
		// "%.0f" rounds to whole units, so 11.5 is shown as 12.
		Text("Bewegung: " + String.format(Locale.GERMANY, "%.0f", movementScore.value))
		Image(painterResource(R.drawable.team_survival_logo), "Team Survival Logo")
		Image(painterResource(R.drawable.team_survival_symbol), "Team Survival Symbol")
	}
}

/** Reads decimal degrees with a point or, as the screen prints them, a comma. */
private fun parseDegrees(text: String): Double = text.trim().replace(',', '.').toDoubleOrNull() ?: Double.NaN

/**
 * Any status not listed here, including the initial SENSOR_STATUS_NO_CONTACT, falls to
 * "unbekannt".
 */
private fun accuracyText(accuracy: Int): String = when (accuracy) {
	SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "hoch"
	SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "mittel"
	SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "niedrig"
	SensorManager.SENSOR_STATUS_UNRELIABLE -> "unzuverlässig"
	else -> "unbekannt"
}

/**
 * Called with a fresh rotation matrix for each reading; orientation is scratch space, and the
 * three Ref holders carry state from one call to the next.
 */
fun updateFromRotationMatrix(
	rotationMatrix: FloatArray,
	orientation: FloatArray,
	activity: MainActivity,
	lastRawHeading: Ref.ObjectRef<Float?>,
	unstableCount: Ref.IntRef,
	lastUiUpdateMs: Ref.LongRef,
	unstableState: MutableState<Boolean>,
	headingState: MutableState<Float>
) {
	// Fills orientation[0] with the azimuth in radians.
	SensorManager.getOrientation(rotationMatrix, orientation)
	// The azimuth (-180 to 180) is the heading of the device's top edge; each quarter turn of the
	// display turns the screen's top a further 90 degrees clockwise.
	@Suppress("DEPRECATION")
	val rotation = activity.windowManager.defaultDisplay.rotation
	// Adding 360 before the modulo keeps the result at or above 0, because Kotlin's % keeps the
	// sign of the dividend. Example: azimuth 0 with the display at ROTATION_90 (value 1) gives (0
	// + 90 + 360) % 360 = 90; azimuth -90 at ROTATION_90 gives 0.
	val raw = (Math.toDegrees(orientation[0].toDouble()).toFloat() + rotation * 90f + 360f) % 360f

	// The first reading has no predecessor, so the counter is left alone.
	lastRawHeading.element?.let { previous ->
		// Measured across north, so 359 to 1 is a jump of 2. Jumps above 8 count up, calm readings
		// count down; the count stays within 0 to 10 and from 3 on the heading is unstable.
		val jump = abs((raw - previous + 540f) % 360f - 180f)
		unstableCount.element = if (jump > 8f) (unstableCount.element + 1).coerceAtMost(10) else (unstableCount.element - 1).coerceAtLeast(0)
		// Three large jumps in a row from a count of 0 reach 3 and mark the heading unstable; one
		// calm reading then brings it back to 2 and clears the flag.
		unstableState.value = unstableCount.element >= 3
	}
	// Stored on every call, even when the display is not updated, so each jump compares
	// consecutive readings.
	lastRawHeading.element = raw

	// The shown heading changes at most every 100 ms.
	val now = SystemClock.uptimeMillis()
	// A fresh LongRef holds 0, so the first reading shows as soon as uptime has passed 100 ms.
	if (now - lastUiUpdateMs.element >= 100) {
		headingState.value = raw
		lastUiUpdateMs.element = now
	}
}
