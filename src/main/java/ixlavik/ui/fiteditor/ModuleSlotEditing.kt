package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.ChargeType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.fitting.Resource

/** The module slots shown in one row of the fit editor; [repModule] is the module they show, if any. */
sealed class ModuleSlotGroup(val fit: Fit, val slotType: ModuleSlotType) {
    abstract val repModule: Module?
}

/** A row of a single module slot. */
class SingleModuleSlot(fit: Fit, slotType: ModuleSlotType, val slotIndex: Int) : ModuleSlotGroup(fit, slotType) {
    override val repModule: Module? get() = fit.modules.inSlot(slotType, slotIndex)
}

/** What a slot holds: the module's type, state, loaded charge and chosen spool-up cycles. */
data class ModuleSlotInfo(
    val type: ModuleType,
    val state: Module.State = Module.State.ACTIVE,
    val charge: ChargeType? = null,
    val spoolupCycles: Double? = null,
)

fun Module.slotInfo() = ModuleSlotInfo(
    type, state, loadedCharge?.type, spoolupCycles?.value?.takeIf { it != maxSpoolupCycles }
)

/**
 * Replaces what [slot] holds, [prev] (empty if null), with [new] (empty if null).
 */
class ModuleReplacement(
    private val slot: SingleModuleSlot,
    private val prev: ModuleSlotInfo?,
    private val new: ModuleSlotInfo?,
) : FitEditingAction {
    private fun FittingEngine.ModificationScope.replace(to: ModuleSlotInfo?) {
        if (to == null)
            return removeModule(slot.fit, slot.slotType, slot.slotIndex)
        val module = fitModule(slot.fit, slot.slotType, slot.slotIndex, to.type, to.state)
        setCharge(module, to.charge?.takeIf(to.type::canLoad))
        setSpoolupCycles(module, to.spoolupCycles)
    }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = replace(new)

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = replace(prev)
}

/** The state a module in [state] goes to when its state is toggled. */
enum class ModuleStateToggle(val next: (Module.State) -> Module.State) {
    /** Active or not. */
    PRIMARY({ if (it >= Module.State.ACTIVE) Module.State.ONLINE else Module.State.ACTIVE }),
    OVERLOAD({ if (it == Module.State.OVERLOADED) Module.State.ACTIVE else Module.State.OVERLOADED }),
    ONLINE({ if (it == Module.State.OFFLINE) Module.State.ONLINE else Module.State.OFFLINE }),
}

private fun Resource<Double>.lacking(name: String, unit: String, need: Double, freed: Double): String? {
    val left = total - used + freed
    return if (need <= left) null
    else "Not enough $name: needs ${need.toDecimalWithPrecisionAtMost(1)} $unit, ${left.toDecimalWithPrecisionAtMost(1)} $unit left"
}

/**
 * Why [type] can't be fitted into [slot] (replacing its module), or null if it can: a slot of
 * another kind, or not enough CPU or power.
 */
fun cannotFitReason(slot: SingleModuleSlot, type: ModuleType): String? {
    if (type.slotType != slot.slotType)
        return "Fits a ${type.slotType.name.lowercase()} slot"
    val current = slot.repModule?.takeIf { it.state != Module.State.OFFLINE }?.type
    fun need(attribute: String, of: ModuleType?) = of?.attributeValue(attribute) ?: 0.0
    val fitting = slot.fit.fitting
    return fitting.cpu.lacking("CPU", "tf", need("cpu", type), need("cpu", current))
        ?: fitting.power.lacking("power", "MW", need("power", type), need("power", current))
}

/** The undoable actions of a module slot row. */
class ModuleSlotActions(private val slot: SingleModuleSlot, private val undoRedoQueue: FitEditorUndoRedoQueue) {
    val cannotFitReason: (ModuleType) -> String? = { cannotFitReason(slot, it) }

    private fun replaceWith(new: ModuleSlotInfo?, animate: Boolean = false) {
        val prev = slot.repModule?.slotInfo()
        if (prev != new)
            undoRedoQueue.performAndAppend(ModuleReplacement(slot, prev, new).withCarouselAnimation(animate))
    }

    /** Fits [type]; keeping the state, charge and spool-up cycles of the module it replaces if [preserveState]. */
    fun fitModule(type: ModuleType, preserveState: Boolean = false, animate: Boolean = false) {
        val prev = slot.repModule?.slotInfo()
        replaceWith(if (preserveState && prev != null) prev.copy(type = type) else ModuleSlotInfo(type), animate)
    }

    fun clear() = replaceWith(null)

    private fun change(transform: ModuleSlotInfo.() -> ModuleSlotInfo) {
        slot.repModule?.slotInfo()?.let { replaceWith(it.transform()) }
    }

    fun toggleState(toggle: ModuleStateToggle) = change { copy(state = toggle.next(state)) }

    fun loadCharge(charge: ChargeType?) = change { copy(charge = charge) }

    fun setSpoolupCycles(cycles: Double?) = change { copy(spoolupCycles = cycles) }
}

/** The modules of [type]'s market group that go in the same kind of slot, and [type]. */
@Composable
fun rememberModuleCarousel(type: ModuleType): Carousel<ModuleType> = remember(type) {
    val group = type.marketGroup?.itemTypes?.filterIsInstance<ModuleType>()?.filter { it.slotType == type.slotType }.orEmpty()
    Carousel(if (type in group) group else group + type)
}
