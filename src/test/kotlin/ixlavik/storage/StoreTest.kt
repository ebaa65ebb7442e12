/*
 * Tests storage and the XML formats against real item data. The cases are importing fittings XML
 * with some bad entries, finding duplicate fits whatever their name, saving an edited fit and
 * reading it back after reinitialising the context, and writing a tournament composition to XML
 * and reading it back. Each test builds its StoredFit from type ids looked up by name.
 * Reinitialising on the same folder reads whatever was saved there.
 */
package ixlavik.storage

import eve.data.DroneType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.formats.XmlCompositionsResult
import ixlavik.formats.loadFitsFromXml
import ixlavik.formats.writeCompositionToXml
import ixlavik.storage.StoredFit.StoredCargoItem
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.StoredComposition.StoredCompositionShip
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class StoreTest {
    /**
     * JUnit creates a new instance of the class for each test, so every test starts on its own
     * empty data folder with a freshly initialised context.
     */
    private val dir = createTempDirectory().toFile().also { IxlavikContext.init(it) }
    private fun id(name: String) = IxlavikContext.eveData.itemTypesByName.getValue(name).id

    /**
     * A fit with one high-slot gun loaded with ammo, a group of 5 drones and 100 rounds in cargo.
     * It is the base for the duplicate, save and composition cases.
     */
    private val vexor = StoredFit(
        "Vexor", id("Vexor"),
        modules = listOf(StoredModule(ModuleSlotType.HIGH, 0, id("Light Neutron Blaster II"), chargeId = id("Null S"))),
        drones = listOf(StoredDroneGroup(id("Hobgoblin II"), 5)),
        cargo = listOf(StoredCargoItem(id("Null S"), 100)),
    )

    /**
     * Every call writes over the same fits.xml in the test's folder.
     */
    private fun xmlFile(vararg fittings: String) =
        File(dir, "fits.xml").apply { writeText("<fittings>${fittings.joinToString("")}</fittings>") }

    private fun fitting(name: String, ship: String, vararg hardware: String) =
        """<fitting name="$name"><shipType value="$ship"/>${hardware.joinToString("")}</fitting>"""

    @Test
    fun `fits whose ship or item is unknown are unsuccessful`() {
        // Four fittings: one valid, one naming an unknown item, one placing a high-slot gun in a
        // low slot, and one whose ship type does not exist.
        val result = loadFitsFromXml(xmlFile(
            fitting("Good", "Rifter", """<hardware slot="hi slot 1" type="125mm Gatling AutoCannon II"/>""",
                """<hardware slot="cargo" qty="50" type="EMP S"/>"""),
            fitting("Unknown item", "Rifter", """<hardware slot="hi slot 0" type="Unobtainium Cannon"/>"""),
            fitting("Wrong slot", "Rifter", """<hardware slot="low slot 0" type="125mm Gatling AutoCannon II"/>"""),
            fitting("Unknown ship", "Titan"),
        ))
        // totalFitsCount counts every fitting read, whether it loaded or not.
        assertEquals(4, result.totalFitsCount)
        // Only the valid fit comes through. "hi slot 1" maps to HIGH index 1, and the cargo qty of
        // 50 becomes the item amount.
        assertEquals(
            listOf(StoredFit("Good", id("Rifter"), listOf(StoredModule(ModuleSlotType.HIGH, 1, id("125mm Gatling AutoCannon II"))),
                cargo = listOf(StoredCargoItem(id("EMP S"), 50)))),
            result.fits
        )
        // Failed fits are kept in file order, each with its name and ship type name.
        assertEquals(
            listOf("Unknown item (Rifter)", "Wrong slot (Rifter)", "Unknown ship (Titan)"),
            result.unsuccessful.map { "${it.name} (${it.shipTypeName})" }
        )
    }

    @Test
    fun `duplicates are found whatever the name`() {
        val stored = IxlavikContext.fits.add(vexor).storedFit
        // The detector is loaded after the add, so the stored fit is among those it compares
        // against. load is suspending, hence runBlocking.
        val detector = runBlocking { DuplicateFitDetector.load() }
        // A copy that differs only in name is a duplicate, and the detector returns the stored
        // fit. A change in drone count or ship type is not a duplicate.
        assertEquals(stored, detector.findDuplicateOf(vexor.copy(name = "Other name")))
        assertNull(detector.findDuplicateOf(vexor.copy(drones = listOf(StoredDroneGroup(id("Hobgoblin II"), 4)))))
        assertNull(detector.findDuplicateOf(vexor.copy(shipTypeId = id("Tristan"))))
    }

    @Test
    fun `an edited fit is saved and read back`() {
        val fits = IxlavikContext.fits
        val handle = fits.add(vexor)
        val hobgoblin = IxlavikContext.eveData.itemTypesByName.getValue("Hobgoblin II") as DroneType
        val mutaplasmid = IxlavikContext.eveData.mutaplasmidsFor(hobgoblin).first()
        val attribute = mutaplasmid.attributeRanges.keys.first()
        // endInclusive takes the highest value the mutaplasmid allows for that attribute, so the
        // saved value is known exactly.
        val mutatedValue = mutaplasmid.attributeValueRange(hobgoblin, attribute).endInclusive
        runBlocking {
            val fit = fits.engineFitOf(handle)
            // modifyAndSave applies all the edits in the block, and handle.storedFit reflects them
            // afterwards without another call.
            fits.modifyAndSave {
                // The existing Hobgoblin group is turned off and a mutated group of 2 is added
                // after it. A module fitted into high slot 1 then has its spool-up set to 10
                // cycles.
                setActive(fit.drones.all[0], false)
                addDroneGroup(fit, mutaplasmid.mutate(hobgoblin, mapOf(attribute to mutatedValue)), 2)
                setSpoolupCycles(fitModule(fit, ModuleSlotType.HIGH, 1, IxlavikContext.eveData.itemTypesByName
                    .getValue("Light Entropic Disintegrator II") as ModuleType), 10.0)
            }
        }
        val saved = handle.storedFit
        // The original group is now inactive and the new group active, in fitted order.
        assertEquals(listOf(false, true), saved.drones.map { it.active })
        assertEquals(mutatedValue, saved.drones[1].mutation?.values?.get(attribute.name))
        // Reinitialising reads the folder afresh. The fit read back must equal the saved one, and
        // an engine fit built from it must restore the mutated attribute and the spool-up cycles.
        IxlavikContext.init(dir)
        val readBack = IxlavikContext.fits.handleById(handle.fitId)!!
        assertEquals(saved, readBack.storedFit)
        val readFit = runBlocking { IxlavikContext.fits.engineFitOf(readBack) }
        assertEquals(mutatedValue, readFit.drones.all[1].type.attributeValues[attribute])
        assertEquals(10.0, readFit.modules.inSlot(ModuleSlotType.HIGH, 1)?.spoolupCycles?.value)
    }

    @Test
    fun `composition XML round trip matches existing fits`() {
        val fits = IxlavikContext.fits
        val handle = fits.add(vexor)
        // The null middle entry is an empty position. The Rifter has no fit and is inactive.
        val ships = listOf(
            StoredCompositionShip(id("Vexor"), handle.fitId),
            null,
            StoredCompositionShip(id("Rifter"), null, active = false),
        )
        val composition = IxlavikContext.tournaments.tournament.addComposition(StoredComposition("Fleet", ships, "Note\nline 2"))
        val file = File(dir, "fleet.xml")
        // The composition is written through a writer that use closes, so the file is complete
        // before it is read.
        file.writer().use { writeCompositionToXml(IxlavikContext.eveData, composition, fits, it) }

        val result = XmlCompositionsResult.read(file)
        assertEquals("Fleet", result.name)
        assertEquals("Note\nline 2", result.note)
        // The empty position is not written, so two ships come back, each with its active flag.
        assertEquals(listOf(id("Vexor") to true, id("Rifter") to false), result.ships.map { it.shipTypeId to it.active })
        val detector = runBlocking { DuplicateFitDetector.load() }
        // The Vexor's written fit matches the stored one through the duplicate detector, while the
        // Rifter carries no fit.
        assertEquals(handle.fitId, detector.findDuplicateOf(result.ships[0].fit!!)?.id)
        assertNull(result.ships[1].fit)

        // With the name attribute removed, the name read back is null.
        file.writeText(file.readText().replace(Regex(""" name="Fleet""""), ""))
        assertNull(XmlCompositionsResult.read(file).name)
    }
}
