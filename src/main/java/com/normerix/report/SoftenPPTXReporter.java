package com.normerix.report;

import com.normerix.report.writer.DefaultShapeWriter;
import com.normerix.report.writer.ShapeWriter;
import com.normerix.report.writer.ShapeWriterFactory;
import com.normerix.report.writer.TableShapeWriterFactory;
import com.normerix.report.writer.TextShapeWriterFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFComments;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.openxmlformats.schemas.presentationml.x2006.main.CTComment;

/**
 * <b>[Introduction for <i>Soften PPTX Reporter</i>]</b><br/>
 * <code>SoftenPPTXReporter</code> fills a PPTX template with the values of a data map.<br/>
 * Shapes whose name starts with <code>soften:</code> are written by the first registered
 * <code>ShapeWriterFactory</code> that provides a writer for them.<br/>
 * Slides marked with the auto-paging comment are repeated while a table iteration is paused.
 */

public class SoftenPPTXReporter {

	/**
	 * Default shape name keyword.
	 */
	public static final String DEFAULT_SHAPE_KEYWORD = "soften:";
	
	private File template;
	private Map<String, Object> dataMap;
	private DateFormat defaultDateFormat;
	private PausedIterationInfo pausedIteration;
	private List<ShapeWriterFactory> factoryList;
	
    /** Class for containing paused iteration information. */
    class PausedIterationInfo {        
        public List<Object> data;
        public int currentIdx;
        public XSLFTableRow tempRow;
        
        public PausedIterationInfo(List<Object> data, int idx, XSLFTableRow tempRow) {
            this.data = data;
            currentIdx = idx;
            this.tempRow = tempRow;
        }
    }

	/**
	 * Constructor of SoftenReporter with template and data map.
	 * 
	 * @param template the template file.
	 * @param data the map data.
	 */
	public SoftenPPTXReporter(File template, Map<String, Object> data) {
		this.template = template;
		this.dataMap = data;
		defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		factoryList = new ArrayList<ShapeWriterFactory>();
		factoryList.add(new TableShapeWriterFactory());
		factoryList.add(new TextShapeWriterFactory());
	}

	/**
	 * Export report to file.
	 * 
	 * @param file the target file.
	 * @throws IOException the i/o errors.
	 */
	public void report(File file) throws IOException {
		
		OutputStream out = null;
		try {
			this.report(out = new BufferedOutputStream(new FileOutputStream(file)));
		} finally {
			if (out != null) out.close();
		}
	}

	/**
	 * Export report to output stream. The stream is closed afterwards.
	 * 
	 * @param out the output stream.
	 * @throws IOException the i/o errors.
	 */
	public void report(OutputStream out) throws IOException {
		if (template == null || !template.exists()) {
			throw new RuntimeException("Template file is null or dose not exist.");
		}
		if (dataMap == null) {
		    throw new RuntimeException("Invalid input: DataMap is null.");
		}
		
		XMLSlideShow pptx = null;
		FileInputStream templateIn = null;
		try {
			templateIn = new FileInputStream(template);
			pptx = new XMLSlideShow(templateIn);

			// Report - Get slides and search shapes on the page.
			List<XSLFSlide> slides = pptx.getSlides();
			for (int i = 0; i < slides.size(); i++) {
				XSLFSlide slide = slides.get(i);
				
				if (this.isAutoPagingSlide(slide)) {
				    // Removed pasted page and get the next page. (Is there any better solution?)
				    if (pausedIteration != null) {
				        XSLFSlide newSlide = pptx.createSlide().importContent(slide);
				        pptx.setSlideOrder(newSlide, i);
				        slide = newSlide;
				    } else {
				        pptx.removeSlide(i);
	                    if (slides.size() <= i) break; // End of slide.
				        slide = slides.get(i);
				    }
				}
				
				for (XSLFShape shape : slide.getShapes()) {
					if (shape.getShapeName().startsWith(DEFAULT_SHAPE_KEYWORD)) {
					    for (ShapeWriterFactory factory: factoryList) {
					        ShapeWriter shapeWriter = factory.getShapeWriter(shape, this);
					        if (shapeWriter == null) continue;
					        shapeWriter.write();
					        break;
					    }
					}
				}
			}

			if (!(out instanceof BufferedOutputStream)) out = new BufferedOutputStream(out);
			pptx.write(out);
		} finally {
			if (out != null) out.close();
			if (templateIn != null) templateIn.close();
			if (pptx != null) pptx.close();
		}
	}

	/** Used for AutoPaging - Set paused iteration information. */
	public void pauseIteration(List<Object> data, int currentIdx, XSLFTableRow tempRow) {
        pausedIteration = new PausedIterationInfo(data, currentIdx, tempRow);
    }

    /** Used for AutoPaging - Get paused iteration information that will created idx. */
    public int getPausedIndex() {
        if (pausedIteration == null) return -1;
        return pausedIteration.currentIdx;
    }

    /** Used for AutoPaging - Get paused data. */
    public List<Object> getPausedData() {
        if (pausedIteration == null) return null;
        return pausedIteration.data;
    }

    /** Used for AutoPaging  - Finish paused iteration. */
    public void finishPausedIteration() {
        pausedIteration = null;
    }

	/**
	 * Check slide to repeat page.
	 * @param slide Slide
	 */
	protected boolean isAutoPagingSlide(XSLFSlide slide) {
	    final String autoPagingKeyword = DefaultShapeWriter.ShapeNameKeyword.Soften.toString() + DefaultShapeWriter.ShapeNameKeyword.AutoPaging;
	    
	    XSLFComments comments = slide.getComments();
	    if (comments == null) return false;
	    
        for (int i = 0, len = comments.getNumberOfComments(); i < len; i++) {
            CTComment comment = comments.getCommentAt(i);
            if (autoPagingKeyword.equals(comment.getText())) {
                return true;
            }
        }
        return false;
	}

	public File getTemplate() {
		return template;
	}

	public void setTemplate(File template) {
		this.template = template;
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}
	
	public void setDataMap(Map<String, Object> voMap) {
		this.dataMap = voMap;
	}

    public DateFormat getDefaultDateFormat() {
        return defaultDateFormat;
    }

    public void setDefaultDateFormat(DateFormat defaultDateFormat) {
        this.defaultDateFormat = defaultDateFormat;
    }

    public void addShapeWriterFactory(ShapeWriterFactory factory) {
        factoryList.add(factory);
    }

    public void setShapeWriterFactoryList(List<ShapeWriterFactory> factoryList) {
        this.factoryList = factoryList;
    }
}
