package com.calrelix.dragonburst.drivers

/** Um asset de um lançamento: nome, URL e tamanho. */
data class DriverAsset(val name: String, val url: String, val size: Long)
