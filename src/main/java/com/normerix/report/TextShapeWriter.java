/*
 * Replaces "${...}" expressions in a text shape with values from getValue, including expressions
 * split across several runs. writeText scans each run's characters and collects the runs an open
 * expression touches. At each closing brace it calls writeValue, which rewrites the first run or
 * two and removes or trims the rest in the paragraph's XML. With saveExpr true, setText records
 * each shape's first expression and run in shapeExpressionMap for TableShapeWriter.
 */
package com.normerix.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.w3c.dom.Node;

public class TextShapeWriter extends ShapeWriter {
	class ExpressionInfo {
		XSLFTextRun textRun;
		String content;
	}
	
	/**
	 * Keyed by shape, for example table cells. Once an entry exists, its run and content are never
	 * replaced.
	 */
	private Map<XSLFTextShape, ExpressionInfo> shapeExpressionMap = new HashMap<XSLFTextShape, ExpressionInfo>();

	public TextShapeWriter(XSLFTextShape shape, SoftenPPTXReporter reporter) {
		super(shape, reporter);
	}
	public TextShapeWriter(XSLFShape shape, SoftenPPTXReporter reporter) {
		super(shape, reporter);
	}
	public void write() {
		// Plain text shapes use the default data, record nothing, and give ":idx" the value 1.
		writeText((XSLFTextShape) getShape(), getDefaultData(), false, 0);
	}
	protected void writeText(XSLFTextShape textShape, Object data, boolean saveExpr, int dataIdx) {
		String txt = null;
		StringBuilder sb = new StringBuilder();
		boolean isOpen = false;
		boolean isTarget = false;
		int len = 0;
		List<XSLFTextRun> txtRunsForChange = new ArrayList<XSLFTextRun>();
		for (XSLFTextParagraph parag : textShape.getTextParagraphs()) {
			for (XSLFTextRun txtRun : parag.getTextRuns()) {
				// txt is the run's text before replacement. Scanning continues on it after
				// writeValue rewrites the run, so a second expression in the same run is still
				// found.
				txt = txtRun.getRawText();
				len = txt.length();
				for (int i = 0; i < len; i++) {
					char c = txt.charAt(i);
					// "${" is recognised only within one run. isOpen, sb and the run list persist
					// across runs until a '}' closes the expression.
					if (c == '$' && i + 1 < len && txt.charAt(i + 1) == '{') {
						sb = new StringBuilder();
						isOpen = true;
						i++;
						isTarget = true;
					} else if (isOpen && c == '}') {
						txtRunsForChange.add(txtRun);
						writeValue(sb.toString(), parag, txtRunsForChange, data, saveExpr, textShape, dataIdx);
						isOpen = false;
						txtRunsForChange.clear();
						isTarget = false;
					} else if (isOpen) {
						sb.append(c);
						isTarget = true;
					}
				}
				// Runs that open or continue an unclosed expression are queued. The run holding
				// the closing '}' was already added there.
				if (isTarget)
					txtRunsForChange.add(txtRun); 
			}
		}
	}

	protected void saveExpressionInfo(XSLFTextShape shape, XSLFTextRun run, String content) {
		ExpressionInfo ei;
		if (containsShape(shape)) {
			ei = getExpressionInfo(shape);
		} else {
			ei = new ExpressionInfo();
		}
		if (ei.textRun == null) ei.textRun = run;
		if (ei.content == null) ei.content = content;
		shapeExpressionMap.put(shape, ei);
	}
	protected boolean containsShape(XSLFTextShape shape) {
		return shapeExpressionMap.containsKey(shape);
	}
	protected ExpressionInfo getExpressionInfo(XSLFTextShape shape) {
		return shapeExpressionMap.get(shape);
	}
	private void writeValue(String content, XSLFTextParagraph parag, List<XSLFTextRun> txtRuns,
			Object data, boolean saveExpr, XSLFTextShape textShape, int dataIdx) {
		// ":idx" gives the 1-based row number, so dataIdx 2 gives "3".
		String value = ShapeWriter.ExpressionKeyword.Index.toString().equals(content) ? ""+(dataIdx+1) : getValue(content, data);
		XSLFTextRun run = txtRuns.get(0);
		String txt = run.getRawText();
		// For runs ["Total: ${", "amount", "} USD"], the first run becomes "Total: ", the second
		// the value and the last " USD". For ["Sum ${amo", "unt}!"], the first becomes "Sum " plus
		// the value and the last "!".
		if (txtRuns.size() == 1) {
			setText(run, txt.replace("${" + content + "}", value), saveExpr, textShape, content, dataIdx);
		} else {
			int idx = txt.lastIndexOf("${");
			if (idx >= 0) {
				Node parentNode = parag.getXmlObject().getDomNode();
				// delStart is the first index still holding expression text after the value is
				// written. Runs from it up to the one before the last are removed.
				int delStart = 2;
				// 첫번째 TxBody의 run에서 expression start를 찾았을 때
				if (idx < txt.length() - 2) {
					setText(run, txt.substring(0, idx) + value, saveExpr, textShape, content, dataIdx);
					delStart = 1;
				} else {
					if (idx == 0) {
						parentNode.removeChild(run.getXmlObject().getDomNode());
					} else {
						setText(run, txt.substring(0, idx), saveExpr, textShape, content, dataIdx);
					}
					run = txtRuns.get(1);
					txt = run.getRawText();
					idx = txt.indexOf('}');
					if (idx < 0) {
						setText(run, value, saveExpr, textShape, content, dataIdx);
					} else {
						setText(run, value + txt.substring(idx + 1), saveExpr, textShape, content, dataIdx);
					}
				}
				int len = txtRuns.size();
				for (int i = delStart; i < len - 1; i++)
					parentNode.removeChild(txtRuns.get(i).getXmlObject().getDomNode());
				// The last run holds the closing '}'. Text after it is kept, and the run is
				// removed when '}' is its final character.
				if (len > delStart) {
					run = txtRuns.get(len - 1);
					txt = run.getRawText();
					idx = txt.indexOf('}');
					if (idx >= 0) {
						if (idx == txt.length() - 1) {
							parentNode.removeChild(run.getXmlObject().getDomNode());
						} else {
							setText(run, txt.substring(idx + 1), saveExpr, textShape, content, dataIdx);
						}
					}
				}
			}
		}
	}
	
	private void setText(XSLFTextRun run, String text, boolean saveExpr, XSLFTextShape textShape, String content, int dataIdx) {
		run.setText(text);
		// Only the first run rewritten for a shape is recorded, because later calls find the shape
		// already in the map.
		if (saveExpr && !containsShape(textShape)) saveExpressionInfo(textShape, run, content);
	}


}
