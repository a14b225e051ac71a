package com.calrelix.dragonburst.ui.components

/**
 * Declaration order sets the ordinals, running from OK up to ERROR.
 */
enum class Level { OK, INFO, WARN, ERROR }
