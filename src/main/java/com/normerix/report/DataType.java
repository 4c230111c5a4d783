/*
 * Enumerates the four report data formats: object, xlsx, kson, json.
 */
package com.normerix.report;

public enum DataType {
	object, xlsx, kson, json
}
