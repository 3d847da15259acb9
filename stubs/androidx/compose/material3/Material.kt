// Stand-in for androidx.compose.material3 (not served by a registry reachable here): Text is a
// TextView, Button a clickable frame around its content, OutlinedTextField its label above an EditText.
package androidx.compose.material3

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.compose.ViewApplier
import androidx.activity.compose.hostContext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode

@Composable
fun Text(text: String) {
	val context = hostContext
	ComposeNode<TextView, ViewApplier>(
		factory = { TextView(context) },
		update = { set(text) { this.text = it } }
	)
}

@Composable
fun Button(onClick: () -> Unit, content: @Composable () -> Unit) {
	val context = hostContext
	ComposeNode<FrameLayout, ViewApplier>(
		factory = { FrameLayout(context).apply { setBackgroundColor(0xFFB8D4F0.toInt()); setPadding(24, 16, 24, 16) } },
		update = { set(onClick) { setOnClickListener { _ -> it() } } },
		content = content
	)
}

@Composable
fun OutlinedTextField(value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit) {
	// The label is emitted as a separate view above the EditText, whereas material3 draws it
	// inside the field's outline, and there it is optional.
	label()
	val context = hostContext
	ComposeNode<EditText, ViewApplier>(
		factory = {
			EditText(context).apply {
				addTextChangedListener(object : TextWatcher {
					override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
					override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
					@Suppress("UNCHECKED_CAST")
					override fun afterTextChanged(s: Editable) = (tag as (String) -> Unit)(s.toString())
				})
			}
		},
		update = {
			set(onValueChange) { tag = it }
			set(value) { if (text.toString() != it) setText(it) }
		}
	)
}
