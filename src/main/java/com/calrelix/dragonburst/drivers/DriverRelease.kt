package com.calrelix.dragonburst.drivers

/** Uma versão publicada de um driver, com sua fonte e seus assets. */
data class DriverRelease(
    val source: DriverSource,
    val tag: String,
    val title: String,
    val date: String,
    val assets: List<DriverAsset>,
)
