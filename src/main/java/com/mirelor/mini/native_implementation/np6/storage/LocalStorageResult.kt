/*
 * Models a storage call as success with data, failure with its exception, loading, or idle.
 */
package com.mirelor.mini.native_implementation.np6.storage

internal sealed class LocalStorageResult<out R> {
    data class Success<out T>(val data: T) : LocalStorageResult<T>()
    data class Error(val exception: Exception) : LocalStorageResult<Nothing>()
    object Loading : LocalStorageResult<Nothing>()
    object Idle : LocalStorageResult<Nothing>()
}
