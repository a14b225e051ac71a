/*
 * Top-level composable lambdas that each draw one text label or one icon from string resources,
 * meant to be passed as slot content. Being vals, each lambda is created once, so every
 * recomposition passes the same instance.
 */
package com.calrelix.dragonburst.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.calrelix.dragonburst.R

// Stateless slot content (button labels, icons, field labels) used by GameScreen.
internal val savesAddText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.saves_add)) }
/**
 * The icon's content description comes from a string resource, so accessibility services announce
 * it, unlike the decorative icons on HomeScreen.
 */
internal val savesToDownloadsIcon: @Composable () -> Unit = { Icon(Icons.Filled.Download, stringResource(R.string.saves_to_downloads)) }
internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, stringResource(R.string.delete)) }
internal val onlineNameText: @Composable () -> Unit = { Text(stringResource(R.string.settings_online_name)) }
internal val lanHostIpText: @Composable () -> Unit = { Text(stringResource(R.string.lan_host_ip)) }
