/*
 * Replaces each "${expr}" in a text shape with the value resolved by getValue, even when the
 * expression is split across several text runs. writeText scans the raw run text, collects the
 * runs an expression touches and hands them to writeValue. writeValue rewrites the first run and
 * removes or trims the rest in the paragraph's XML. Each run's expression (when saveExpr is set)
 * and every removed run are recorded, so that a table writer can later rebuild a template row.
 */
package com.normerix.report.writer;

import com.normerix.report.SoftenPPTXReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.w3c.dom.Node;

public class TextShapeWriter extends DefaultShapeWriter {

	private Map<XSLFTextRun, String> runContentMap = new HashMap<>();

	private List<XSLFTextRun> removedRuns = new ArrayList<>();

	TextShapeWriter(XSLFTextShape shape, SoftenPPTXReporter reporter) {
		super(shape, reporter);
	}

	/**
	 * Accepts any shape so that TableShapeWriter can pass a table, which is not a text shape;
	 * write() still casts to a text shape.
	 */
	TextShapeWriter(XSLFShape shape, SoftenPPTXReporter reporter) {
		super(shape, reporter);
	}

	@Override
	public void write() {
		XSLFTextShape textShape = (XSLFTextShape) getShape();
		writeText(textShape, getDefaultData(), false, 0);
	}

	// if saveExpr is true, the expression of each changed run is saved.
	protected void writeText(XSLFTextShape textShape, Object data, boolean saveExpr, int dataIdx) {
		String txt = null;
		StringBuilder sb = new StringBuilder();
		boolean isOpen = false;
		boolean isTarget = false;
		int len = 0;
		List<XSLFTextRun> txtRunsForChange = new ArrayList<>();

		for (XSLFTextParagraph parag : textShape.getTextParagraphs()) {
			for (XSLFTextRun txtRun : parag.getTextRuns()) {
				txt = txtRun.getRawText();
				len = txt.length();
				for (int i = 0; i < len; i++) {
					char c = txt.charAt(i);
					// An opening "${" is seen only when both characters sit in the same run. The
					// expression state carries across run boundaries, and a run is queued at its
					// end only when it opened or added to an unfinished expression.
					if (c == '$' && i + 1 < len && txt.charAt(i + 1) == '{') {
						sb = new StringBuilder();
						isOpen = true;
						i += 1;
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
				if (isTarget) {
					txtRunsForChange.add(txtRun);
				}
			}
		}

	}

	protected void saveRunContent(XSLFTextRun run, String content) {
		this.runContentMap.put(run, content);
	}

	protected boolean containsRunContent(XSLFTextRun run) {
		return this.runContentMap.containsKey(run);
	}

	protected String getRunContent(XSLFTextRun run) {
		return this.runContentMap.get(run);
	}

	protected boolean isRemovedRun(XSLFTextRun run) {
		return this.removedRuns.contains(run);
	}

	/**
	 * With one run, every occurrence of the same expression in it is replaced at once. With
	 * several runs, for ["Hi ${na", "me} !"] the first becomes "Hi " plus the value and the last
	 * keeps " !". For ["${", "name", "}"] the first and last runs are removed and "name" becomes
	 * the value.
	 */
	private void writeValue(String content, XSLFTextParagraph parag, List<XSLFTextRun> txtRuns, Object data,
			boolean saveExpr, XSLFTextShape textShape, int dataIdx) {
		String value = ExpressionKeyword.Index.toString().equals(content) ? "" + (dataIdx + 1) : getValue(content, data);

		XSLFTextRun run = txtRuns.get(0);
		String txt = run.getRawText();
		if (txtRuns.size() == 1) {
			setText(run, txt.replace("${" + content + "}", value), saveExpr, content, dataIdx);
		} else {
			int idx = txt.lastIndexOf("${");
			if (idx >= 0) {
				Node parentNode = parag.getXmlObject().getDomNode();
				int delStart = 2;
				if (idx < txt.length() - 2) {
					setText(run, txt.substring(0, idx) + value, saveExpr, content, dataIdx);
					delStart = 1;
				} else {
					if (idx == 0) {
						parentNode.removeChild(run.getXmlObject().getDomNode());
						this.removedRuns.add(run);
					} else {
						setText(run, txt.substring(0, idx), false, content, dataIdx);
					}
					run = txtRuns.get(1);
					txt = run.getRawText();
					idx = txt.indexOf('}');
					if (idx < 0) {
						setText(run, value, saveExpr, content, dataIdx);
					} else {
						setText(run, value + txt.substring(idx + 1), saveExpr, content, dataIdx);
					}
				}
				int len = txtRuns.size();
				for (int i = delStart; i < len - 1; i++) {
					parentNode.removeChild(txtRuns.get(i).getXmlObject().getDomNode());
					this.removedRuns.add(txtRuns.get(i));
				}
				if (len > delStart) {
					run = txtRuns.get(len - 1);
					txt = run.getRawText();
					idx = txt.indexOf('}');
					if (idx >= 0) {
						if (idx == txt.length() - 1) {
							parentNode.removeChild(run.getXmlObject().getDomNode());
							this.removedRuns.add(run);
						} else
							setText(run, txt.substring(idx + 1), false, content, dataIdx);
					}
				}
			}
		}
	}

	private void setText(XSLFTextRun run, String text, boolean saveExpr, String content, int dataIdx) {
		run.setText(text);
		// A run keeps the first expression saved for it; later expressions in the same run do not
		// replace it.
		if (saveExpr && !containsRunContent(run))
			saveRunContent(run, content);
	}
}
