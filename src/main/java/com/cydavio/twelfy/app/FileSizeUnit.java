/*
 * Names four byte-based size units, from smallest to largest.
 */
package com.cydavio.twelfy.app;

public enum FileSizeUnit {

    BYTE,
    KILOBYTE,
    MEGABYTE,
    GIGABYTE
}
