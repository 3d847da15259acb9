package de.ixvivik.deklinationsrechner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher does, under Robolectric: `mvn test -Dtest=AppStart`, with
 * optional `-Dlat=48,137 -Dlon=11,575` typed in and "Berechnen" pressed. Prints the screen's texts
 * and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
	@Test
	fun start() {
		val activity = launch().get()
		val root = activity.window.decorView
		System.getProperty("lat")?.let { calculate(activity, it, System.getProperty("lon", "")) }
		views(root).filterIsInstance<TextView>().forEach { println(if (it is EditText) "[${it.text}]" else it.text) }
		val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
		root.draw(Canvas(bitmap))
		File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
		println("Bild: target/screen.png")
	}
}
