/*
 * Pairs a shape test with a writer constructor: getShapeWriter calls isMine first and only then
 * getInstance, and returns null for any shape the factory does not accept.
 */
package com.normerix.report.writer;

import com.normerix.report.SoftenPPTXReporter;

import org.apache.poi.xslf.usermodel.XSLFShape;

public abstract class ShapeWriterFactory {

	public final ShapeWriter getShapeWriter(XSLFShape shape, SoftenPPTXReporter reporter) {
		ShapeWriter writer = null;
		if (isMine(shape, reporter)) {
			writer = getInstance(shape, reporter);
		}
		return writer;
	}

	public abstract boolean isMine(XSLFShape shape, SoftenPPTXReporter reporter);

	protected abstract ShapeWriter getInstance(XSLFShape shape, SoftenPPTXReporter reporter);

	public abstract String getDescription();
}
