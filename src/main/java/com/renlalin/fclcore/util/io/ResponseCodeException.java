package com.renlalin.fclcore.util.io;

import java.io.IOException;
import java.net.URL;

/** A server answered with a status other than the one the download needs. */
public class ResponseCodeException extends IOException {
    private final int responseCode;

    public ResponseCodeException(URL url, int responseCode) {
        super("Unable to request url " + url + ", response code: " + responseCode);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
