/*
 * Lists the category values stored in each ModInfo's type field.
 */
package com.calrelix.dragonburst.mods

enum class ModType { CHARACTER, MODEL, PS3_MODEL, AUDIO, UI, OTHER }
