/*
 * Keeps the fixed text and layout pieces of the radio profile editor as composable lambda values
 * in one object, so each is built once and can be passed by reference instead of being rebuilt on
 * every recomposition. The receiver type of each lambda decides where it fits: RowScope for a
 * Row-based slot such as a button body, LazyItemScope for a lazy list item, and no receiver for
 * label-style slots. The card item reads the notice text lambda only when it composes, so the two
 * can be declared in either order.
 */
package com.selsatia.dmr.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdCard
import com.selsatia.dmr.core.ui.SectionHeader

/**
 * Holds the constant composable lambdas of the radio profile editor so they are created once and reused across recompositions.
 */
internal object `ComposableSingletons$RadioProfileEditorScreenKt` {
  /**
   * RowScope receiver matches a Row-based content slot, such as a Material3 button body.
   */
  internal val `lambda$_2079750568`: @Composable RowScope.() -> Unit = {
    Text("CANCEL")
  }

  /**
   * LazyItemScope receiver lets this be passed directly as the body of a lazy list item.
   */
  internal val `lambda$_1930544199`: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "Radio profile",
        subtitle = "Local CJ-1 identity and defaults · no registration")
  }

  /**
   * The onSurfaceVariant color makes this notice read as secondary text; the card item below
   * composes it as its content.
   */
  internal val `lambda$207423645`: @Composable () -> Unit = {
    Text(text = "Changing the Radio ID affects the next DMR channel write. It does not contact a server or register this device.",
        color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * fillMaxWidth stretches the card across the list item's width.
   */
  internal val `lambda$1342361584`: @Composable LazyItemScope.() -> Unit = {
    LinkdCard(Modifier.fillMaxWidth(), content = `lambda$207423645`)
  }

  internal val `lambda$_590978037`: @Composable () -> Unit = {
    Text("Radio name")
  }

  internal val `lambda$1839772428`: @Composable () -> Unit = {
    Text("DMR Radio ID")
  }

  /**
   * This only displays the range; nothing here checks an entered value against it.
   */
  internal val `lambda$_627266407`: @Composable () -> Unit = {
    Text("1 to 16776415")
  }

  internal val `lambda$_24444403`: @Composable () -> Unit = {
    Text("Callsign or local alias")
  }

  internal val `lambda$542089231`: @Composable () -> Unit = {
    Text("Default DMR color code")
  }

  /**
   * As with the Radio ID range, this text does not enforce the limit.
   */
  internal val `lambda$_1924949604`: @Composable () -> Unit = {
    Text("0 to 15")
  }

  /**
   * Adds 88dp of blank space as its own list item.
   */
  internal val `lambda$1177745655`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(88.dp))
  }
}
