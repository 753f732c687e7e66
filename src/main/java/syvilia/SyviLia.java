/*
 * Runs one report job described by a properties file: it reads the connection and report settings,
 * opens a JDBC connection, and compiles the JRXML report or loads an existing .jasper. It then
 * builds fill parameters from an ampersand-separated Parameters value, fills the report and writes
 * it in each format named in Export. The constructor does all of this work, and main only checks
 * the failed flag to choose the exit status. compileReport recurses into subreports through a
 * visitor and shares completedSubReports and subReportException across every level, so each
 * subreport path is compiled once and a failure at any depth surfaces after the visit. log prints
 * timestamped single-line messages to standard output.
 */
package syvilia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import net.sf.jasperreports.crosstabs.JRCrosstab;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRBreak;
import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRElementGroup;
import net.sf.jasperreports.engine.JREllipse;
import net.sf.jasperreports.engine.JRFrame;
import net.sf.jasperreports.engine.JRGenericElement;
import net.sf.jasperreports.engine.JRImage;
import net.sf.jasperreports.engine.JRLine;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JRRectangle;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.JRSubreport;
import net.sf.jasperreports.engine.JRTextField;
import net.sf.jasperreports.engine.JRVisitor;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class SyviLia {
    /**
     * Printed in the first log line of every job.
     */
    String VERSION="1.0.0";
 
    /**
     * Shared by every log call; the pattern is applied again on each call before formatting.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat();
    /**
     * Subreport paths already queued for compilation during this job, checked before recursing so
     * a subreport used twice, or a cycle of references, is compiled only once.
     */
    private ArrayList<String> completedSubReports=new ArrayList<String>();
    /**
     * Holds the last subreport failure caught inside the visitor; once set it stays set, so every
     * enclosing compileReport call up to the outermost also throws after its own visit.
     */
    private Throwable subReportException = null;
    /**
     * Set by the outer catch in the constructor and by a failed PDF export; main turns it into
     * exit status 1.
     */
    boolean failed = false;

    /**
     * Loads and compiles the JRXML in memory, writes a .jasper copy next to it, then visits every
     * element and recursively compiles each subreport before returning the in-memory report.
     */
    public JasperReport compileReport(String reportName) throws Throwable
	{
    	// Final so the anonymous visitor can resolve subreport names against this report's
    	// directory.
    	final File currentReportFile = new File(reportName);
    	log("INFO", "Report " + reportName + " loaded.");
    	JasperDesign jasperDesign = JRXmlLoader.load(reportName);
    	 
    	JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
 		
 		// The old .jasper is deleted before being rewritten, e.g. reports/main.jrxml gives
 		// reports/main.jasper.
 		File previousJasper = new File(reportName.replace(".jrxml", ".jasper"));   
 		previousJasper.delete();
    	JasperCompileManager.compileReportToFile(jasperDesign,previousJasper.getAbsolutePath());
    	log("INFO", "Report " + reportName + " compiled.");

    	/* 
    	 * VISIT CHILDREN
    	 */ 
    	JRElementsVisitor.visitReport(jasperReport, new JRVisitor(){
    		//Not used  
    		public void visitBreak(JRBreak breakElement) {	
    		} 
    		public void visitChart(JRChart chart){
    		} 
    		public void visitCrosstab(JRCrosstab crosstab){
    		} 
    		public void visitElementGroup(JRElementGroup elementGroup){
    		} 
    		public void visitEllipse(JREllipse ellipse){
    		} 
    		public void visitFrame(JRFrame frame){
    		}
    		public void visitImage(JRImage image){
    		} 
    		public void visitLine(JRLine line){
    		} 
    		public void visitRectangle(JRRectangle rectangle){
    		} 
    		public void visitStaticText(JRStaticText staticText){
    		} 
    		public void visitTextField(JRTextField textField){
    		} 
    		public void visitComponentElement(JRComponentElement componentElement){
    		} 
    		public void visitGenericElement(JRGenericElement element){
    		}
    		public void visitSubreport(JRSubreport subreport){
    			String subReportName=null;
    			try{
    				// Maps the referenced .jasper to its .jrxml source and splits the expression
    				// text on quotes and slashes; only the last token survives the loop. For
    				// "sub/detail.jasper" the tokens are sub and detail.jrxml, so detail.jrxml is
    				// used. A token missing from the working directory is prefixed with this
    				// report's folder: /r/main.jrxml plus detail.jrxml gives /r/detail.jrxml.
    				String expression=subreport.getExpression().getText().replace(".jasper", ".jrxml");
    				StringTokenizer st = new StringTokenizer(expression,"\"/");
    				while(st.hasMoreTokens()){
    					String nexttoken=st.nextToken();
    					log("INFO", "Sub report:"+nexttoken);
    					File testfile=new File(nexttoken);
    					if (!testfile.exists()){
    						subReportName=currentReportFile.getParent()+File.separator+nexttoken;
    					}else{
    						subReportName=nexttoken;
    					}
    				}
	    			
	    			log("INFO", "subReportName " + subReportName + " is a dependance to be compiled.");
	    
	    			// The check compares the built path strings exactly, so the same file reached
	    			// through two different path spellings is compiled again.
	    			if (completedSubReports.contains(subReportName)){
	    				log("INFO", "subReportName " + subReportName + " previously compiled.");
	    				return; //Skip Recursion
	    			}
	
    				completedSubReports.add(subReportName);
    				
    				compileReport(subReportName);
    			}catch(Throwable e){
    				// Recorded rather than thrown so the visitor goes on to the remaining
    				// subreports; the error is raised after visiting ends.
    				subReportException=e;
    				log("ERROR", "Unable to compile subreport "+subReportName +", exception is " + e.toString());
    			}
    			
    		}
    	});

    	

    	// Wraps the stored subreport failure so the caller's catch reports the whole compile as
    	// failed.
    	if(subReportException != null) {
    		throw new RuntimeException(subReportException);
    	}
    	return jasperReport;
 	}		  
	
	/**
	 * jobToDo is the path of the properties file; all failures are caught below and reported only
	 * through the failed flag.
	 */
	public SyviLia(String jobToDo) {
		log("INFO","Jasper Generator Version:"+VERSION);
		log("INFO","Linked with Jasper version 5.6.0.");
		
	    log("INFO", "Job To Do:"+jobToDo);
	 			
	 	//Set initial default variables value
	 	String [] pair; //name and value var
	 	String filename=null,output =null,parametersstring =null,driverclass =null,datasource=null,jasper=null; 
	 	String export =null;
	 	JasperReport jasperReport=null;
	 	Connection con=null;
	 	JasperPrint jasperPrint=null;
	 	try{
		  	File newfile=new File(jobToDo);
		  	// Only logged; the FileInputStream below then throws and the outer catch marks the job
		  	// failed.
		  	if (!newfile.exists()) log("ERROR","File does not exist.Path:"+jobToDo);
			log("INFO","Opening:"+jobToDo);
		
			Properties prop = new Properties();
		    FileInputStream input = new FileInputStream(jobToDo);
			prop.load(input);
			
			// All seven keys must be present, even when empty; Parameters is optional and defaults
			// to an empty string.
			String [] params="Jasper,Driver,DBUser,Export,DBPassword,DataSource,Output".split(",");
			for(String par : params){
				if (!prop.containsKey(par)) {
					log("ERROR","Missing Parameter:"+par);
					throw new Exception("Missing Parameter:"+par);
				}
			}
			
			output = (String) prop.get("Output");
			jasper = (String) prop.get("Jasper");
			
			parametersstring = prop.getProperty("Parameters", "");
			
			driverclass = (String) prop.get("Driver");
			
			String dbuser = (String) prop.get("DBUser");
			String dbpassword = (String) prop.get("DBPassword");
			datasource = (String) prop.get("DataSource");
			export=(String) prop.get("Export");
			
			
			log("INFO","Executing Report:"+jasper+" DS:"+datasource+" Parameters:"+parametersstring);
			
			
		//Create jdbc Driver
		log("INFO", "Creating Driver:" + driverclass);
		try{
			// Loads the driver class by name so DriverManager can find it; the original error
			// message reaches only the log.
			Class.forName(driverclass);
			log("INFO", "Driver found. Creating connection.");
			con = DriverManager.getConnection(datasource, dbuser, dbpassword);
		}catch(Exception ee0){
			log("ERROR", "Unable to create connection Ex=" + ee0.getMessage());
			throw new Exception("Unable to create connection");
		}
		
			
		//Compile Jasper Report
		boolean compile = parametersstring.indexOf("Compile=N") < 0;
		// Compile=N is found anywhere in the raw string by substring, and the same pair is still
		// passed to the report below as a String parameter named Compile.
		log("INFO", "Compile set to:" + compile);
		
		if (compile){ //Leave compile as default
			log("INFO", "Compiling jasper report:" + jasper);
			try {
				jasperReport=compileReport(jasper);
				log("INFO", "All jasper compile done.");
			}catch(Throwable ee){
				log("ERROR", "Unable to compile Ex="+ee.getMessage());
				throw new Exception("Unable to compile report");
			}
		}else{
			log("INFO", "Compile skipped as specified in parameters.");
			// Uses the precompiled file without compiling subreports; replaceAll swaps every jrxml
			// occurrence, e.g. main.jrxml gives main.jasper.
			jasperReport = (JasperReport) JRLoader.loadObject(new File(jasper.replaceAll("jrxml", "jasper")));
		}
		
		//Fill Jasper report
		DefaultJasperReportsContext context = DefaultJasperReportsContext.getInstance();

		log("INFO", "Preparing parameters.");
		Map parameters = new HashMap();
		
		// Carriage returns are stripped first; a pair must split into exactly two parts on '=', so
		// x=1=2, x= and an empty Parameters string add nothing.
		String [] pairs=parametersstring.replaceAll("\r", "").split("&");
		for(String str:pairs){
			pair=str.split("=");
			if (pair.length==2){
				log("INFO", "Pushing param:"+pair[0]+" Val:"+pair[1]);
				// DPI sets a global JasperReports property and is then still passed to the report
				// as an ordinary parameter.
				if (pair[0].compareTo("DPI")==0){
					log("INFO", "Setting DPI to:"+pair[1]);
					JRPropertiesUtil.getInstance( context ).setProperty( "net.sf.jasperreports.image.dpi",pair[1]);
				}
				String subval;
				// A DATE@ value must be fourteen digits in yyyyMMddHHmmss form; it becomes a
				// java.sql.Timestamp, and a parse error sends the whole job to the outer catch.
				if (pair[1].startsWith("DATE@")){
					subval=pair[1].substring("DATE@".length());
					
					DateFormat form = new SimpleDateFormat("yyyyMMddHHmmss");
					Timestamp sqltimestamp = new Timestamp(form.parse(subval).getTime());
					parameters.put(pair[0], sqltimestamp);
				}else if (pair[0].toUpperCase().startsWith("JLIST")){
					log("INFO", "Pushing list "+pair[0].substring(5)+":"+pair[1]);
					
					ArrayList mylist=new ArrayList();
					String[] listel=pair[1].split(",");
					for(String listel1:listel){
						mylist.add(listel1);
					}
					parameters.put(pair[0].substring(5), mylist);
					
				}else{
					// A value is parsed as Long only when the report declares a parameter of that
					// name whose value class name contains long; otherwise it is passed as a
					// String. A non-numeric value fails the job.
					boolean found=false;
					for(JRParameter jp:jasperReport.getParameters()){
						if (jp.getName().compareTo(pair[0])==0){
							if (jp.getValueClassName().toLowerCase().indexOf("long")>=0){
								log("INFO", "Pushing long param.");
								parameters.put(pair[0],Long.parseLong(pair[1]));
								found=true;
								break;
							}
						}
					}
					if (!found) parameters.put(pair[0],pair[1]);
				}
				
			}
		}
		
			log("INFO", "Filling report:" + jasper);
			 
			try {
				log("INFO", "Before fill.");
				// Fills using the JDBC connection opened above, with the parameter map built from
				// the Parameters pairs.
				jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, con);
				log("INFO", "After fill.");
			}catch (Exception eee){
				log("INFO", "ERROR" + jasper);
				log("ERROR", ">>>>> Exception:" + eee.getMessage());
				System.out.println(">>>>> Exception:" + eee.getMessage());
				throw new Exception("Unable to fill report");
			}
			
			log("INFO", "Filling finished."); 

		//Export report
			if (export!=null){
				log("INFO", "Export:"+export);
			}else{
				log("INFO", "Export format not set.");
			}
			OutputStream outputfile;
			
			ByteArrayOutputStream outputByteArray; 
			
			boolean export2html=true;
			// Each format is chosen by a case-insensitive substring test on Export, so PDF,xls
			// writes only PDF and XLS.
			if (export!=null) if (export.toLowerCase().indexOf("html")<0) export2html=false; //Export only selected type formats
			if (export2html){
				log("INFO", "Exporting to html.");

				// filename keeps its initial null here, so the Output base path is used, e.g.
				// Output=/tmp/rep gives /tmp/rep.htm.
				if (filename==null) JasperExportManager.exportReportToHtmlFile(jasperPrint, output + ".htm");
				else if (export!=null) if (export.indexOf("HTML")>=0) JasperExportManager.exportReportToHtmlFile(jasperPrint,filename + ".htm");
			}
			
			// Set globally before the PDF export below.
			JRProperties.setProperty("net.sf.jasperreports.export.pdf.force.linebreak.policy",true);

			boolean export2pdf=true;
			if (export!=null) if (export.toLowerCase().indexOf("pdf")<0) export2pdf=false; //Export only selected type formats
			
			if (export2pdf){
				log("INFO", "Exporting to pdf.");

			// A PDF failure only sets failed and the remaining formats are still attempted,
			// whereas an HTML failure jumps straight to the outer catch.
			try{
				JasperExportManager.exportReportToPdfFile(jasperPrint,output + ".pdf");
			}catch(Exception e2){
				log("ERROR", "Unable to generate pdf. Ex="+e2.getMessage());
				failed = true;
			}
			
			log("INFO", "Pdf finished.");
			}
			outputfile=null;
			outputByteArray=null;
			boolean export2xls=true;
			if (export!=null) if (export.toLowerCase().indexOf("xls")<0) export2xls=false; //Export only selected type formats
			if (export2xls){
				log("INFO", "Exporting to xls.");
				
				if (filename==null) outputfile=new FileOutputStream (new File(output + ".xls"));
				else if (export!=null) if (export.indexOf("XLS")>=0) outputfile=new FileOutputStream (new File(filename + ".xls"));

				// The workbook is exported into memory first and then written to the .xls stream
				// in one call.
				outputByteArray = new ByteArrayOutputStream();  
				JRXlsExporter exporterXLS = new JRXlsExporter(); 
				exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, jasperPrint); 
				exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, outputByteArray); 
				exporterXLS.setParameter( JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE );
				exporterXLS.setParameter( JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE );
				exporterXLS.setParameter( JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE );
				exporterXLS.setParameter( JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE );
				if (outputfile!=null){
					exporterXLS.exportReport(); 
					outputfile.write(outputByteArray.toByteArray());   
				}

			}
			
			boolean export2rtf=true;
			if (export!=null) if (export.toLowerCase().indexOf("rtf")<0) export2rtf=false; //Export only selected type formats
			if (export2rtf){
				log("INFO", "Exporting to rtf.");
				
				if (filename==null) outputfile=new FileOutputStream (new File(output + ".rtf"));
				else if (export!=null) if (export.indexOf("RTF")>=0) outputfile=new FileOutputStream (new File(filename + ".rtf"));

				// RTF is exported to a fresh buffer with the same settings keys, then copied to
				// the .rtf file.
				outputByteArray = new ByteArrayOutputStream();  
				JRRtfExporter exporterRtf = new JRRtfExporter(); 
				exporterRtf.setParameter(JRXlsExporterParameter.JASPER_PRINT, jasperPrint); 
				exporterRtf.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, outputByteArray); 
				exporterRtf.setParameter( JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE );
				exporterRtf.setParameter( JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE );
				exporterRtf.setParameter( JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE );
				exporterRtf.setParameter( JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE );
				if (outputfile!=null){
					exporterRtf.exportReport(); 
					outputfile.write(outputByteArray.toByteArray());   
				}
				// Cleared so the text step decides on its own whether to write.
				outputfile=null;	
			}
			
			/*
			 * text
			 */
			
			boolean export2txt=true;
			if (export!=null) if (export.toLowerCase().indexOf("txt")<0) export2txt=false; //Export only selected type formats
			if (export2txt){
				log("INFO", "Exporting to txt.");
				
				// The stream only gates the export below; the text exporter writes the same .txt
				// path itself through OUTPUT_FILE.
				if (filename==null) outputfile=new FileOutputStream (new File(output + ".txt"));
				else if (export!=null) if (export.indexOf("TXT")>=0) outputfile=new FileOutputStream (new File(filename + ".txt"));
			  
				final JRTextExporter exporterTxt = new JRTextExporter(); 
				if (outputfile!=null){
					 
					exporterTxt.setParameter(JRTextExporterParameter.JASPER_PRINT, jasperPrint); 
					exporterTxt.setParameter(JRTextExporterParameter.OUTPUT_FILE, new File((filename == null ? output : filename) + ".txt"));
					
					// Each 10 by 10 pixel cell becomes one character, so a 595-pixel-wide page
					// maps to about 59 text columns.
					exporterTxt.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, 10f);
					exporterTxt.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, 10f);
					exporterTxt.exportReport(); 
				}
			}
			
			log("INFO", "Finished");
			
		}catch(Exception e){
			// Any failure in the job ends here; the constructor does not rethrow, so callers read
			// failed.
			log("ERROR", "Unable to decode job. Ex=" + e.getMessage());  
			failed = true;
		}
	}
	
	/**
	 * Expects the job file path as the first argument and exits with status 1 when the job failed.
	 */
	public static void main(String[] args) {
		if (new SyviLia(args[0]).failed) System.exit(1);
	}
	
    /**
     * Line breaks are replaced with %CR% and %LF% so every message stays on one output line, e.g.
     * "INFO>>>a%LF%b" after the timestamp.
     */
    public static void log(String type,String logText){
    	TIME_FORMAT.applyPattern("yy/MM/dd HH:mm:ss");
    	logText=TIME_FORMAT.format(Calendar.getInstance().getTime())+" "+type+">>>"+logText.replaceAll("\r","%CR%").replaceAll("\n","%LF%");
    	System.out.println(logText);
    } 
	
    
}
