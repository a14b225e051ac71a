/*
 * A top-level helper, not a view model extension, that passes the apk to UpdateChecker.install.
 */
package com.calrelix.dragonburst.ui

import android.content.Context

import com.calrelix.dragonburst.update.UpdateChecker

import java.io.File

internal fun installUpdate(context: Context, apk: File) = UpdateChecker.install(context, apk)
