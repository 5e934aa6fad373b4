/*
 * Keeps pens in a map keyed by system id and mirrors that map to a JSON file in a private app
 * directory. Each write replaces the whole file with the map's contents, so deletes and saves load
 * or update the map first.
 */
package com.mirelor.mini.native_implementation.np6.storage

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.pelbera.digitalhealth.novopen.sdk.NovoPen
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object LocalStorage {
    private const val FILE_NAME = "device-list"
    private const val DIR_NAME = "local-devices"
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val devices = HashMap<Long, LocalNovoPen>()

    private fun getFile(context: Context): File =
        File(context.getDir(DIR_NAME, Context.MODE_PRIVATE), FILE_NAME)

    fun getRegisteredDevices(context: Context): List<NovoPen> {
        val file = getFile(context)
        if (!file.exists()) return listOf()

        // Stored pens overwrite map entries with the same system id. Map entries that are not in
        // the file are kept.
        FileReader(file).use { reader ->
            val listOfLocalNovoPenObject = object : TypeToken<ArrayList<LocalNovoPen>>() {}.type
            val storedPens: List<LocalNovoPen> = JSONHelper.gson.fromJson(reader, listOfLocalNovoPenObject)
            storedPens.forEach {
                devices[it.systemId] = it
            }
        }
        return devices.values.toList()
    }

    private fun save(context: Context) {
        FileWriter(getFile(context), false).use { writer ->
            JSONHelper.gson.toJson(devices.values.toList(), writer)
        }
    }

    fun deleteRegisteredDevice(context: Context, id: Long) {
        // Loading first lets a delete remove a pen that the map has not seen yet.
        getRegisteredDevices(context)
        if (devices.remove(id) != null) {
            save(context)
        }
    }

    private fun hasChanged(device: LocalNovoPen) = device != devices[device.systemId]

    /**
     * Writes only when this system id has no stored entry or one that is not equal, so an
     * unchanged pen never touches the file.
     */
    fun save(context: Context, device: LocalNovoPen) {
        if (hasChanged(device)) {
            devices[device.systemId] = device
            save(context)
        }
    }
}
