/*
 * Integer codes for a mobile document's status. Their order matters because code compares them,
 * for example counting documents below SENT as still needing sync.
 */
package com.galdetro.ffm.common;

public class DocumentStatus {
    public final static int UNKNOWN = 0;
    public final static int WAIT = 2;
    public final static int DOWNLOAD = 3;
    public final static int TEMP = 5;
    public final static int NEW = 10;
    public final static int EDIT = 11;
    public final static int LOCK = 15;
    public final static int PREPARE = 18;
    public final static int SENT = 20;
    public final static int PROCESSED = 30;
}
