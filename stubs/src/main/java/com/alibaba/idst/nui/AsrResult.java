// Stand-in for the Alibaba NUI speech SDK, written from the app's calls; not the maker's code.
package com.alibaba.idst.nui;

/** A recognition result: allResponse is the service's JSON (header.task_id, payload.output.sentence). */
public class AsrResult {
    public String allResponse;

    public AsrResult(String allResponse) {
        this.allResponse = allResponse;
    }
}
