/*
 * Routes every slide table to TableShapeWriter; the reporter argument plays no part in the choice.
 * A POI table is not a text shape, so TextShapeWriterFactory's test does not match it.
 */
package com.normerix.report.writer;

import com.normerix.report.SoftenPPTXReporter;

import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTable;

public class TableShapeWriterFactory extends ShapeWriterFactory {

	@Override
	public boolean isMine(XSLFShape shape, SoftenPPTXReporter reporter) {
		if (shape instanceof XSLFTable)
			return true;
		return false;
	}

	@Override
	protected ShapeWriter getInstance(XSLFShape shape, SoftenPPTXReporter reporter) {
		return new TableShapeWriter((XSLFTable) shape, reporter);
	}

	@Override
	public String getDescription() {
		return "shape instanceof XSLFTable";
	}

}
