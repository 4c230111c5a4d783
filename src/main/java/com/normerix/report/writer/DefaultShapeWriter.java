/*
 * Ties a slide shape to report data through the shape's name, and resolves expression text against
 * that data so subclasses can write it. The constructor keeps the shape and the reporter. Only for
 * names with the soften prefix does it run extractData, which sets the default data, the template
 * row and the auto-paging flag. getValue resolves one expression through getProperty's path walk
 * and then formats the result. Subclasses implement write() and pass getValue either the default
 * data or one list item.
 */
package com.normerix.report.writer;

import com.normerix.report.SoftenPPTXReporter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.xslf.usermodel.XSLFShape;

public abstract class DefaultShapeWriter implements ShapeWriter {

	private XSLFShape shape;

	private SoftenPPTXReporter reporter;

	private String shapeName;

	private boolean isSoftenShape;

	private Object defaultData;

	/**
	 * Markers recognised in a shape name; toString gives the literal text that is matched.
	 */
	public enum ShapeNameKeyword {
		Soften("soften:"), AutoPaging("[AutoPaging]");

		private String keyword;

		private ShapeNameKeyword(String keyword) {
			this.keyword = keyword;
		}

		public String toString() {
			return keyword;
		}
	}

	/**
	 * Expression text that callers replace with the 1-based position of the current item, instead
	 * of resolving it through getValue.
	 */
	public enum ExpressionKeyword {
		Index(":idx");

		private String keyword;

		private ExpressionKeyword(String keyword) {
			this.keyword = keyword;
		}

		public String toString() {
			return keyword;
		}
	}

	/**
	 * Index of the template table row, taken from the "~" suffix of the shape name; -1 means no
	 * row repeats.
	 */
	private int iterationRow = -1;

	private boolean isAutoPaging = false;

	public DefaultShapeWriter(XSLFShape shape, SoftenPPTXReporter reporter) {
		this.shape = shape;
		this.shapeName = shape.getShapeName();
		this.isSoftenShape = this.shapeName.startsWith(ShapeNameKeyword.Soften.toString());
		this.reporter = reporter;
		if (this.isSoftenShape) {
			extractData();
		}
	}

	/**
	 * For "soften:orders~1" the data name is "orders~1": the "~" at index 6 gives iterationRow 1
	 * and the name becomes "orders". A "~" at index 0 is not parsed. A bad number leaves -1 but
	 * still cuts the name, and an empty data name leaves defaultData null.
	 */
	protected void extractData() {
		int idx = this.shapeName.indexOf(':', ShapeNameKeyword.Soften.toString().length());
		if (idx < 0)
			idx = this.shapeName.length();

		String dataName = this.shapeName.substring(ShapeNameKeyword.Soften.toString().length(), idx);
		if (dataName.length() > 0) {
			idx = dataName.indexOf('~');
			if (idx > 0) {
				try {
					this.iterationRow = Integer.parseInt(dataName.substring(idx + 1));
				} catch (Exception e) {
					System.out.println("Invalid iteration row. set to -1");
				}
				dataName = dataName.substring(0, idx);
			}
			// Auto-paging shapes take the data the reporter kept when an earlier table ran out of
			// slide; other names are resolved as a dotted path in the data map.
			if (dataName.indexOf(ShapeNameKeyword.AutoPaging.toString()) >= 0) {
				this.isAutoPaging = true;
				this.defaultData = this.reporter.getPausedData();
			} else
				this.defaultData = getProperty(this.reporter.getDataMap(), dataName);
		}
	}

	/**
	 * Walks a dotted path through lists, maps and getters. A numeric segment indexes a list. Any
	 * other segment on a list is read from its first element. A null step, an index outside the
	 * list or a failing getter gives null.
	 */
	protected Object getProperty(Object source, String propText) {
		Object obj = source;
		String[] propNames = propText.split("[.]");

		for (String propName : propNames) {
			if (obj instanceof List) {
				List list = (List) obj;
				try {
					int idx = Integer.parseInt(propName);
					obj = list.get(idx);
					continue;
				} catch (NumberFormatException e) {
					// On an empty list obj stays the list, so the segment is then looked up on the
					// list object itself.
					if (list.size() > 0) {
						obj = list.get(0);
					}
				} catch (IndexOutOfBoundsException e) {
					return null;
				}
			}

			if (obj instanceof Map) {
				obj = ((Map) obj).get(propName);
			} else {
				try {
					// The getter name upper-cases the first character, so "amount" becomes
					// getAmount(). A null obj or an empty segment fails here and gives null.
					obj = obj.getClass()
							.getMethod("get" + Character.toUpperCase(propName.charAt(0)) + propName.substring(1))
							.invoke(obj);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return obj;
	}

	/**
	 * A content starting with ':' uses myData itself. A path with a '.' after its first character
	 * is read from the reporter's root data map, and a single name from myData. For example,
	 * "price:#,##0" with myData {price=1234} gives "1,234".
	 */
	protected String getValue(String content, Object myData) {
		int idx = content.indexOf(':');

		Object value;
		if (idx == 0) {
			value = myData;
		} else {
			String propText = null;

			if (idx < 0) {
				propText = content;
			} else {
				propText = content.substring(0, idx);
			}

			if (propText.indexOf('.') > 0) {
				value = getProperty(this.reporter.getDataMap(), propText);
			} else {
				value = getProperty(myData, propText);
			}
		}

		String format = null;
		if (idx >= 0)
			format = content.substring(idx + 1);

		// Dates are always formatted, falling back to the reporter's default format; numbers are
		// formatted only when a non-empty format is given. A null value becomes an empty string.
		if (value instanceof Date) {
			if (format != null && format.length() > 0)
				return new SimpleDateFormat(format).format(value);
			else
				return this.reporter.getDefaultDateFormat().format(value);
		} else if (value instanceof Number && format != null && format.length() > 0) {
			return new DecimalFormat(format).format(value);
		}

		if (value == null)
			return "";
		else
			return value.toString();
	}

	public boolean isSoftenShape() {
		return isSoftenShape;
	}

	public XSLFShape getShape() {
		return shape;
	}

	public String getShapeName() {
		return shapeName;
	}

	public Object getDefaultData() {
		return defaultData;
	}

	public int getIterationRow() {
		return iterationRow;
	}

	public SoftenPPTXReporter getReporter() {
		return reporter;
	}

	public boolean isAutoPaging() {
		return isAutoPaging;
	}
}
