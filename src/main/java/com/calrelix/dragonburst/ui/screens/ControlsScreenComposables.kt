/*
 * Supplies fixed composable lambdas for the touch-controls screen. The edit, reset, confirm and
 * cancel buttons get RowScope bodies, and a reset confirmation dialog gets plain no-receiver
 * bodies for its title and message. Every label is resolved with stringResource during
 * composition, so the text follows the current locale.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calrelix.dragonburst.R

object ControlsScreenComposables {
    internal val editLayoutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(R.string.settings_touch_edit))
    }

    /**
     * Shares R.string.reset with resetConfirmButtonContent but adds a decorative RestartAlt icon
     * before the label, spaced 6 dp as in the edit button.
     */
    internal val resetLayoutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.RestartAlt,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(R.string.reset))
    }

    internal val resetConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.reset))
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * Has no RowScope receiver, unlike the button bodies above, which matches a title slot that
     * takes a plain composable lambda.
     */
    internal val resetDialogTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_touch_reset_title))
    }

    internal val resetDialogText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_touch_reset_text))
    }
}
