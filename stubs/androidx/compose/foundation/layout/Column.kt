// Stand-in for androidx.compose.foundation.layout (not served by a registry reachable here).
package androidx.compose.foundation.layout

import android.widget.LinearLayout
import androidx.activity.compose.ViewApplier
import androidx.activity.compose.hostContext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode

/**
 * Unlike Compose's Column, this takes no modifier or arrangement, and content gets no ColumnScope.
 */
@Composable
fun Column(content: @Composable () -> Unit) {
	val context = hostContext
	ComposeNode<LinearLayout, ViewApplier>(
		factory = { LinearLayout(context).apply { orientation = LinearLayout.VERTICAL } },
		update = {},
		content = content
	)
}
