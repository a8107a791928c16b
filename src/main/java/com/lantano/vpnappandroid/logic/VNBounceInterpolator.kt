/*
 * Maps animation progress t to 1 - e^(-t/amplitude)·cos(frequency·t), so the output starts at 0,
 * overshoots 1 and oscillates around it before settling.
 */
package com.lantano.vpnappandroid.logic

import android.view.animation.Interpolator

class VNBounceInterpolator(amplitude: Double, frequency: Double) : Interpolator {
    private val mAmplitude: Double
    private val mFrequency: Double
    override fun getInterpolation(time: Float): Float {
        return (-1 * Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time) + 1).toFloat()
    }

    init {
        mAmplitude = amplitude
        mFrequency = frequency
    }
}
