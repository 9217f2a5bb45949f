/*
 * Command sender that discards every command it is given and returns Unit.
 */
package com.zalvoza.translator.services.recognition

// NoopAppRecognitionDeviceCommandSender 忽略所有设备命令。
object NoopAppRecognitionDeviceCommandSender : AppRecognitionDeviceCommandSending {
    override fun sendRecognitionDeviceCommand(command: AppRecognitionDeviceCommand) = Unit
}
