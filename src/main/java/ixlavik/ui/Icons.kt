/*
 * Collects the app's icons behind one object, so screens ask for an icon by meaning rather than by
 * image source. Item types and market groups draw bitmap files picked by their icon id. Most other
 * icons come from the theme's current icon style, from its auto-mirrored style for
 * direction-sensitive glyphs, or from vector XML resources loaded by path. Module, drone-group and
 * enabled states all lead to four state icons, which pass a path, description and tint to
 * ItemStateIconImpl.
 */
package ixlavik.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.icons.automirrored.outlined.Input
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.ModeEdit
import androidx.compose.material.icons.outlined.MoveDown
import androidx.compose.material.icons.outlined.MoveUp
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.icons.outlined.RemoveDone
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.fitting.Module

object Icons {
    @Composable
    fun EveItemType(itemType: EveItemType, modifier: Modifier = Modifier) {
        // A null icon id makes this composable emit nothing, so no image takes space in the
        // layout. An id of 1234 loads icons/items/1234.png.
        val iconId = itemType.iconId
        if (iconId != null) {
            val painter = bitmapResourcePainter("icons/items/${iconId}.png")
            val contentDescription = itemType.name
            // Only types flagged as renderings are clipped to the theme's rendering clip shape.
            // Plain icons keep the caller's modifier unchanged.
            val contentModifier = if (itemType.isIconRendering) {
                modifier.clip(IxlavikTheme.eveTypeRenderingClip)
            } else {
                modifier
            }

            Image(painter, contentDescription, contentModifier)
        }
    }

    @Composable
    fun MarketGroup(marketGroup: MarketGroup, modifier: Modifier = Modifier) {
        // Market group bitmaps come from their own folder, icons/market, so an id here names a
        // different file than the same id in EveItemType. A null id draws nothing.
        val iconId = marketGroup.iconId
        if (iconId != null) {
            val painter = bitmapResourcePainter("icons/market/${iconId}.png")
            val contentDescription = marketGroup.name

            Image(painter, contentDescription, modifier)
        }
    }

    @Composable
    fun Copy() = Icon(IxlavikTheme.iconStyle.ContentCopy)

    /**
     * Icons with no match in the theme's style are vector XML resources, looked up by their path
     * under icons/ on each call.
     */
    @Composable
    fun CopyWithOptions() = Icon(xmlResourceImageVector("icons/copy_with_options.xml"))

    @Composable
    fun Paste() = Icon(IxlavikTheme.iconStyle.ContentPaste)

    @Composable
    fun Cut() = Icon(IxlavikTheme.iconStyle.ContentCut)

    @Composable
    fun Duplicate() = Icon(xmlResourceImageVector("icons/duplicate.xml"))

    @Composable
    fun Delete() = Icon(xmlResourceImageVector("icons/delete.xml"))

    @Composable
    fun Edit() = Icon(IxlavikTheme.iconStyle.Edit)

    @Composable
    fun Share() = Icon(IxlavikTheme.iconStyle.IosShare)

    @Composable
    fun OpenInNew() = Icon(IxlavikTheme.autoMirroredIconStyle.OpenInNew)

    @Composable
    fun ImportFromFile() = Icon(IxlavikTheme.iconStyle.FileOpen)

    @Composable
    fun PlusOne() = Icon(xmlResourceImageVector("icons/plus_one.xml"))

    @Composable
    fun MinusOne() = Icon(xmlResourceImageVector("icons/minus_one.xml"))

    @Composable
    fun AddToCargo() = Icon(xmlResourceImageVector("icons/add_to_cargo.xml"))

    @Composable
    fun PackForBattle() = Icon(xmlResourceImageVector("icons/pack_for_battle.xml"))

    @Composable
    fun EditMutation() = Icon(IxlavikTheme.iconStyle.ModeEdit)

    @Composable
    fun RevertMutation() = Icon(IxlavikTheme.autoMirroredIconStyle.Undo)

    /**
     * Among the XML-based icons in this object, this is the only one that takes a caller modifier.
     */
    @Composable
    fun SpoolupCycles(modifier: Modifier = Modifier) =
        Icon(xmlResourceImageVector("icons/spoolup_cycles.xml"), modifier)

    @Composable
    fun EnableAll() = Icon(IxlavikTheme.iconStyle.DoneAll)

    @Composable
    fun DisableAll() = Icon(IxlavikTheme.iconStyle.RemoveDone)

    @Composable
    fun SideEffectIsActive() = Icon(IxlavikTheme.iconStyle.Check)

    /**
     * This draws the same image as EnableAll, so changing EnableAll also changes this icon.
     * DeactivateAllSideEffects below is tied to DisableAll in the same way.
     */
    @Composable
    fun ActivateAllSideEffects() = EnableAll()

    @Composable
    fun DeactivateAllSideEffects() = DisableAll()

    @Composable
    fun ModuleState(state: Module.State, modifier: Modifier = Modifier) {
        // Each of the four module states maps to its own state icon, and the caller's modifier is
        // passed through unchanged.
        when (state) {
            Module.State.OFFLINE -> OfflineItem(modifier)
            Module.State.ONLINE -> OnlineItem(modifier)
            Module.State.ACTIVE -> ActiveItem(modifier)
            Module.State.OVERLOADED -> OverloadedItem(modifier)
        }
    }

