/*
 * An empty class that declares no fields or methods.
 */
package com.symetia.ecg.axd.lib.utils;

public class FileSaveUtils {
}
