/*
 * Holds fixed pieces of the account screens' Compose UI as stored composable lambdas: button
 * labels, text-field labels and helper texts, section headers, spacers, progress bars and a
 * security notice card. None of them reads state or parameters, so each one draws the same thing
 * every time it is invoked. The receiver type shows which slot each piece fits. RowScope values
 * match a button's Row content, plain no-receiver values match label or supporting-text slots, and
 * LazyItemScope values are bodies of lazy list items. Only one value depends on another: the
 * notice card takes the lock-message lambda as its content.
 */
package com.selsatia.dmr.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsatia.dmr.core.ui.LinkdColors

// Static composable content shared by the account screens.
internal object `ComposableSingletons$AccountScreensKt` {

    /**
     * This value and the next draw identical SIGN IN text as two separate instances, so changing
     * the wording means editing both. The same holds for the SIGN UP pair below.
     */
    internal val `lambda$-580763416`: @Composable RowScope.() -> Unit = { Text("SIGN IN") }

    internal val `lambda$-1409005795`: @Composable RowScope.() -> Unit = { Text("SIGN IN") }

    internal val `lambda$-1381967770`: @Composable RowScope.() -> Unit = { Text("SIGN UP") }

    internal val `lambda$-250767585`: @Composable RowScope.() -> Unit = { Text("SIGN UP") }

    /**
     * No receiver, so it can go into any slot typed as a bare composable, such as a text field's
     * label. The field labels for ID, email, name, invitation and password follow.
     */
    internal val `lambda$-148835678`: @Composable () -> Unit = { Text("Unique Linkd ID") }

    internal val `lambda$1202361289`: @Composable () -> Unit = { Text("Email") }

    internal val `lambda$-1125485543`: @Composable () -> Unit = { Text("Display name") }

    internal val `lambda$-1181195423`: @Composable () -> Unit = { Text("Group invitation (optional)") }

    internal val `lambda$-1582584182`: @Composable () -> Unit = { Text("Password") }

    /**
     * Helper text that tells the user a blank invitation field still creates an account without
     * joining any group.
     */
    internal val `lambda$510090286`: @Composable () -> Unit = { Text("Leave blank to create an account without joining a group.") }

    internal val `lambda$654895279`: @Composable () -> Unit = { Text("Friends will recognize you by this ID.") }

