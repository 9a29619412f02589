/*
 * Writes a per-class text report of instrumentation details to detailReport.txt in the log
 * directory. initialize must run first: it looks up the LogDirectoryProvider, configures the
 * shared line-number formatter, deletes any earlier report and opens a FileWriter. Callers take a
 * ReportDetail from openClassReport, fill that tree with nested sub-reports and per-line entries,
 * then pass it to closeClassReport. closeClassReport appends the rendered text only when the tree
 * holds at least one line entry. ReportDetail keeps child reports by name, and LineNumberDetail
 * collects the strings recorded for one source line.
 */
package com.melsaro.opal.capture.inst;

import cern.colt.function.ObjectProcedure;
import cern.colt.list.IntArrayList;
import cern.colt.list.ObjectArrayList;
import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.LogDirectoryProvider;
import com.melsaro.opal.capture.api.IInstrumentationModule;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DetailReport extends AbstractModuleObject implements ILoggerDefines
{
    private static final String PERSISTENCE_FILE_NAME = "detailReport.txt";
    /**
     * Static and so shared by every DetailReport; line numbers come out four digits wide only
     * after initialize has configured it.
     */
    private static NumberFormat lineFormatter = NumberFormat.getInstance();

    /**
     * Null when the file could not be opened, in which case closeClassReport writes nothing.
     */
    private FileWriter persister;
    /**
     * Set on the first write failure so that later failures are not logged again.
     */
    private boolean persistanceErrorLogged = false;;
    private IInstrumentationModule module;
    
    public void initialize(IModule module) {
        super.initialize(module);
        
        this.module = (IInstrumentationModule) module;
        LogDirectoryProvider logDirectoryProvider = (LogDirectoryProvider)
                module.getObjectByType(LogDirectoryProvider.class);

        // With these settings 7 formats as "0007" and 12345 as "12345", with no grouping
        // separators.
        lineFormatter.setMaximumFractionDigits(0);
        lineFormatter.setMinimumIntegerDigits(4);
        lineFormatter.setGroupingUsed(false);
        
        String fileName = logDirectoryProvider.getLogDir() + File.separator + PERSISTENCE_FILE_NAME;

        File file = new File(fileName);

        // Removing the old file makes each run start a fresh report; a failed delete is logged,
        // and the FileWriter below truncates the file anyway.
        if (file.exists()) {
            boolean deleteStatus = file.delete();

            if (!deleteStatus) {
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, "Unable to delete pre-existing detail report file: " + file);
            }
        }
        
        try {
            File parentDir = file.getParentFile();

            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            persister = new FileWriter(file);
        } catch (IOException ioe) {
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, "Unable to create detail report file: " + file, ioe);
        }
    }

    public DetailReport.ReportDetail openClassReport(String className)
    {
        return new DetailReport.ReportDetail(className, "class");
    }

    public void closeClassReport(ReportDetail detail) {
        // Trees without line entries are dropped: size counts line entries through all
        // sub-reports, so a class with nothing recorded writes nothing.
        if (detail.size() > 0 && persister != null) {
            // Locking on the writer stops reports closed at the same time from interleaving, and
            // the flush after each one puts it on disk at once.
            synchronized (persister) {
                try {
                    persister.write(detail.toString());
                    persister.write("\n");
                    persister.flush();
                } catch (IOException ioe) {

                    if (!persistanceErrorLogged) {
                        persistanceErrorLogged = true;
                        LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, "Unable to create detail report file.", ioe);
                    }
                }
            }
        }
    }
    
    /**
     * One node of the report tree, labelled by type and name; it holds child nodes by name and
     * line entries keyed by line number, both created on first use.
     */
    static public class ReportDetail
    {
		static final long serialVersionUID = 2166732508679363518L;
        private String detailName;
        private String detailType;
        private Map subDetail;
        private OpenIntObjectHashMap lineDetails;
         
        /**
         * A repeated name returns the existing child, so the type given on later calls is ignored.
         */
        public DetailReport.ReportDetail getSubReport(String name, String type) {
            if (subDetail == null) {
                subDetail = new HashMap();
    		}
    		
    		DetailReport.ReportDetail ret = (DetailReport.ReportDetail)subDetail.get(name);

    		if (ret == null) {
                ret = new DetailReport.ReportDetail(name, type);
                subDetail.put(name, ret);
            }
    		
            return ret;
        }

    	/**
    	 * Repeated calls for the same line append to one LineNumberDetail, so that line prints
    	 * once with all its strings.
    	 */
    	public void addReportDetail(int lineNumber, String detail) {
            if (lineDetails == null) {
                lineDetails = new OpenIntObjectHashMap(16);
            }
            

            DetailReport.LineNumberDetail ret = (LineNumberDetail)lineDetails.get(lineNumber);

            if (ret == null) {
                ret = new LineNumberDetail(lineNumber, detail);
                lineDetails.put(lineNumber, ret);
            } else {
                ret.addLineDetail(detail);
            }
        }

        public int size() {
            int ret = 0;

            if (subDetail != null) {
                Iterator subSet = subDetail.values().iterator();

                while (subSet.hasNext()) {
                    DetailReport.ReportDetail sub = (DetailReport.ReportDetail)subSet.next();
                    ret += sub.size();
                }
            }

            if (lineDetails != null) {
                ret += lineDetails.size();
            }

            return ret;
        }
        
        public void print() {
            System.out.println(toString());
        }
        
        public String toString() {
            return toString("");
        }
        
        /**
         * Writes a "type name: " header, then each non-empty child, then this node's own lines.
         * Each child is preceded by this pad and rendered with two more spaces. Children come out
         * in HashMap order, which is not sorted.
         */
        public String toString(String pad) {
            StringBuffer ret = new StringBuffer(pad);

            ret.append(detailType);
            ret.append(" ");
            ret.append(detailName);
            ret.append(": \n");

            if (subDetail != null && subDetail.size() > 0) {
                Iterator subSet = subDetail.values().iterator();

                while (subSet.hasNext()) {
                    DetailReport.ReportDetail sub = (DetailReport.ReportDetail)subSet.next();
                    
                    if (sub.size() > 0) {
                        ret.append(pad);
                        ret.append(sub.toString(pad + "  "));
                    }
        		}
            }
    		
            if (lineDetails != null) {
                IntArrayList lineNumbers = new IntArrayList();
                ObjectArrayList lineNumberDetails = new ObjectArrayList();
                // Fills both lists in ascending line-number order, so lines entered as 42, 3, 10
                // print as 3, 10, 42.
                lineDetails.pairsSortedByKey(lineNumbers, lineNumberDetails);
                lineNumberDetails.forEach(new ObjectProcedure() {
                    public boolean apply(Object value) {
                        DetailReport.LineNumberDetail det = (DetailReport.LineNumberDetail)value;
                        ret.append(det.toString(pad+"  "));
                        return true;
                    }
    		    });
            }
            
            return ret.toString();
        }
        
        public ReportDetail(String name, String type) {
            this.detailName = name;
            this.detailType = type;
        }
    }

    /**
     * The strings recorded for a single source line, kept in the order they were added.
     */
    static public class LineNumberDetail
    {
        private int lineNumber;
        private List details;

        public void addLineDetail(String detail) {
            details.add(detail);
        }
        
        private String getFormattedNumber() {
            StringBuffer ret = new StringBuffer();
            String formattedLineNumber = lineFormatter.format(lineNumber);
            
            for (int i=0; i < formattedLineNumber.length(); i++) {
                if (formattedLineNumber.charAt(i) != '0') {
                    ret.append(formattedLineNumber.substring(i));
                    break;
                } else {
                    ret.append(" ");
                }
            }
            
            return ret.toString();
        }
        
        public String toString(String pad) {
            StringBuffer buf = new StringBuffer(pad);
            buf.append(getFormattedNumber());
            buf.append(" : ");

            Iterator i = details.iterator();

            int initialSize = buf.length();

            while (i.hasNext()) {
                if (buf.length() > initialSize) {
                    buf.append("\n");
                    buf.append(pad);
                    buf.append("       ");
                }

                String detail = (String) i.next();
                buf.append(detail);
            }

            buf.append("\n");

            return buf.toString();
        }

        /**
         * A line entry is only ever created with its first detail, so the list is never empty when
         * printed.
         */
        public LineNumberDetail(int lineNumber, String detail) {
            this.lineNumber = lineNumber;
            details = new ArrayList();
            details.add(detail);
        }
    }
    
}
