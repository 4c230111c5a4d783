/*
 * Accepts any text shape and creates a TextShapeWriter for it, without consulting the reporter.
 * getDescription explains in words when the writer runs, unlike the table factory's bare condition
 * text.
 */
package com.normerix.report.writer;

import com.normerix.report.SoftenPPTXReporter;

import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

public class TextShapeWriterFactory extends ShapeWriterFactory {

	@Override
	public boolean isMine(XSLFShape shape, SoftenPPTXReporter reporter) {
		if (shape instanceof XSLFTextShape) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected ShapeWriter getInstance(XSLFShape shape, SoftenPPTXReporter reporter) {
		return new TextShapeWriter(shape, reporter);
	}

	@Override
	public String getDescription() {
		return "This writer will change \"${..}\" to a value in an XSLFTextShape.If the shape is an instance of XSLFTextShape, this writer will run.";
	}

}
