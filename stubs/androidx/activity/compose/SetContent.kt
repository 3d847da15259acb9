// Stand-in for androidx.activity.compose and the Compose UI host (not served by a registry
// reachable here): runs the real Compose runtime and maps each composable onto an android.widget view.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ViewApplier(root: ViewGroup) : AbstractApplier<View>(root) {
	override fun insertTopDown(index: Int, instance: View) {}

	override fun insertBottomUp(index: Int, instance: View) = (current as ViewGroup).addView(instance, index)

	override fun remove(index: Int, count: Int) = (current as ViewGroup).removeViews(index, count)

	override fun move(from: Int, to: Int, count: Int) {
		val group = current as ViewGroup
		val views = List(count) { group.getChildAt(from + it) }
		group.removeViews(from, count)
		views.forEachIndexed { i, view -> group.addView(view, (if (from > to) to else to - count) + i) }
	}

	override fun onClear() = (root as ViewGroup).removeAllViews()
}

/** The context of the view tree that the calling composable is placed in. */
val hostContext @Composable get() = (currentComposer.applier as ViewApplier).root.context

/**
 * Builds a new root on every call and takes no parent composition, whereas activity-compose's
 * setContent also accepts a parent CompositionContext and reuses a ComposeView already set as
 * content.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
	val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
	setContentView(root)
	val handler = Handler(Looper.getMainLooper())
	lateinit var clock: BroadcastFrameClock
	clock = BroadcastFrameClock { handler.post { clock.sendFrame(System.nanoTime()) } }
	val scope = CoroutineScope(Dispatchers.Main + clock)
	val recomposer = Recomposer(scope.coroutineContext)
	scope.launch { recomposer.runRecomposeAndApplyChanges() }
	val observer = Snapshot.registerGlobalWriteObserver { handler.post { Snapshot.sendApplyNotifications() } }
	val composition = Composition(ViewApplier(root), recomposer)
	composition.setContent(content)
	onDestroyActions += {
		composition.dispose()
		observer.dispose()
		recomposer.cancel()
		scope.cancel()
	}
}
