package com.calrelix.dragonburst.data

/** Graphics quality steps, lowest to highest. */
enum class GraphicsPreset { MINIMUM, LIGHT, BALANCED, HIGH, ULTRA }
