package com.velrotia.darbukarhythms.ui;

/**
 * Base address of the account / catalogue server. It points at the server stand-in
 * (stubs/server/AccountServer.java) on this machine's loopback. It must end in '/'.
 */
public class API_String {
    /**
     * Endpoint names are appended with no separator, as in api_str + "Catalogs".
     */
    public static String api_str = "http://127.0.0.1:8089/api/";
}
