package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// MissileAndVortonProjectorExplosionRadiusMultiplier (backing: explosionRadiusMultiplier)
internal val MISSILE_AND_VORTON_PROJECTOR_EXPLOSION_RADIUS_MULTIPLIER: @Composable (Environment) -> AttributeProperty<Double> =
    { it.explosionRadiusMultiplier }
