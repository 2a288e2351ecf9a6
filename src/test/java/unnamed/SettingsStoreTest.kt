/*
 * Tests the preference store that the graph builds, used through SaveSettings. It covers defaults,
 * writes and how they are counted, and persistence across a new store on the same file. It also
 * covers the one-time migration from SharedPreferences, concurrent and failing edits, saving a
 * picked folder, and the byte format of the serializers. reopen builds a second
 * SingleProcessDataStore over the same file with optional startup tasks, as at the next start.
 * version and inFile expose the number of writes and what the file holds.
 */
package unnamed

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The settings store that the program's graph builds, used through SaveSettings.
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val graph = FragmentComponent.of(app)
    private val settings = graph.saveSettings
    /**
     * The default SharedPreferences file name: the package name plus _preferences.
     */
    private val prefsName = app.packageName + "_preferences"
    private fun prefs() = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    /**
     * The number of writes the store has made so far.
     */
    private fun version() = graph.store.versionCounter().currentVersion()
    private fun inFile() = graph.store.file.inputStream().use { PrefsSerializer.readFrom(it) }
    /**
     * The store's latest snapshot, read synchronously.
     */
    private fun current() = runBlocking { settings.dataSource.settingsFlow().first() }

    // A second store on the same file, as at the next start.
    private fun reopen(vararg tasks: suspend (DataStoreUpdate) -> Unit) =
        SingleProcessDataStore(graph.store.file, PrefsSerializer, CoroutineScope(Dispatchers.IO + SupervisorJob()), ProcessingOptions().apply { pendingTasks = tasks.toList() })

    /**
     * Runs a write into a buffer and returns the bytes written.
     */
    private fun <T> bytes(write: (ByteArrayOutputStream) -> T) = ByteArrayOutputStream().also { write(it) }.toByteArray()

    @Test
    fun writesReadBackAndSurviveANewStore() = runBlocking {
        assertFalse(settings.getImageShareByDefault())
        assertFalse(settings.getAutoDeleteFlag().getOrThrow())
        assertEquals(Uri.EMPTY, settings.resolvePathOpen())
        assertEquals(Uri.EMPTY, settings.resolvePathSave())
        assertEquals(1, settings.getImageOrientation())
        assertEquals("", settings.getSaveDirectory())
        assertEquals(0, version())
        settings.setImageShareFlag(true)
        // The first change makes one write.
        assertEquals(1, version())
        settings.setImageShareFlag(true)
        assertEquals("an equal write is not written", 1, version())
        settings.writeIntSetting(0)
        settings.writeSetting("content://x")
        settings.setAutoDeleteFlag(true)
        assertTrue(settings.getImageShareByDefault())
        assertTrue(settings.getAutoDeleteFlag().getOrThrow())
        assertEquals(0, settings.getImageOrientation())
        assertEquals(Uri.parse("content://x"), settings.resolvePathOpen())
        // A second store over the same file reads back every value written through the first.
        val again = SaveSettings(app, Runner(27, reopen()), Dispatchers.IO)
        assertEquals(0, again.getImageOrientation())
        assertEquals(Uri.parse("content://x"), again.resolvePathOpen())
        assertTrue(again.getImageShareByDefault() && again.getAutoDeleteFlag().getOrThrow())
        // The store's snapshot equals what the file decodes to.
        assertEquals(current(), inFile())
    }

    @Test
    fun firstOpenMigratesSharedPreferencesOnce() = runBlocking {
        // commit writes the preferences file synchronously, so it exists before the store first
        // opens.
        prefs().edit().putBoolean("auto_delete", true).putInt("image_orientation", 0).putString("default_path_save", "content://s").commit()
        assertTrue(File(app.dataDir, "shared_prefs/$prefsName.xml").exists())
        // The first read runs the migration and brings all three keys over.
        assertTrue(settings.getAutoDeleteFlag().getOrThrow())
        assertEquals(0, settings.getImageOrientation())
        assertEquals(Uri.parse("content://s"), settings.resolvePathSave())
        assertEquals(current(), inFile())
        // Migration empties the preferences and deletes their file.
        assertTrue(prefs().all.isEmpty())
        assertFalse("the emptied file is deleted", File(app.dataDir, "shared_prefs/$prefsName.xml").exists())
        // A key the store holds already is not taken again, but is removed.
        prefs().edit().putBoolean("auto_delete", false).commit()
        val second = reopen(PrefsMigrationTask(app))
        // current() still reads the first store, so equality shows the stored value kept over the
        // new false one.
        assertEquals(current(), second.settingsFlow().first())
        assertEquals("nothing written", 0, second.versionCounter().currentVersion())
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun settingsStreamOneSnapshotOfTheStoredValues() = runBlocking {
        settings.setSavePathSelectionSkipFlag(true)
        settings.setDisplayNameSuffixFlag(true)
        // The snapshots flow emits once and completes, so toList returns one element.
        val snapshots = SettingsViewModel(settings, graph.repository).snapshots.toList()
        // The expected snapshot carries the two flags just set, CLEANED_SUFFIX, and the stored map
        // wrapped in a success.
        val expected = SettingsSnapshot(true, "", null, false, false, false, CLEANED_SUFFIX, true, false, Result.success(current()))
        assertEquals(listOf(expected), snapshots)
    }

    @Test
    fun concurrentUpdatesAreAllAppliedAndAFailingOneChangesNothing() = runBlocking {
        val count = PreferenceKey<Int>("count")
        (1..40).map {
            launch(Dispatchers.IO) {
                settings.dataSource.edit { map: Any?, _: Any? -> (map as PreferenceMap)[count] = (map[count] ?: 0) + 1 }
            }
        }.joinAll()
        assertEquals(40, current()[count])
        assertEquals(40, version())
        val before = current()
        // An edit that throws passes its exception to the caller. The snapshot, the file and the
        // version all stay unchanged.
        val failure = runCatching { settings.dataSource.edit { _: Any?, _: Any? -> throw IllegalStateException("x") } }
        assertEquals("x", failure.exceptionOrNull()?.message)
        assertEquals(before, current())
        assertEquals(before, inFile())
        assertEquals(40, version())
        settings.setAutoDeleteFlag(true)
        assertTrue("the store goes on after a failure", settings.getAutoDeleteFlag().getOrThrow())
    }

    @Test
    fun selectionStoresTheSaveLocationAndRefusesAnEmptyOne() = runBlocking {
        val empty = SelectionQuery(Uri.EMPTY, settings, true, null)
        // invokeRaw gets the raw continuation. An empty selection fails with Empty selection
        // before anything is written, so the version stays 0 and the file is never created.
        val refused = runCatching { suspendCoroutineUninterceptedOrReturn<Any?> { empty.invokeRaw(it) } }.exceptionOrNull()
        assertTrue(refused is IllegalStateException && refused.message == "Empty selection")
        assertEquals(0, version())
        assertFalse(graph.store.file.exists())
        val chosen = SelectionQuery(Uri.parse("content://dir"), settings, true, null)
        // A real folder is stored both as the save path and as the directory string, and the skip
        // flag then reads true.
        suspendCoroutineUninterceptedOrReturn<Any?> { chosen.invokeRaw(it) }
        assertEquals(Uri.parse("content://dir"), settings.resolvePathSave())
        assertEquals("content://dir", settings.getSaveDirectory())
        assertTrue(settings.getSavePathSelectionSkip())
    }

    @Test
    fun wireFormat() {
        fun hex(write: Runner.() -> Unit) = bytes { Runner(ProtoOutput(it)).write() }.joinToString(" ") { "%02X".format(it) }
        // 300 has low seven bits 0x2C, written with the continuation bit as AC. The remaining 300
        // shr 7 = 2 follows as 02.
        assertEquals("AC 02", hex { writeVarint(300) })
        // As a varint, -1 is written as 32 bits: four FF bytes, then 0F.
        assertEquals("FF FF FF FF 0F", hex { writeVarint(-1) })
        // As a varlong, -1 takes 64 bits: nine FF bytes, then 01.
        assertEquals("FF ".repeat(9) + "01", hex { writeVarlong(-1) })
        // One value of each stored type, including negatives, a non-ASCII string and a string set,
        // must survive a write and a read.
        val all = PreferenceMap(linkedMapOf(
            PreferenceKey<Any?>("b") to true, PreferenceKey<Any?>("f") to -1.5f, PreferenceKey<Any?>("i") to -7,
            PreferenceKey<Any?>("l") to Long.MIN_VALUE, PreferenceKey<Any?>("s") to "é", PreferenceKey<Any?>("set") to setOf("a", "b"),
        ), true)
        assertEquals(all, PrefsSerializer.readFrom(bytes { PrefsSerializer.writeTo(it, all) }.inputStream()))
        val selection = SelectionMessage("first", SelectionMessage.Entries(listOf("x", "y")))
        val serializer = Runner(23)
        assertEquals(selection, serializer.readFrom(bytes { serializer.writeTo(it, selection) }.inputStream()))
        // An empty input decodes to the default SelectionMessage.
        assertEquals(SelectionMessage(), serializer.readFrom(ByteArray(0).inputStream()))
    }
}