    @Composable
    fun DroneGroupState(isActive: Boolean, modifier: Modifier = Modifier) {
        // Drone groups have only two looks. An inactive group shows the online icon, never the
        // offline one.
        if (isActive) {
            ActiveItem(modifier)
        } else {
            OnlineItem(modifier)
        }
    }

    @Composable
    fun ItemEnabledState(enabled: Boolean, modifier: Modifier = Modifier) {
        // Enabled items reuse the active icon and disabled ones the offline icon. The online icon
        // never appears here.
        if (enabled) {
            ActiveItem(modifier)
        } else {
            OfflineItem(modifier)
        }
    }

    /**
     * Each state icon fixes its own resource path, description text and RGB tint. For example,
     * offline is tinted 209, 66, 44. The description says "Module" even when the icon is reached
     * through the drone or enabled-state helpers above.
     */
    @Composable
    fun OfflineItem(modifier: Modifier = Modifier) = ItemStateIconImpl(
        "icons/item_offline.xml",
        "Module is offline",
        Color(209, 66, 44),
        modifier
    )

    @Composable
    fun OnlineItem(modifier: Modifier = Modifier) = ItemStateIconImpl(
        "icons/item_online.xml",
        "Module is online",
        Color(180, 170, 80),
        modifier
    )

    @Composable
    fun ActiveItem(modifier: Modifier = Modifier) = ItemStateIconImpl(
        "icons/item_active.xml",
        "Module is active",
        Color(0, 170, 0),
        modifier
    )

    @Composable
    fun OverloadedItem(modifier: Modifier = Modifier) = ItemStateIconImpl(
        "icons/item_overloaded.xml",
        "Module is overloaded",
        Color(219, 115, 76),
        modifier
    )

    /**
     * Info and EveItemInfo draw the same image with the same parameters and differ only by name.
     */
    @Composable
    fun Info(contentDescription: String? = null, modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)

    @Composable
    fun EveItemInfo(contentDescription: String? = null, modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)

    @Composable
    fun Search(contentDescription: String? = null, modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.Search, contentDescription, modifier)

    /**
     * This is a plain value rather than a composable. It reads the icon style once, when the Icons
     * object is first initialised, so it does not follow later style changes the way the
     * composable icons do.
     */
    val MenuImageVector: ImageVector = IxlavikTheme.iconStyle.Menu

    @Composable
    fun Settings(contentDescription: String? = null, modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.Settings, contentDescription, modifier)

    @Composable
    fun Market(contentDescription: String? = null, modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.Storefront, contentDescription, modifier)

    @Composable
    fun Graphs(contentDescription: String? = null, modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.QueryStats, contentDescription, modifier)

    /**
     * No content description is given, and the height comes from the theme's sizes, so the star is
     * scaled to that value whatever the caller's own height.
     */
    @Composable
    fun DefaultSkillSet(modifier: Modifier = Modifier) = Icon(
        IxlavikTheme.iconStyle.Star, null,
        modifier.height(IxlavikTheme.sizes.defaultSkillSetIcon)
    )

    @Composable
    fun MoveUp() = Icon(IxlavikTheme.iconStyle.MoveUp)

    @Composable
    fun MoveDown() = Icon(IxlavikTheme.iconStyle.MoveDown)

    @Composable
    fun Add() = Icon(IxlavikTheme.iconStyle.Add)

    @Composable
    fun Remove() = Icon(IxlavikTheme.iconStyle.Remove)

    @Composable
    fun ApplyCrossFitFriendlyEffects() = Icon(IxlavikTheme.iconStyle.SyncAlt)

    @Composable
    fun Cancel(modifier: Modifier = Modifier) = Icon(IxlavikTheme.iconStyle.Cancel, modifier)

    /**
     * Unlike most icons here, the modifier has no default, so every caller must supply one. Link
     * is shown when grouped and LinkOff otherwise.
     */
    @Composable
    fun Grouped(grouped: Boolean, modifier: Modifier) {
        val icons = IxlavikTheme.iconStyle
        Icon(if (grouped) icons.Link else icons.LinkOff, modifier)
    }

    /**
     * The collapsed arrow comes from the auto-mirrored style, so it flips in right-to-left
     * layouts. The expanded arrow points down and needs no mirroring. The description text tracks
     * the same flag.
     */
    @Composable
    fun TreeListExpandCollapse(expanded: Boolean, modifier: Modifier) = Icon(
        if (expanded) {
            IxlavikTheme.iconStyle.KeyboardArrowDown
        } else {
            IxlavikTheme.autoMirroredIconStyle.KeyboardArrowRight
        },
        if (expanded) "Expanded" else "Collapsed",
        modifier
    )

    @Composable
    fun Tournaments(modifier: Modifier) =
        Icon(IxlavikTheme.iconStyle.SportsEsports, modifier)

    @Composable
    fun LoadCharges() = Icon(IxlavikTheme.autoMirroredIconStyle.Input)

    /**
     * The icon is tinted with the warningContent colour from the theme's base colours, rather than
     * the default tint used by the other icons, and has no content description.
     */
    @Composable
    fun Warning(modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.Warning, null, modifier, IxlavikTheme.colors.base().warningContent)

    /**
     * This uses the same check mark as SideEffectIsActive but tints it with the base
     * successContent colour.
     */
    @Composable
    fun Ok(modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.Check, null, modifier, IxlavikTheme.colors.base().successContent)
}
