// Stand-in for androidx.compose.ui.graphics.painter (not served by a registry reachable here):
// a painter is the drawable resource it shows.
package androidx.compose.ui.graphics.painter

class Painter(val id: Int)
