// Stand-in for androidx.compose.foundation.Image (not served by a registry reachable here).
package androidx.compose.foundation

import android.widget.ImageView
import androidx.activity.compose.ViewApplier
import androidx.activity.compose.hostContext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.graphics.painter.Painter

/**
 * Unlike Compose's Image, this stub takes no modifier, alignment, scale, alpha or filter.
 */
@Composable
fun Image(painter: Painter, contentDescription: String?) {
	val context = hostContext
	ComposeNode<ImageView, ViewApplier>(
		factory = { ImageView(context) },
		update = {
			set(painter) { setImageResource(it.id) }
			set(contentDescription) { this.contentDescription = it }
		}
	)
}
