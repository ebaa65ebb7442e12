/*
 * Converts fits and compositions between their stored form and XML. Loading parses the file with
 * the JDK DOM parser, walks its `<fitting>` elements and turns each into a StoredFit through
 * readFitting. readFitting resolves every type by name against EveData and drops the whole fit at
 * the first name or slot it can't match. Writing builds a DOM tree with the small Element helpers
 * at the end, adds one `<fitting>` per fit through fittingElement, and serializes it with an
 * indenting Transformer. Both directions share the labels in slotPrefixes, so a slot written as
 * "med slot 2" reads back into the same slot type and index.
 */
package ixlavik.formats

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.FitsContext
import ixlavik.IxlavikContext
import ixlavik.storage.StoredFit
import ixlavik.tournaments.Composition
import java.io.File
import java.io.Writer
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

/** A fit of an XML file that could not be loaded because its ship or one of its items is unknown. */
class UnloadedFit(val name: String, val shipTypeName: String)

/**
 * The fits that loaded, the number of `<fitting>` elements found, and the ones that failed; each
 * fitting lands in exactly one of the two lists, so fits.size plus unsuccessful.size equals
 * totalFitsCount.
 */
class XmlFitsResult(val fits: List<StoredFit>, val totalFitsCount: Int, val unsuccessful: List<UnloadedFit>)

/**
 * Reads a fits XML file: a `<fittings>` root of `<fitting name>` entries, each with a
 * `<shipType value>` and `<hardware slot type qty>` lines naming the items as in the data.
 */
fun loadFitsFromXml(file: File, eveData: EveData = IxlavikContext.eveData): XmlFitsResult {
    /**
     * A file that can't be read or parsed is treated like one with no fittings, so the result is
     * empty with a count of 0 instead of an exception.
     */
    val fittings = runCatching { parseXml(file) }.getOrNull()?.children("fitting") ?: emptyList()
    val unsuccessful = mutableListOf<UnloadedFit>()
    /**
     * When readFitting gives null, the elvis branch records the failure and still yields null, so
     * mapNotNull drops that fitting.
     */
    val fits = fittings.mapNotNull { fitting ->
        readFitting(fitting, eveData) ?: null.also {
            // A fitting without a shipType element is recorded with an empty ship name rather than
            // null.
            unsuccessful += UnloadedFit(fitting.getAttribute("name"), fitting.child("shipType")?.getAttribute("value") ?: "")
        }
    }
    return XmlFitsResult(fits, fittings.size, unsuccessful)
}

/**
 * A composition read from an XML file written by [writeCompositionToXml]; [name] and [note] are null
 * when the file has none, [ships] is empty when the file holds no composition.
 */
class XmlCompositionsResult(val name: String?, val note: String?, val ships: List<Ship>) {
    /**
     * A ship keeps its type id even when its fitting is missing or can't be read; it then has a
     * null fit.
     */
    class Ship(val shipTypeId: Int, val fit: StoredFit?, val active: Boolean)

    companion object {
        /**
         * Any parse failure, or a root element other than `<composition>`, gives an empty result
         * with a null name and note.
         */
        fun read(file: File, eveData: EveData = IxlavikContext.eveData): XmlCompositionsResult {
            val root = runCatching { parseXml(file) }.getOrNull()
            if (root?.tagName != "composition")
                return XmlCompositionsResult(null, null, emptyList())
            // Ships whose type name doesn't resolve to a ShipType are skipped, so the list can be
            // shorter than the file's. Only the exact text "false" makes a ship inactive, so a
            // missing active attribute means active.
            val ships = root.children("ship").mapNotNull { ship ->
                val shipType = eveData.itemTypesByName[ship.getAttribute("type")] as? ShipType ?: return@mapNotNull null
                val fit = ship.child("fitting")?.let { readFitting(it, eveData) }
                Ship(shipType.id, fit, ship.getAttribute("active") != "false")
            }
            // attributeOrNull tells an absent attribute (null) apart from an empty one.
            return XmlCompositionsResult(root.attributeOrNull("name"), root.attributeOrNull("note"), ships)
        }
    }
}

/**
 * Writes [composition], its name, note and ships with their stored fits, as XML that
 * [XmlCompositionsResult.read] reads back.
 */
fun writeCompositionToXml(eveData: EveData, composition: Composition, fits: FitsContext, writer: Writer) {
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    val root = doc.appendChild(doc.createElement("composition")) as Element
    root.setAttribute("name", composition.name)
    root.setAttribute("note", composition.note)
    for (ship in composition.ships) {
        // Empty slots (null entries) and ships whose type id isn't in the data are not written, so
        // reading the file back gives no null entries.
        val shipType = ship?.let { eveData.shipTypeOrNull(it.shipTypeId) } ?: continue
        val element = root.add("ship", "type" to shipType.name, "active" to ship.active.toString())
        // A ship whose fit id has no handle in fits is written without a `<fitting>` child and
        // reads back with a null fit.
        ship.fitId?.let { fits.handleById(it) }?.let { element.appendChild(fittingElement(doc, it.storedFit, eveData)) }
    }
    TransformerFactory.newInstance().newTransformer().apply {
        setOutputProperty(OutputKeys.INDENT, "yes")
        // INDENT alone leaves the indent width to the transformer; this extra output property sets
        // it to 2 for transformers that support it, such as the JDK's Apache-derived default.
        setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
    }.transform(DOMSource(doc), StreamResult(writer))
}

