/*
 * Formats a report can be produced in, picked from the template extension.
 */
package com.normerix.report;

public enum ReportType {
	pptx, docx
}
