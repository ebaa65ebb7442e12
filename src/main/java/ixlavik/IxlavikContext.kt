package ixlavik

import eve.data.EveData
import ixlavik.tournaments.TournamentsContext
import java.io.File

/**
 * The program's context: the item data, the fits database, the tournament and the settings, kept
 * in plain files in the data folder.
 */
object IxlavikContext {
    lateinit var eveData: EveData
        private set
    lateinit var fits: FitsContext
        private set
    lateinit var tournaments: TournamentsContext
        private set
    lateinit var settings: Settings
        private set
    lateinit var autoSuggest: AutoSuggest
        private set

    private val defaultDataDir: File
        get() = File(System.getProperty("ixlavik.dataDir") ?: (System.getProperty("user.home") + "/.ixlavik"))

    /**
     * Loads (or reloads) the context from [dataDir]; an empty or missing folder starts cleanly.
     */
    fun init(dataDir: File = defaultDataDir) {
        dataDir.mkdirs()
        if (!::eveData.isInitialized)
            eveData = EveData.load()
        fits = FitsContext(File(dataDir, "fits.txt"), eveData)
        tournaments = TournamentsContext(File(dataDir, "compositions.txt"))
        settings = Settings(File(dataDir, "settings.properties"))
        autoSuggest = AutoSuggest(eveData)
    }
}
