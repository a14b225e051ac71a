/*
 * Kinds of on-screen element; fromJson uses BUTTON when a stored name is unknown.
 */
package com.calrelix.dragonburst.controls

enum class ElementKind { BUTTON, STICK, DPAD }
