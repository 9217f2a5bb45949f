// Stand-in for the Jieli audio decoder SDK, written from the app's calls; decoding is done by concentus.
package com.jieli.jl_audio_decode.exceptions;

public class OpusException extends Exception {
    public OpusException(String message) {
        super(message);
    }
}
