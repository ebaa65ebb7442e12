/*
 * Reports whether a module type counts as a remote armor repairer, with ancillary variants
 * included.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteArmorRepairerInclAncillary

object RemoteArmorRepairerCapacitorNeedSource {
    operator fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        // The check runs inside eveData's scope, so EveData is the implicit receiver when the type
        // is tested.
        return eveData.run {
            moduleType.isRemoteArmorRepairerInclAncillary()
        }
    }
}
