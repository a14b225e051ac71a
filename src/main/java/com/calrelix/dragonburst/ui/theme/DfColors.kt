/*
 * Holds the launcher's fixed, fully opaque ARGB palette; the dark Material scheme in the theme
 * file draws on most of it, and the light one only on Royal and OrangeDeep.
 */
package com.calrelix.dragonburst.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * DragonForce palette. The second group are aliases of the base colours.
 */
object DfColors {
    val Night = Color(0xFF160A26);       val Panel = Color(0xFF2A1442)
    val Royal = Color(0xFF5C348C);       val Lavender = Color(0xFF9678D6)
    val Gold = Color(0xFFFFD63C);        val Cream = Color(0xFFE8DEC4)
    val Ember = Color(0xFFFF8A1F)
    /**
     * Each alias holds its base's value, so editing a base colour changes its alias with it.
     */
    val Orange = Ember;                  val OrangeDeep = Color(0xFFE0560B)
    val Yellow = Gold;                   val Blue = Lavender
    val BlueDeep = Royal;                val Navy = Night
    val StarRed = Color(0xFFD7261E)
    val Ok = Color(0xFF3FBF73);          val Warn = Color(0xFFFFB020);        val Error = Color(0xFFFF5A4E)
}
