/*
 * Receives recognition device commands to send; implementations decide how they are delivered.
 */
package com.zalvoza.translator.services.recognition

interface AppRecognitionDeviceCommandSending {
    fun sendRecognitionDeviceCommand(command: AppRecognitionDeviceCommand)
}
