/*
 * Names file kinds, each sent as its lower-cased constant name, so CONFIG goes out as "config".
 */
package com.i2.dto.model;

/**
 * Kinds of file the control centre moves with downloadFile and uploadFile. The wire value is the
 * lower-case name, like the "listing" kind those calls also take.
 */
public enum FileType {
    CONFIG;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
