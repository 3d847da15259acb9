/*
 * Holds helpers that the other tests share: a depth-first walk over the view tree, a sensor
 * builder, a launcher-style start and a way to type coordinates and press the button. The tests
 * register three fake sensors with the shadow SensorManager before launching, so the screen's
 * getDefaultSensor calls find them and the screen registers its listener. They then check the
 * screen through the android.widget views that the Compose stubs produce.
 */
package de.ixvivik.deklinationsrechner

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.SensorBuilder

/**
 * The parent comes before its children in depth-first order, so texts appear in screen order.
 */
internal fun views(view: View): List<View> =
	listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

internal fun sensor(type: Int): Sensor = SensorBuilder.newBuilder().setType(type).build()

/** Starts MainActivity as the launcher does. */
internal fun launch(): ActivityController<MainActivity> {
	val context = RuntimeEnvironment.getApplication()
	// Fails with a NullPointerException if the manifest declares no launcher activity.
	val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
	// setup takes the activity through create, start and resume, so the first composition and the
	// sensor registration have run.
	return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Types the coordinates, presses "Berechnen" and lets the screen recompose. */
internal fun calculate(activity: Activity, latitude: String, longitude: String) {
	val root = activity.window.decorView
	// The latitude field comes before the longitude field in the tree, so index 0 is latitude.
	val fields = views(root).filterIsInstance<EditText>()
	fields[0].setText(latitude)
	fields[1].setText(longitude)
	(views(root).first { it is TextView && it.text == "Berechnen" }.parent as View).performClick()
	// Runs the posted apply notifications and frames, so recomposition shows the new texts.
	shadowOf(activity.mainLooper).idle()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	private val sensors = intArrayOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).map(::sensor)
	/**
	 * Declared after sensors and before controller, so the sensors exist before the activity looks
	 * them up.
	 */
	private val sensorManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
		.also { manager -> sensors.forEach { manager.addSensor(it) } }
	private val controller = launch()
	private val root get() = controller.get().window.decorView

	private fun texts() = views(root).filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }

	private fun calculate(latitude: String, longitude: String) = calculate(controller.get(), latitude, longitude)

	@Test
	fun launcherShowsTheScreen() {
		assertTrue(texts().containsAll(listOf("Deklinationsrechner", "Berechnen", "Kompass: 0,0°")))
		assertEquals(2, views(root).filterIsInstance<EditText>().size)
		// Counts the three images: the app symbol and the two logos.
		assertEquals(3, views(root).filterIsInstance<ImageView>().count { it.drawable != null })
	}

	@Test
	fun typedCoordinatesShowTheirDeclination() {
		// An empty longitude parses to NaN, which calculate refuses.
		calculate("48,137", "")
		assertTrue(texts().contains("Bitte gültige Koordinaten eingeben."))

		// A comma in one field and a point in the other are both accepted.
		calculate("48,137", "11.575")
		val texts = texts()
		assertFalse(texts.contains("Bitte gültige Koordinaten eingeben."))
		assertTrue(texts.containsAll(listOf("Punkt: 48,13700° N / 11,57500° O", "Für Karten-Apps: 48.13700, 11.57500", "UTM-Zone: 32U", "Gitterkonvergenz: 1,9° West")))
		// Only the whole degrees and the direction are fixed here; the tenths are left open.
		assertTrue(texts.any { it.matches(Regex("Deklination: 4,\\d° Ost")) })
		assertTrue(texts.any { it.matches(Regex("Gesamt: 2,\\d° Ost")) })
	}

	@Test
	fun compassFollowsTheSensorsUntilTheScreenGoes() {
		// A single listener serves all three sensors.
		val listener = sensorManager.listeners.single()
		sensors.forEach { assertTrue(sensorManager.hasListener(listener, it)) }

		// A turn of -90 degrees about the vertical points the top edge east.
		sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[0], floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)).build())
		// (0, 30, -40) has a magnitude of 50, shown as "50,0 µT".
		sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[2], floatArrayOf(0f, 30f, -40f)).build())
		listener.onAccuracyChanged(sensors[2], SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
		shadowOf(controller.get().mainLooper).idle()
		assertTrue(texts().containsAll(listOf("Kompass: 90,0°", "Magnetfeld: 50,0 µT", "Genauigkeit: hoch")))

		// Destroying the activity disposes the composition, which ends the effect and, as
		// asserted, leaves no registered listener.
		controller.pause().stop().destroy()
		assertTrue(sensorManager.listeners.isEmpty())
	}
}
