package com.symetia.ecg.axd.lib.Report.bean;

/**
 * The print information handed with a report to the view that draws it.
 */
public class PrintBeanInfo {
}
