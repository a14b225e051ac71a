package com.calrelix.dragonburst.controls

/**
 * Which screen a control layout is for.
 *
 *   GAMEPLAY  the in-match pad.
 *   MENU      menus.
 *   MAP       the world map.
 */
enum class LayoutKind { GAMEPLAY, MENU, MAP }
