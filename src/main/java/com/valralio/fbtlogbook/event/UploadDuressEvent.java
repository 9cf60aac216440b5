/*
 * Empty marker object with no fields; its type alone is the signal.
 */
package com.valralio.fbtlogbook.event;

public class UploadDuressEvent {

    public UploadDuressEvent() {

    }
}