/**
 * Label prefix per slot type. It is written as "<prefix> slot <index>" and must match the module's
 * own slot type when read back.
 */
private val slotPrefixes = mapOf(ModuleSlotType.HIGH to "hi", ModuleSlotType.MEDIUM to "med", ModuleSlotType.LOW to "low", ModuleSlotType.RIG to "rig")

/**
 * Elements are added in the order modules, drones, boosters, cargo. getValue throws if any type id
 * is missing from the data.
 */
private fun fittingElement(doc: Document, fit: StoredFit, eveData: EveData): Element {
    val fitting = doc.createElement("fitting")
    fitting.setAttribute("name", fit.name)
    fun name(typeId: Int) = eveData.itemTypesById.getValue(typeId).name
    fitting.add("shipType", "value" to name(fit.shipTypeId))
    for (m in fit.modules) {
        // Example: a medium module at index 2 is written with slot "med slot 2". Its charge, if
        // any, becomes a charge attribute on the same element.
        fitting.add("hardware", "slot" to "${slotPrefixes[m.slotType]} slot ${m.slotIndex}", "type" to name(m.typeId))
            .also { hw -> m.chargeId?.let { hw.setAttribute("charge", name(it)) } }
    }
    // Drones and cargo keep only their type and amount, and boosters only their type. Module
    // states, mutations, drone activity and booster side effects are not written.
    fit.drones.forEach { fitting.add("hardware", "slot" to "drone bay", "qty" to "${it.amount}", "type" to name(it.typeId)) }
    fit.boosters.forEach { fitting.add("hardware", "slot" to "booster", "type" to name(it.typeId)) }
    fit.cargo.forEach { fitting.add("hardware", "slot" to "cargo", "qty" to "${it.amount}", "type" to name(it.typeId)) }
    return fitting
}

/** The fit of a `<fitting>` element, or null if its ship or one of its items is unknown. */
private fun readFitting(fitting: Element, eveData: EveData): StoredFit? {
    val types = eveData.itemTypesByName
    // A missing shipType element, or a name that isn't a ShipType, drops the whole fit.
    val shipType = types[fitting.child("shipType")?.getAttribute("value")] as? ShipType ?: return null
    val modules = mutableListOf<StoredFit.StoredModule>()
    val drones = mutableListOf<StoredFit.StoredDroneGroup>()
    val boosters = mutableListOf<StoredFit.StoredBooster>()
    val cargo = mutableListOf<StoredFit.StoredCargoItem>()
    for (hw in fitting.children("hardware")) {
        // One unknown type name drops the whole fit, not just that line.
        val type = types[hw.getAttribute("type")] ?: return null
        val slot = hw.getAttribute("slot")
        // getAttribute gives an empty string when the attribute is absent, so a missing or
        // non-numeric qty counts as 1.
        val qty = hw.getAttribute("qty").toIntOrNull() ?: 1
        // Branches are tried in order. cargo accepts any type, drone bay and booster accept only
        // their own type class, and a module must sit under the prefix of its own slot type. For
        // example, a low-slot module under "hi slot 0" drops the fit.
        when {
            slot == "cargo" -> cargo += StoredFit.StoredCargoItem(type.id, qty)
            slot == "drone bay" && type is DroneType -> drones += StoredFit.StoredDroneGroup(type.id, qty)
            slot == "booster" && type is BoosterType -> boosters += StoredFit.StoredBooster(type.id)
            type is ModuleType && slot.startsWith(slotPrefixes[type.slotType] + " slot ") -> {
                // A charge name that isn't a ChargeType drops the fit; without a charge attribute
                // the charge is just null.
                val charge = hw.attributeOrNull("charge")?.let { types[it] as? ChargeType ?: return null }
                // The index is the text after the last space, e.g. 3 from "low slot 3"; a
                // non-numeric index drops the fit.
                modules += StoredFit.StoredModule(type.slotType, slot.substringAfterLast(' ').toIntOrNull() ?: return null, type.id, chargeId = charge?.id)
            }
            else -> return null
        }
    }
    // The id keeps its default, so each fit read here counts as not yet in the database.
    return StoredFit(fitting.getAttribute("name"), shipType.id, modules, drones, boosters, cargo)
}

private fun parseXml(file: File): Element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement

/**
 * Returns only direct element children with the given tag, in document order; text and comment
 * nodes are skipped.
 */
private fun Element.children(tag: String): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }

private fun Element.child(tag: String) = children(tag).firstOrNull()

/**
 * getAttribute returns an empty string for an absent attribute; this returns null instead.
 */
private fun Element.attributeOrNull(name: String) = if (hasAttribute(name)) getAttribute(name) else null

/**
 * Creates the child, sets its attributes and appends it. The element is returned so callers can
 * add more attributes.
 */
private fun Element.add(tag: String, vararg attributes: Pair<String, String>): Element {
    val element = ownerDocument.createElement(tag)
    attributes.forEach { (k, v) -> element.setAttribute(k, v) }
    appendChild(element)
    return element
}
