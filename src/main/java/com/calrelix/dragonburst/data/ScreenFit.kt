package com.calrelix.dragonburst.data

import android.content.res.Resources
import kotlin.math.abs

/**
 * Decide a resolucao interna de renderizacao conforme o tamanho real da tela (menor
 * dimensao, independente da orientacao).
 */
object ScreenFit {

  private val RENUT_HEIGHTS = intArrayOf(360, 480, 540, 720, 1080, 1440, 2160)

  /** Menor dimensao da tela (com letterbox, no maximo maior * 9 / 16), par e entre 360 e 2160. */
  fun height(letterbox: Boolean): Int {
    val dm = Resources.getSystem().displayMetrics
    val short = minOf(dm.widthPixels, dm.heightPixels)
    val long = maxOf(dm.widthPixels, dm.heightPixels)
    // Clearing the low bit keeps it even (1081 becomes 1080); a 1600x2560 screen gives 1440.
    val raw = (if (letterbox) minOf(short, long * 9 / 16) else short) and 1.inv()
    return raw.coerceIn(360, 2160)
  }

  /** Encaixa [height] na altura mais proxima de RENUT_HEIGHTS; no empate fica a menor. */
  fun renutHeight(letterbox: Boolean): Int {
    val h = height(letterbox)
    // Distance counts double, plus one when above, so ties go lower: for h=630, 540 scores 180 and
    // 720 scores 181.
    return RENUT_HEIGHTS.minByOrNull { abs(it - h) * 2 + if (it > h) 1 else 0 } ?: 720
  }

  /** Tela pequena: altura com letterbox abaixo de 540. */
  fun small(): Boolean = height(letterbox = true) < 540
}
