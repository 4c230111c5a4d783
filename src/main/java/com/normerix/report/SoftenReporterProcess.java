/*
 * Runs a report from the command line. The constructor parses and checks the options and fixes the
 * report type from the template extension, and main then calls makeReport. makeReport loads a data
 * map from a serialized object, an xlsx workbook, or kson or json text, read from a file or
 * standard input. It then fills the template with SoftenPPTXReporter, writing to a file or
 * standard output. Only the pptx report type leads to a reporter run.
 */
package com.normerix.report;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class SoftenReporterProcess {
    
    /**
     * Names match the command-line flags without the dash; an unknown flag makes valueOf throw,
     * which the constructor turns into the invalid-options error.
     */
    public static enum ReportOption {
        template, in, out, data, date, help, h
    }

    /**
     * Stored for a flag given without a value, so a present-but-empty option can be told apart
     * from one with a real value.
     */
    private static final String OPTION_VALUE_TRUE = "-true-";

    private ReportType reportType;
    private Map<ReportOption, String> options;

    /**
     * Any failure, such as an unknown flag, a missing template or an extension that is not a
     * ReportType, becomes one IllegalArgumentException, and main then prints the help.
     */
    private SoftenReporterProcess(String[] args) {
        try {
            extractOptions(args);
            // Asking for help is handled by throwing, so the help text comes from main's error
            // path.
            if (     options.containsKey(ReportOption.help) || options.containsKey(ReportOption.h) ||
                    !options.containsKey(ReportOption.template) || OPTION_VALUE_TRUE.equals(options.get(ReportOption.template))) {
                throw new IllegalArgumentException();
            }                
        } catch(Exception e) {
            throw new IllegalArgumentException("Invalid options");
        }
    }

    /**
     * Example: -template a.pptx -h -out r.pptx gives template=a.pptx, h=-true- and out=r.pptx. A
     * word that starts with a dash is never taken as a value, and stray words or a lone dash are
     * skipped.
     */
    private void extractOptions(String[] args) {
        options = new HashMap<ReportOption, String>();
        final int len = args.length;
        for (int i = 0; i < len; i++) {
            if (!args[i].startsWith("-") || args[i].length() <= 1) continue;
            if (i < len - 1 && !args[i + 1].startsWith("-")) {
                // Reads the next argument as the value and advances i past it.
                options.put(ReportOption.valueOf(args[i].substring(1)), args[i++ + 1]);    
            } else {
                options.put(ReportOption.valueOf(args[i].substring(1)), OPTION_VALUE_TRUE);
            }
        }
        
        final String tempFile = options.get(ReportOption.template);
        // Takes the text after the last dot, lowercased, so Report.PPTX gives pptx. A missing
        // template throws a NullPointerException here, which the constructor catches.
        reportType = ReportType.valueOf(tempFile.substring(tempFile.lastIndexOf('.') + 1).toLowerCase());
    }

    public void makeReport() throws ClassNotFoundException, IOException {
        final File tempFile = new File(options.get(ReportOption.template));
        if (!tempFile.exists()) {
            throw new RuntimeException("Template file not found");
        }

        Map<String, Object> map;
        // A missing, flag-only or object data option reads a serialized object, xlsx reads a
        // workbook, and any other name goes to the text readers. A name DataType does not define
        // fails in valueOf first.
        if (!options.containsKey(ReportOption.data) || OPTION_VALUE_TRUE.equals(options.get(ReportOption.data)) || 
            DataType.valueOf(options.get(ReportOption.data)) == DataType.object) {
            map = getObjectInput();
        } else if (options.containsKey(ReportOption.data) && DataType.xlsx == DataType.valueOf(options.get(ReportOption.data))) {
            map = getInput(DataType.valueOf(options.get(ReportOption.data)));
        } else {
            map = getTextInput(DataType.valueOf(options.get(ReportOption.data)));
        }

        if (reportType == ReportType.pptx) {
            SoftenPPTXReporter reporter = new SoftenPPTXReporter(tempFile, map);
            // The pattern goes straight to SimpleDateFormat, which throws on an invalid one.
            if (options.containsKey(ReportOption.date) && !OPTION_VALUE_TRUE.equals(options.get(ReportOption.date))) {
                reporter.setDefaultDateFormat(new SimpleDateFormat(options.get(ReportOption.date)));
            }

            if (options.containsKey(ReportOption.out) && !OPTION_VALUE_TRUE.equals(options.get(ReportOption.out))) {
                File outFile = new File(options.get(ReportOption.out));
                // Creates missing parent folders; a bare file name has no parent and skips this.
                if (outFile.getParentFile() != null) outFile.getParentFile().mkdirs();
                reporter.report(outFile);
            } else {
                // report closes the stream it writes to, so standard output is closed once the
                // report is done.
                reporter.report(System.out);
            }
        }
    }

    /**
     * The cast checks only that the object is a Map, not its key or value types; a non-map object
     * is rethrown with a clearer message. Closing the stream also closes standard input when that
     * was the source.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getObjectInput() throws FileNotFoundException, IOException, ClassNotFoundException {
        ObjectInputStream oin = null;
        try {
            if (options.containsKey(ReportOption.in) && !OPTION_VALUE_TRUE.equals(options.get(ReportOption.in))) {
                oin = new ObjectInputStream(new FileInputStream(new File(options.get(ReportOption.in))));
            } else {
                oin = new ObjectInputStream(System.in);
            }

            try {
                return (Map<String, Object>) oin.readObject();
            } catch(ClassCastException e) {
                throw new ClassCastException("The type of data must be Map<String, Object>.");
            }
        } finally {
            if (oin != null) oin.close();
        }
    }

    /**
     * The parsed root must be a map; a JSON array comes back from JsonUtils as an ArrayList and
     * fails the cast. JSON values stay strings.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getTextInput(DataType dataType) throws IOException {
        Reader in = null;
        try {
            if (options.containsKey(ReportOption.in) && !OPTION_VALUE_TRUE.equals(options.get(ReportOption.in))) {
                in = new BufferedReader(new FileReader(new File(options.get(ReportOption.in))));
            } else {
                in = new BufferedReader(new InputStreamReader(System.in));
            }
            
            try {
                if (dataType == DataType.kson) {
                    return (Map<String, Object>) KsonUtils.toObject(in);
                } else if (dataType == DataType.json) {
                    return (Map<String, Object>) JsonUtils.toObject(in);
                } else {
                    throw new IllegalArgumentException("Unsupported data type option - " + options.get(ReportOption.data));
                }
            } catch(ClassCastException e) {
                throw new ClassCastException("The type of data must be Map<String, Object>.");
            }
        } finally {
            if (in != null) in.close();
        }
    }

	/**
	 * With xlsx, each sheet becomes a list of row maps stored under the sheet name, keyed by the
	 * first row's cells.
	 */
	private Map<String, Object> getInput(DataType dataType) throws IOException {
        InputStream in = null;
        try {
            if (options.containsKey(ReportOption.in) && !OPTION_VALUE_TRUE.equals(options.get(ReportOption.in))) {
                in = new BufferedInputStream(new FileInputStream(options.get(ReportOption.in)));
            } else {
                in = new BufferedInputStream(System.in);
            }
            
            try {
                if (dataType == DataType.xlsx) {
                    return XlsxUtils.toDataMap(in);
                } else {
                    throw new IllegalArgumentException("Unsupported data type option - " + options.get(ReportOption.data));
                }
            } catch(ClassCastException e) {
                throw new ClassCastException("The type of data must be Map<String, Object>.");
            }
        } finally {
            if (in != null) in.close();
        }
    }

    /**
     * Option errors print the message and help, report errors print the stack trace, and both exit
     * with status 1.
     */
    public static void main(String[] args) {
        SoftenReporterProcess proc = null;
        try {
            proc = new SoftenReporterProcess(args);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            printHelper();
            System.exit(1);
            return;
        }

        try {
            proc.makeReport();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
            return;
        }
    }

    /**
     * Writes to standard error so that standard output stays free for the report bytes.
     */
    private static void printHelper() {
        System.err.println("Usage:");
        System.err.println("1> java com.normerix.report.SoftenReporterProcess [options...]");
        System.err.println("2> java -jar soften-reporter.jar [options...]");
        System.err.println();
        System.err.println("[options...]:");
        System.err.println("  -template\tTemplate file. Required."); 
        System.err.println("  -in\t\tInput file. If not defined, input data will be received through System.in.");
        System.err.println("  -out\t\tOutput file. If not defined, report file will be sent through System.out.");
        System.err.println("  -data\t\tInput data type. (kson | json) If not defined, reporter will read data as serialiezed object (using object stream)");
        System.err.println("  -date\t\tDefault date format. (yy-mm-dd etc) If not defined, yyyy-MM-dd");
        System.err.println("  -h, -help\tThis help messages.");
    }
}
