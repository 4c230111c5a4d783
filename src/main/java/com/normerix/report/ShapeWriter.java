/*
 * Binds a slide shape to report data through the shape's name and turns expression text into
 * display strings. The constructor parses the binding only when the name starts with "soften:".
 * The default data then comes from the reporter's data map, or from its paused data for
 * auto-paging names. Subclasses implement write using getDefaultData, getIterationRow and
 * getValue.
 */
package com.normerix.report;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.poi.xslf.usermodel.XSLFShape;

public abstract class ShapeWriter {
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

	private XSLFShape shape;

	private SoftenPPTXReporter reporter;
	private String shapeName;
	private boolean isSoftenShape;
	private Object defaultData;
	/**
	 * -1 means there is no template row; otherwise it is the table row repeated for each list
	 * item.
	 */
	private int iterationRow = -1;
	private boolean isAutoPaging = false;

	public abstract void write();

	public ShapeWriter(XSLFShape shape, SoftenPPTXReporter reporter) {
		this.shape = shape;
		this.shapeName = shape.getShapeName();
		this.isSoftenShape = shapeName.startsWith(ShapeNameKeyword.Soften.toString());
		this.reporter= reporter;
		if (isSoftenShape) {
			extractData();
		}
	}

	protected void extractData() {
		// The data name ends at the first ':' after the prefix, or at the end of the name. For
		// "soften:orders~1" it is "orders~1", which below gives iterationRow 1 and the data name
		// "orders".
		int idx = shapeName.indexOf(':', ShapeNameKeyword.Soften.toString().length());
		if (idx < 0) idx = shapeName.length();
		String dataName = shapeName.substring(ShapeNameKeyword.Soften.toString().length(), idx);
		
		if (dataName.length() > 0) {
			idx = dataName.indexOf('~');
			// A '~' at position 0 is not a separator. A non-numeric suffix leaves iterationRow at
			// -1 but is still cut off.
			if (idx > 0) {
				try {
					this.iterationRow = Integer.parseInt(dataName.substring(idx+1));
				} catch (Exception e) {
					System.out.println("Invalid iteration row. set to -1");
				}
				dataName = dataName.substring(0, idx);
			}
			if (dataName.indexOf(ShapeNameKeyword.AutoPaging.toString())>=0) {
				this.isAutoPaging = true;
				defaultData = reporter.getPausedData();
			} else {
				this.defaultData = getProperty(this.reporter.getDataMap(), dataName);				
			}
		}
	}
	
	// Resolves a dotted property path through map lookups or getter calls
	@SuppressWarnings("unchecked")
	protected Object getProperty(Object source, String propText) {
		// A Map segment is a key lookup; anything else calls the public no-argument getter, so
		// "customer.name" calls getName on the value of key "customer". A missing getter, a null
		// partway through a non-map path or a throwing getter yields null.
		String[] propNames = propText.split("[.]");
		Object obj = source;
		for (String propName : propNames) {
			if (obj instanceof Map) {
				obj = ((Map<String, Object>) obj).get(propName);
			}
			else {
				try {
					obj = obj.getClass().getMethod("get" + Character.toUpperCase(propName.charAt(0)) + propName.substring(1))
							.invoke(obj);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return obj;
	}
	
	protected String getValue(String content, Object myData) {
		// A leading ':' formats the item itself. A dotted path resolves from the reporter's data
		// map root, a plain name from the item. Text after ':' is the format, so "price:#,##0"
		// with price 1234 gives "1,234". Unformatted dates use the reporter's default format,
		// other values use toString, and null gives "".
		int idx = content.indexOf(':');
		String propText;
		Object value;
		if (idx == 0) {
			value = myData;
		} else {
			propText = idx < 0 ? content : content.substring(0, idx);
			if (propText.indexOf('.') > 0) {
				value = getProperty(reporter.getDataMap(), propText);
			} else {
				value = getProperty(myData, propText);
			}
		}
		String format = null;
		if (idx >= 0) format = content.substring(idx+1);
		if (value instanceof Date) {
			if (format != null && format.length() > 0) {
				return new SimpleDateFormat(format).format(value);
			}
			return reporter.getDefaultDateFormat().format(value);
		} else if (value instanceof Number) {
			if (format != null && format.length() > 0) {
				return new DecimalFormat(format).format(value);
			}
		}
		if (value == null) return "";
		else return value.toString();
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
