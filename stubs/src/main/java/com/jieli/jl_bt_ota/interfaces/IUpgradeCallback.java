// Stand-in for the Jieli OTA SDK, written from the app's calls; not the maker's code.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Progress of a firmware upgrade: type 0 prepare, other types transfer, percent 0..100; onStopOTA
 * means done. The stand-in earphone's upgradeFirmware drives it.
 */
public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String address, boolean isNewReconnectWay);

    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