    /**
     * The ColumnScope receiver matches the content parameter of the Card below that uses it. Top
     * alignment keeps the lock icon level with the first line when the long message wraps, and the
     * 12 dp gap separates the icon from the text.
     */
    internal val `lambda$583259685`: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null contentDescription makes the icon decorative, so the text beside it carries
            // the meaning for accessibility.
            Icon(Icons.Rounded.Lock, contentDescription = null, tint = LinkdColors.success)
            Text(
                text = "Your password is sent only to portal.example over HTTPS. The app keeps only an opaque session protected by Android Keystore.",
                color = LinkdColors.textSecondary,
            )
        }
    }

    /**
     * Passes the lock-message lambda as its content. That lambda is declared above, so its
     * initializer has already run when this one does. Moving it below this line would leave the
     * Card's content unset at that moment.
     */
    internal val `lambda$529057843`: @Composable LazyItemScope.() -> Unit = {
        Card(
            colors = CardDefaults.cardColors(containerColor = LinkdColors.surface),
            border = BorderStroke(1.dp, LinkdColors.border),
            content = `lambda$583259685`,
        )
    }

    /**
     * Header row of icon and title. fillMaxWidth lets the row span the list item, and
     * CenterVertically centres the icon against the two-line title block.
     */
    internal val `lambda$58861485`: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.AccountCircle, null, tint = LinkdColors.primaryBlueBright)
            // The Column stacks the headline above the secondary-coloured subtitle inside the row.
            Column {
                Text("LINKDMR ACCOUNT", style = MaterialTheme.typography.headlineSmall)
                Text("One account for the app and portal.example", color = LinkdColors.textSecondary)
            }
        }
    }

    internal val `lambda$1769407559`: @Composable RowScope.() -> Unit = { Text("SIGN OUT") }

    /**
     * Vertical gaps between list items come in 6, 18 and 4 dp. Several separate values hold the
     * same 18 dp height.
     */
    internal val `lambda$225611062`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(6.dp)) }

    internal val `lambda$2039079668`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(18.dp)) }

    /**
     * No progress value is given, so the bar runs in its indeterminate animation across the full
     * width.
     */
    internal val `lambda$58073570`: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }

    internal val `lambda$-1914621561`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }

    internal val `lambda$-1769516036`: @Composable RowScope.() -> Unit = { Text("REFRESH") }

    /**
     * Bold section heading for the device list. It has no icon, unlike the MEMBERS header.
     */
    internal val `lambda$802798020`: @Composable LazyItemScope.() -> Unit = { Text("REGISTERED DEVICES", fontWeight = FontWeight.Bold) }

    internal val `lambda$689187525`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(18.dp)) }

    internal val `lambda$-1854480482`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(18.dp)) }

    internal val `lambda$1872091875`: @Composable () -> Unit = { Text("Member email") }

    internal val `lambda$1610872287`: @Composable RowScope.() -> Unit = { Text("DISMISS") }

    internal val `lambda$-1146912488`: @Composable RowScope.() -> Unit = { Text("OPEN BUSINESS WORKSPACES") }

    internal val `lambda$1904081979`: @Composable () -> Unit = { Text("Description (optional)") }

    /**
     * Labels for the two destructive actions: revoking and removing.
     */
    internal val `lambda$762112351`: @Composable RowScope.() -> Unit = { Text("REVOKE") }

    internal val `lambda$-209500556`: @Composable RowScope.() -> Unit = { Text("REMOVE") }

    internal val `lambda$914827435`: @Composable RowScope.() -> Unit = { Text("OPEN ACCOUNT") }

    internal val `lambda$-935334716`: @Composable () -> Unit = { Text("Group name") }

    internal val `lambda$-1048945211`: @Composable () -> Unit = { Text("Invitation token or link") }

    /**
     * MEMBERS header uses a 10 dp gap, narrower than the 12 dp used in the account header row.
     */
    internal val `lambda$101666431`: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Groups, null, tint = LinkdColors.primaryBlueBright)
            Text("MEMBERS", fontWeight = FontWeight.Bold)
        }
    }

    internal val `lambda$-1805721454`: @Composable RowScope.() -> Unit = { Text("LEAVE TALKGROUP") }

    internal val `lambda$-497279283`: @Composable RowScope.() -> Unit = { Text("CREATE ONE-USE INVITE") }

    internal val `lambda$-1487743973`: @Composable RowScope.() -> Unit = { Text("JOIN GROUP") }

    internal val `lambda$1497394644`: @Composable RowScope.() -> Unit = { Text("HIDE") }

    /**
     * A back-arrow icon with no receiver, suited to a navigation-icon slot. It draws no text of
     * its own.
     */
    internal val `lambda$-2068465803`: @Composable () -> Unit = { Icon(Icons.Rounded.ArrowBack, null) }

    /**
     * A second full-width indeterminate bar, identical in output to the earlier one.
     */
    internal val `lambda$1676557244`: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }

    /**
     * A bold title followed by an explanation in secondary colour, both emitted directly into the
     * list item with no wrapping layout.
     */
    internal val `lambda$1143629505`: @Composable LazyItemScope.() -> Unit = {
        Text("PRIVATE TALKGROUPS", fontWeight = FontWeight.Bold)
        Text(
            "Only server-approved members can see and use these cellular groups. Live voice requires a current device session and short server floor lease. RF channels stay separate.",
            color = LinkdColors.textSecondary,
        )
    }

    internal val `lambda$1602736481`: @Composable RowScope.() -> Unit = { Text("MANAGE GROUP") }

    internal val `lambda$-1374133478`: @Composable RowScope.() -> Unit = { Text("CREATE GROUP") }

    /**
     * Drawn in the warning colour to set this notice apart from the secondary-coloured explanatory
     * texts.
     */
    internal val `lambda$-1131062951`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Group management is paused until Business access is refreshed.",
            color = LinkdColors.warning,
        )
    }
}
