/*
 * Holds ready-made composable lambdas for the launcher's dialogs as properties of a singleton
 * object, so callers pass one long-lived lambda instance instead of building a new one on each
 * recomposition. Lambdas with a RowScope receiver fit button content slots, and those without a
 * receiver fit icon and title slots. Each one draws a single icon or a single string resource.
 */
package com.calrelix.dragonburst.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calrelix.dragonburst.R

/** LauncherApp のダイアログで使う Composable ラムダ。 */
internal object LauncherAppComposables {
  /**
   * The text is looked up through stringResource during composition, so it follows the current
   * configuration, such as the locale, rather than being fixed when the object is created.
   */
  val updateSkipText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.update_skip)) }
  val laterText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.later)) }
  /**
   * A null content description makes screen readers skip the icon, so the title alone carries the
   * meaning.
   */
  val gpuLostIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Memory, contentDescription = null) }
  val gpuLostTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.gpu_lost_title)) }
  val gpuLostOkText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.gpu_lost_ok)) }
  val renutCrashIssuesText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.renut_crash_issues)) }
  val exportLogsText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.export_logs)) }
  val renutCrashKeepText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.renut_crash_keep)) }
  val renutCrashIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Memory, contentDescription = null) }
  val renutCrashTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.renut_crash_title)) }
  val renutCrashCloseText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.renut_crash_close)) }
  val renutCrashUseXeniaText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.renut_crash_use_xenia)) }
  /**
   * Every icon property uses the same Memory glyph, so changing one leaves the others unchanged.
   */
  val screenResIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Memory, contentDescription = null) }
  val screenResTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.screen_res_title)) }
  val screenResKeepText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.screen_res_keep)) }
  val gpuNoticeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Memory, contentDescription = null) }
  val gpuNoticeTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.gpu_notice_title)) }
  /**
   * As RowScope lambdas, these can only be invoked inside a Row-scoped slot such as a button's
   * content.
   */
  val gpuFirstChooseText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.gpu_first_choose)) }
  val gpuFirstAcceptText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.gpu_first_accept)) }
}
