/*
 * Keeps the settings screen's fixed UI pieces as composable lambda values in one object, so each
 * is created once and reused rather than rebuilt on every recomposition. These pieces are button
 * labels, dialog titles, an information row and a spacer. Lambdas with a RowScope receiver fit
 * Row-based slots such as button bodies, LazyItemScope ones fit lazy list items, and those without
 * a receiver fit title or label slots. None takes parameters or reads state beyond MaterialTheme
 * colors and typography, so each renders the same content wherever it is placed. Any action tied
 * to these labels lives in the code that places them, not here.
 */
package com.selsatia.dmr.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Holds the constant composable lambdas of the settings screen so they are created once and reused across recompositions.
 */
internal object `ComposableSingletons$SettingsScreenKt` {
  /**
   * The icon has a null content description, so accessibility services skip it and the text beside
   * it carries the meaning. The 8dp start padding separates the text from the icon.
   */
  internal val `lambda$565675153`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Save, null)
    Text(text = "SAVE ACTIVE CHANNEL TO RADIO",
        modifier = Modifier.padding(start = 8.dp),
        fontWeight = FontWeight.Bold)
  }

  /**
   * Alignment.Top keeps the icon level with the first line when the long text wraps, and spacedBy
   * puts 10dp between the icon and the text.
   */
  internal val `lambda$_566291224`: @Composable LazyItemScope.() -> Unit = {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      // The null content description marks the icon as decorative.
      Icon(Icons.Rounded.Radio, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
      Text(text = "Real RF is local to the CJ-1. No account, registration, Wi-Fi, LTE, cloud backend, or DMR-over-IP is required.",
          color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
  }

  /**
   * A list item that only adds 18dp of vertical space.
   */
  internal val `lambda$_1321922310`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(18.dp))
  }

  /**
   * The error color and bold weight set this destructive action apart from the other buttons.
   */
  internal val `lambda$_247160878`: @Composable RowScope.() -> Unit = {
    Text(text = "DELETE LOCAL DATA", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
  }

  internal val `lambda$478469460`: @Composable RowScope.() -> Unit = {
    Text("CANCEL")
  }

  /**
   * The question has no receiver, so it fits a title-style slot rather than a button body.
   */
  internal val `lambda$_968539239`: @Composable () -> Unit = {
    Text("Delete all local data?")
  }

  internal val `lambda$263952635`: @Composable RowScope.() -> Unit = {
    Text("CANCEL")
  }

  internal val `lambda$_1490917630`: @Composable () -> Unit = {
    Text("Call and radio event history")
  }

  internal val `lambda$1394657100`: @Composable RowScope.() -> Unit = {
    Text("SAVE")
  }

  internal val `lambda$_528593330`: @Composable RowScope.() -> Unit = {
    Text("CANCEL")
  }

  internal val `lambda$1906003027`: @Composable () -> Unit = {
    Text("Programmable radio buttons")
  }

  internal val `lambda$1099255852`: @Composable RowScope.() -> Unit = {
    Text("SAVE")
  }

  internal val `lambda$_1298731986`: @Composable RowScope.() -> Unit = {
    Text("CANCEL")
  }

  internal val `lambda$2011782835`: @Composable () -> Unit = {
    Text("Optional radio sounds")
  }

  /**
   * Centering only changes the layout when the label is narrower than its slot or wraps onto
   * several lines.
   */
  internal val `lambda$891485505`: @Composable RowScope.() -> Unit = {
    Text(text = "CHANGE TRANSPORT", textAlign = TextAlign.Center)
  }

  internal val `lambda$_640746888`: @Composable RowScope.() -> Unit = {
    Text(text = "TOGGLE NEARBY", textAlign = TextAlign.Center)
  }

  internal val `lambda$67674690`: @Composable RowScope.() -> Unit = {
    Text(text = "PHYSICAL PROFILE", textAlign = TextAlign.Center)
  }

  internal val `lambda$_1464557703`: @Composable RowScope.() -> Unit = {
    Text(text = "AUDIO ROUTE", textAlign = TextAlign.Center)
  }

  internal val `lambda$_756136125`: @Composable RowScope.() -> Unit = {
    Text(text = "BLUETOOTH PTT", textAlign = TextAlign.Center)
  }

  internal val `lambda$2006598778`: @Composable RowScope.() -> Unit = {
    Text(text = "DIAGNOSTIC POLICY", textAlign = TextAlign.Center)
  }

  /**
   * This is only a label: any signature check or apply step happens in the click handler of
   * whatever button hosts it.
   */
  internal val `lambda$_532850700`: @Composable RowScope.() -> Unit = {
    Text("VERIFY & APPLY NEXT SIGNED CONFIGURATION")
  }

  internal val `lambda$2144926145`: @Composable RowScope.() -> Unit = {
    Text("REJECT NEXT CONFIGURATION")
  }

  internal val `lambda$895088184`: @Composable RowScope.() -> Unit = {
    Text("ROLL BACK LAST SIGNED CONFIGURATION")
  }

  /**
   * Like the other configuration labels, this performs no retry itself.
   */
  internal val `lambda$_586860372`: @Composable RowScope.() -> Unit = {
    Text("RETRY CONFIGURATION RECEIPT")
  }

  /**
   * Centered to match the other short action labels above.
   */
  internal val `lambda$_1579946940`: @Composable RowScope.() -> Unit = {
    Text(text = "REPORT STATE", textAlign = TextAlign.Center)
  }

  internal val `lambda$1182787963`: @Composable RowScope.() -> Unit = {
    Text(text = "SEND SAFE DIAGNOSTICS", textAlign = TextAlign.Center)
  }

  /**
   * The error color flags that clearing removes an existing mapping.
   */
  internal val `lambda$_88007609`: @Composable RowScope.() -> Unit = {
    Text("CLEAR MAPPING", color = MaterialTheme.colorScheme.error)
  }
}
