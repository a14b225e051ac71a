package com.calrelix.dragonburst.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One line of status text, with an icon and colour for its level. */
@Composable
fun StatusLine(text: String, level: Level) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val icon = when (level) {
            Level.OK -> Icons.Filled.CheckCircle
            Level.INFO -> Icons.Filled.Info
            Level.WARN -> Icons.Filled.Warning
            Level.ERROR -> Icons.Filled.Error
        }
        Icon(icon, null, Modifier.size(18.dp), tint = level.color())
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
