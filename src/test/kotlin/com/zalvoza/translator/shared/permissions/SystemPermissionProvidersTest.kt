/*
 * Drives the Bluetooth and location permission providers through a fake requester and checks which
 * authorization they report and what they ask for. Bluetooth needs no prompt below SDK 31 and
 * needs both Android 12 runtime permissions from 31 on. Location depends on the fine permission
 * alone, and coarse is ignored.
 */
package com.zalvoza.translator.shared.permissions

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SystemPermissionProvidersTest {
    /**
     * One fake serves both requester interfaces with a single requested flag. Each request adds
     * grantOnRequest to granted, so later checks see the grants.
     */
    private class FakeRequester(
        override val sdkInt: Int,
        private val granted: MutableSet<String> = mutableSetOf(),
        private val grantOnRequest: Set<String> = emptySet(),
    ) : AndroidBluetoothPermissionRequester, AndroidLocationPermissionRequester {
        var requested = false
        val asked = mutableListOf<List<String>>()
        override val hasRequestedBluetoothPermission get() = requested
        override val hasRequestedLocationPermission get() = requested
        override fun isPermissionGranted(permission: String) = permission in granted
        override suspend fun requestPermissions(permissions: List<String>): Map<String, Boolean> {
            asked += permissions
            granted += grantOnRequest
            return permissions.associateWith { it in granted }
        }
        override suspend fun markBluetoothPermissionRequested() { requested = true }
        override suspend fun markLocationPermissionRequested() { requested = true }
    }

    @Test
    fun bluetoothNeedsScanAndConnectFromAndroid12() = runBlocking {
        val older = FakeRequester(sdkInt = 30)
        assertEquals(BluetoothPermissionAuthorization.Authorized, SystemBluetoothPermissionProvider(older).requestAuthorization())
        // SDK 30 comes before the Android 12 Bluetooth runtime permissions, so the provider
        // authorizes without asking.
        assertTrue(older.asked.isEmpty())

        val requester = FakeRequester(sdkInt = 31, grantOnRequest = setOf(SystemBluetoothPermissionProvider.bluetoothScanPermission))
        val provider = SystemBluetoothPermissionProvider(requester)
        assertEquals(BluetoothPermissionAuthorization.NotDetermined, provider.authorization)
        assertEquals(BluetoothPermissionAuthorization.Denied, provider.requestAuthorization())
        // Only scan is granted, so the request ends Denied, and afterwards the property keeps
        // reading Denied instead of NotDetermined.
        assertEquals(BluetoothPermissionAuthorization.Denied, provider.authorization)

        val both = FakeRequester(sdkInt = 31, grantOnRequest = SystemBluetoothPermissionProvider.androidTwelveRuntimePermissions.toSet())
        assertEquals(BluetoothPermissionAuthorization.Authorized, SystemBluetoothPermissionProvider(both).requestAuthorization())
    }

    @Test
    fun locationIsDecidedByFinePermissionAlone() = runBlocking {
        val coarseOnly = FakeRequester(sdkInt = 31, grantOnRequest = setOf(SystemLocationPermissionProvider.coarseLocationPermission))
        val provider = SystemLocationPermissionProvider(coarseOnly)
        assertEquals(LocationPermissionAuthorization.NotDetermined, provider.authorization)
        assertEquals(LocationPermissionAuthorization.Denied, provider.requestAuthorization())
        // Granting coarse alone still gives Denied; the provider asked once, for the whole
        // runtimeLocationPermissions list.
        assertEquals(listOf(SystemLocationPermissionProvider.runtimeLocationPermissions), coarseOnly.asked)
        assertEquals(LocationPermissionAuthorization.Denied, provider.authorization)

        val fine = FakeRequester(sdkInt = 31, granted = mutableSetOf(SystemLocationPermissionProvider.fineLocationPermission))
        assertEquals(LocationPermissionAuthorization.Authorized, SystemLocationPermissionProvider(fine).requestAuthorization())
        // Fine is granted from the start, so the provider authorizes without prompting.
        assertTrue(fine.asked.isEmpty())
    }
}
