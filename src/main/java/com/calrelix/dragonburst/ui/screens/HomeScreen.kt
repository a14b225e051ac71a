/*
 * Builds the launcher's home screen as one scrolling column of cards. It reads install state, the
 * busy flag, import errors, orientation and the active driver from the view model, and sends user
 * actions back to it. A status label and level are worked out from the install state, and they
 * drive both the hero pill and whether Play is enabled. Two system pickers, one for a folder tree
 * and one for a single file, pass their chosen URI to the model's import methods. A local flag
 * shows or hides the per-file check list, and the link and tab buttons hand off to openUrl or to
 * the caller's goTo.
 */
package com.calrelix.dragonburst.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.dragonburst.R
import com.calrelix.dragonburst.data.FileStatus
import com.calrelix.dragonburst.data.GameOrientation
import com.calrelix.dragonburst.ui.LauncherTab
import com.calrelix.dragonburst.ui.LauncherViewModel
import com.calrelix.dragonburst.ui.components.BurstStage
import com.calrelix.dragonburst.ui.components.Level
import com.calrelix.dragonburst.ui.components.Pill
import com.calrelix.dragonburst.ui.components.SectionCard
import com.calrelix.dragonburst.ui.components.SettingSegmented
import com.calrelix.dragonburst.ui.components.StatusLine
import com.calrelix.dragonburst.ui.components.color
import com.calrelix.dragonburst.ui.components.gradientText
import com.calrelix.dragonburst.ui.theme.DfColors
import com.calrelix.dragonburst.ui.theme.LogoStyle

