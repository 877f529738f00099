/*
 * Represents upload progress as one of four states; Success and Error carry a message.
 */
package com.lorveto.alumbradogps.viewmodel

sealed class ServerUploadState {
    object Idle : ServerUploadState()
    object Loading : ServerUploadState()
    data class Success(val message: String) : ServerUploadState()
    data class Error(val message: String) : ServerUploadState()
}
