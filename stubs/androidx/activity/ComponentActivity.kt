// Stand-in for androidx.activity (not served by a registry reachable here): an Activity that
// tells setContent when it is destroyed.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity() {
	internal val onDestroyActions = mutableListOf<() -> Unit>()

	override fun onDestroy() {
		onDestroyActions.forEach { it() }
		super.onDestroy()
	}
}
