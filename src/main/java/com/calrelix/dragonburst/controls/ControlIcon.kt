/*
 * Each constant binds one drawable resource id from the app's R class, so a ControlElement's icon
 * field resolves to the image painted on that element.
 */
package com.calrelix.dragonburst.controls

import com.calrelix.dragonburst.R

/**
 * The drawable painted on a control element.
 */
enum class ControlIcon(val drawable: Int) {
    /**
     * Declaration order sets each constant's ordinal and its place in values(), while the image
     * comes only from the resource id given here.
     */
    PUNCH(R.drawable.ic_btn_punch),
    KICK(R.drawable.ic_btn_kick),
    KI(R.drawable.ic_btn_ki),
    GUARD(R.drawable.ic_btn_guard),
    CHARGE(R.drawable.ic_btn_charge),
    GRAB(R.drawable.ic_btn_grab),
    TRANSFORM(R.drawable.ic_btn_transform),
    HYPER(R.drawable.ic_btn_hyper),
    COUNTER(R.drawable.ic_btn_counter),
    SWAP(R.drawable.ic_btn_swap),
    START(R.drawable.ic_btn_start),
    BACK(R.drawable.ic_btn_back),
    MACRO(R.drawable.ic_btn_macro),
    SMASH(R.drawable.ic_btn_smash),
    AURA(R.drawable.ic_btn_aura),
    BLOW(R.drawable.ic_btn_blow),
    PURSUIT(R.drawable.ic_btn_pursuit),
    CAMERA(R.drawable.ic_btn_camera),
    SUPER(R.drawable.ic_btn_super),
    ULTIMATE(R.drawable.ic_btn_ultimate),
    DASH(R.drawable.ic_btn_dash),
}
