/*
 * Exposes missileVelocityReduction as a (Module, Double) -> Double function object, passing its
 * result through unchanged.
 */
package ixlavik.ui.graphs

import ixlavik.fitting.Module

private object MissileVelocityFactor : (Module, Double) -> Double {
    override fun invoke(module: Module, value: Double): Double =
        missileVelocityReduction(module, value)
}