/** Hub do jogo: hero com status e botão de jogar, arquivos do jogo, opções de lançamento, comunidade e atalhos. */
@Composable
fun HomeScreen(model: LauncherViewModel, goTo: (LauncherTab) -> Unit) {
    // Captured once per composition and shared by play, createShortcut and openUrl, since each
    // needs a Context to start activities.
    val context = LocalContext.current
    // Registering the picker launchers directly in composition lets them survive recomposition; a
    // null URI means the picker was dismissed, so nothing is imported.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) model.importGame(uri)
    }
    // Same pattern for a single document: only a non-null URI reaches importIso.
    val isoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.importIso(uri)
    }
    // Copying the property into a local val lets the null checks below smart-cast it. Null is
    // treated as "still checking" and disables the install-dependent buttons.
    val install = model.install
    // Held with remember, so it survives recomposition but resets to hidden when the screen leaves
    // composition.
    var showFiles by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Branch order matters: a damaged or wrong-size xex wins over the playable and installed
        // flags. For example, installed = true, playable = false and xex.status = WRONG_SIZE gives
        // the damaged text at ERROR, not "incomplete" at WARN. A null xex makes both comparisons
        // false and falls through.
        val (statusText, statusLevel) = when {
            install == null -> stringResource(R.string.status_checking) to Level.INFO
            install.xex?.status == FileStatus.DIFFERENT ||
                install.xex?.status == FileStatus.WRONG_SIZE -> stringResource(R.string.status_xex_damaged) to Level.ERROR
            install.playable -> stringResource(R.string.status_ready) to Level.OK
            install.installed -> stringResource(R.string.status_incomplete) to Level.WARN
            else -> stringResource(R.string.status_not_installed) to Level.WARN
        }

        // Clip and border use the same 28dp rounded shape, so the border follows the clipped
        // corners exactly.
        BurstStage(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .clip(RoundedCornerShape(28.dp))
                .border(1.5.dp, DfColors.Cream.copy(alpha = 0.35f), RoundedCornerShape(28.dp))
        ) {
            // Logo block pinned to the top-left of the stage, opposite the status and Play row at
            // the bottom.
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // The logo text is a literal rather than a string resource, so it reads the same
                // in every locale.
                Text(
                    "DRAGON BURST",
                    modifier = Modifier.gradientText(
                        Brush.verticalGradient(
                            listOf(DfColors.Gold, DfColors.Ember)
                        )
                    ),
                    color = Color.White,
                    style = LogoStyle.copy(
                        fontSize = 38.sp,
                        shadow = Shadow(
                            color = DfColors.Night,
                            offset = Offset(0f, 4f),
                            blurRadius = 10f
                        )
                    )
                )
                Text(
                    stringResource(R.string.game_title),
                    color = DfColors.Cream,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            // The transparent-to-dark vertical gradient behind the row keeps the pill and Play
            // button readable over whatever the stage draws.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, DfColors.Night.copy(alpha = 0.92f))
                        )
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the pill box all the width left after the Play button, which
                // asks for at least 180dp.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // A ready state uses gold to match the Play button; every other level keeps
                    // its own color().
                    Pill(statusText, if (statusLevel == Level.OK) DfColors.Gold else statusLevel.color())
                }
                // Play needs a non-null, playable install and no running operation; any non-null
                // busy value disables it.
                Button(
                    onClick = { model.play(context) },
                    modifier = Modifier.height(56.dp).widthIn(min = 180.dp),
                    enabled = install != null && install.playable && model.busy == null,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DfColors.Gold,
                        contentColor = DfColors.Panel
                    )
                ) { Text(stringResource(R.string.play)) }
            }
        }

        SectionCard(
            stringResource(R.string.game_files_title),
            Icons.Filled.FolderOpen,
            subtitle = stringResource(R.string.game_files_subtitle)
        ) {
            Text(
                stringResource(R.string.game_files_help),
                style = MaterialTheme.typography.bodySmall
            )
            // importIssue is destructured as a string resource id plus one format argument. When
            // it is null, no error line is shown.
            model.importIssue?.let { (resId, arg) ->
                StatusLine(
                    stringResource(resId, arg),
                    Level.ERROR
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilledTonalButton(
                    onClick = {
                        isoLauncher.launch(
                            arrayOf(
                                "application/x-iso9660-image",
                                "application/octet-stream",
                                "*/*"
                            )
                        )
                    },
                    enabled = model.busy == null,
                    content = importIsoButtonContent
                )
                // Passing null starts the folder picker without a suggested starting location.
                OutlinedButton(
                    onClick = { folderLauncher.launch(null) },
                    enabled = model.busy == null,
                    content = importFolderButtonContent
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Refresh is offered only for an existing install and while idle, and it always
                // passes true to refreshInstall.
                OutlinedButton(
                    onClick = { model.refreshInstall(true) },
                    enabled = install != null && install.installed && model.busy == null
                ) { Text(stringResource(R.string.refresh)) }
            }
            // showFiles keeps its value while this block is hidden, so the list reappears expanded
            // if the install becomes installed again.
            if (install != null && install.installed) {
                TextButton(onClick = { showFiles = !showFiles }) {
                    Text(stringResource(if (showFiles) R.string.hide_files else R.string.show_files))
                }
                if (showFiles) {
                    install.checks.forEach { check ->
                        val (line, level) = when (check.status) {
                            FileStatus.OK -> stringResource(R.string.file_ok) to Level.OK
                            FileStatus.MISSING -> stringResource(
                                if (check.required) R.string.file_missing_required else R.string.file_missing_optional
                            ) to if (check.required) Level.ERROR else Level.INFO
                            FileStatus.DIFFERENT -> stringResource(R.string.file_damaged) to Level.ERROR
                            FileStatus.WRONG_SIZE -> stringResource(R.string.file_wrong_size) to Level.ERROR
                        }
                        // Each row reads as the file name, an em dash, then the localized status
                        // text.
                        StatusLine("${check.name} — $line", level)
                    }
                }
            }
        }

        SectionCard(
            stringResource(R.string.launch_options_title),
            Icons.Filled.ScreenRotation
        ) {
            // Each option pairs an orientation value with its label. The current selection comes
            // from the model, and a tap goes straight to setOrientation.
            SettingSegmented(
                title = stringResource(R.string.orientation),
                options = listOf(
                    GameOrientation.LANDSCAPE to stringResource(R.string.orientation_landscape),
                    GameOrientation.REVERSE to stringResource(R.string.orientation_reverse),
                    GameOrientation.AUTO to stringResource(R.string.orientation_auto)
                ),
                selected = model.gameOrientation,
                onSelect = model::setOrientation
            )
            // Passes the composition's context so the model can create the shortcut.
            OutlinedButton(
                onClick = { model.createShortcut(context) },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.create_shortcut)) }
            Text(
                stringResource(R.string.create_shortcut_help),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        SectionCard(
            stringResource(R.string.community_title),
            Icons.Filled.Groups,
            subtitle = stringResource(R.string.community_sub)
        ) {
            // Community links sit in two rows of two. Equal weights split each row's width evenly
            // between its buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Accent colors are ARGB literals with full alpha. The same color tints the icon
                // and, at 70% alpha, the border.
                LinkButton("Discord", Icons.Filled.Forum, Color(0xFF5865F2), Modifier.weight(1f)) {
                    openUrl(context, "https://chat.example/invite")
                }
                LinkButton("YouTube", Icons.Filled.SmartDisplay, Color(0xFFE62117), Modifier.weight(1f)) {
                    openUrl(context, "https://videos.example/channel")
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                LinkButton("GitHub", Icons.Filled.Code, Color(0xFF6E5494), Modifier.weight(1f)) {
                    openUrl(context, "https://code.example/project")
                }
                LinkButton("Ko-fi", Icons.Filled.LocalCafe, Color(0xFF13A8D8), Modifier.weight(1f)) {
                    openUrl(context, "https://donate.example/page")
                }
            }
            Text(
                stringResource(R.string.community_kofi),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        SectionCard(
            stringResource(R.string.quick_links_title),
            Icons.Filled.SportsEsports
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // All three quick-link buttons share a row with equal weights and only switch tabs
                // through the caller's goTo; they do not touch the model.
                FilledTonalButton(
                    onClick = { goTo(LauncherTab.PERFORMANCE) },
                    modifier = Modifier.weight(1f),
                    content = tabPerformanceText
                )
                FilledTonalButton(
                    onClick = { goTo(LauncherTab.CONTROLS) },
                    modifier = Modifier.weight(1f),
                    content = tabControlsText
                )
                FilledTonalButton(
                    onClick = { goTo(LauncherTab.DRIVERS) },
                    modifier = Modifier.weight(1f),
                    content = tabDriversText
                )
            }
            // A non-null activeDriver fills the formatted driver string; null falls back to the
            // system-driver text.
            val driverText = model.activeDriver?.let {
                stringResource(R.string.driver_current, it)
            } ?: stringResource(R.string.driver_current_system)
            Text(
                driverText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
/**
 * Wraps the URL in an ACTION_VIEW intent and lets the system pick the app that opens it; Uri.parse
 * does not check the string.
 */
private fun openUrl(context: android.content.Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** Botão de link com ícone e borda na cor de destaque. */
@Composable
private fun LinkButton(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier, which carries the weight, is extended with a fixed 48dp height so
    // both buttons in a row match.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.7f))
    ) {
        // No content description is needed because the visible label beside the icon names the
        // link.
        Icon(icon, contentDescription = null, tint = accent)
        Spacer(Modifier.width(8.dp))
        // One line only, so a long label cannot make one equal-width button taller than its
        // neighbour.
        Text(label, maxLines = 1)
    }
}
