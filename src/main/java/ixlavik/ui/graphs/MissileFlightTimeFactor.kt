/*
 * Exposes missileFlightTimeReduction as a (Module, Double) -> Double function object, passing its
 * result through unchanged.
 */
package ixlavik.ui.graphs

import ixlavik.fitting.Module

private object MissileFlightTimeFactor : (Module, Double) -> Double {
    override fun invoke(module: Module, value: Double): Double =
        missileFlightTimeReduction(module, value)
}
