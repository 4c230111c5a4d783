/*
 * Single-method contract by which each writer fills its bound slide shape with report data.
 */
package com.normerix.report.writer;

public interface ShapeWriter {

	void write();

}
