package jp.co.cybelio.UCXSingle;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * <b>UniversalConnect/X UCXSingle tool.</b>
 * <p>
 * This tool sends one job of <b>UniversalConnect/X</b> to the server object
 * SoUCSingle.serverobject, with a source file or URL, and can receive the created file.
 * In this tool, be able to set only one UniversalConnect/X's setting.
 */
public class UCXSingle {

    /**
     * Default value for Universal Connect/X server name.
     */
    public static final String 	DEFAULT_HOST 		= "127.0.0.1";

    /**
     * Default value for port number.
     */
    public static final int 	DEFAULT_PORT 		= 44080;

    /**
     * version information.
     */
    protected static final String	VERSION 		= "1.04";

    /**
     * Carriage return and line feed (0x0D0A).
     */
    protected static final String	CRLF 			= "\r\n";

    /**
     * default buffer size.
     */
    protected static final int		BLOCK_SIZE 		= 10240;

    /**
     * Value of fCSVDataFormat(utf-8), use Universal Connect/X server's setting.
     */
    protected static final int		USE_UNICONX_SETTING_FORMAT	= -1;

    /**
     * Value of fCSVDataFormat(utf-8), CSV data use the default format.
     */
    protected static final int		DEFAULT_FORMAT		= 0;

    /**
     * Value of fCSVDataFormat(utf-8), CSV data use UTF-8.
     */
    protected static final int		UTF8_FORMAT		= 1;


    /**
     * Flag: Display version information
     */
    protected boolean			fVersionInfo;

    /**
     * Universal Connect/X server name or IP address
     */
    protected String			fHost = "";

    /**
     * Port number
     */
    protected int			fPort;

    /**
     * Job-name, A name of Universal Connect/X's setting file
     */
    protected String			fSettingName = "";

    /**
     * Log file name
     */
    protected String			fLogFileName = "";

    /**
     * Original File Name
     */
    protected String			fOriginalFileName = "";

    /**
     * Original File Size
     */
    protected int			fOriginalFileSize;

    /**
     * Compressed(with gzip) File Size
     */
    protected int			fCompressedFileSize;

    /**
     * Compression Method (now support only gzip)
     */
    protected String			fCompressionMethod = "";

    /**
     * This Tool's class name and version.
     */
    protected String			fMyInfo = "";

    /**
     * URL of original file
     */
    protected String			fSourceURL = "";

    /**
     * keep alive interval sent to the server
     */
    protected int			fKeepAlive;

    /**
     * socket timeout (milliseconds)
     */
    protected int			fTimerValue;

    /**
     * true: Send back converted file to this client machine.
     */
    protected boolean			fSendbackToMe;

    /**
     * Get file name
     */
    protected String			fGetFileName = "";

    /**
     * Job Id
     */
    protected String			fJobID = "";

    /**
     * Log file validation flag;
     * This flag is true if the specified log file is available to write else false.
     */
    protected boolean			fIsValidLogFile;

    /**
     * Result message to standard error if set true
     */
    protected boolean			fResultToStdError;

    /**
     * whether undelete source file.
     */
    protected boolean			fUndeleteSourceFile;

    /**
     * whether undelete source file only if job was error.
     */
    protected boolean			fUndeleteSourceFileIfError;

    /**
     * job-id: job id string
     */
    protected String			fResJobID = "";

    /**
     * job-result-code
     */
    protected int			fResJobResultCode;

    /**
     * ucx-result-code
     */
    protected int			fResUCXResultCode;

    /**
     * created-file-name
     */
    protected String			fResCreatedFileName = "";

    /**
     * created-file-size
     */
    protected int 			fResCreatedFileSize;

    /**
     * document-number
     */
    protected int			fResDocumentNumber;

    /**
     * compression-method
     */
    protected String			fResCompressionMethod = "";

    /**
     * compressed-file-size
     */
    protected int			fResCompressedFileSize;

    /**
     * ucx-info
     */
    protected String			fResUCXInfo = "";

    /**
     * adjustD for x
     */
    protected int 			fAdjustdx = 0;

    /**
     * adjustD for y
     */
    protected int 			fAdjustdy = 0;

    /**
     * adjustM for x
     */
    protected int 			fAdjustmx = 0;

    /**
     * adjustM for y
     */
    protected int 			fAdjustmy = 0;

    /**
     * CSV data format;
     * -1 = according to UniconX's setting.
     *  0 = Default format
     *  1 = UTF-8 format
     */
    protected int 			fCSVDataFormatUTF8 = USE_UNICONX_SETTING_FORMAT;


    /**
     * Log file writer
     */
    protected FileWriter 		fLogFileWriter;

    /**
     * TCP Socket
     */
    protected Socket			fSocket;

    /**
     * Socket reader stream
     */
    protected InputStream		fIn;

    /**
     * Socket writer stream
     */
    protected OutputStream		fOut;

    /**
     * Source Input file stream for Put.
     */
    protected InputStream 		fPutFileStream;

    /**
     * Result Data stream for Get.
     */
    protected InputStream 		fGetFileStream;

    /**
     * Result Data stream for save.
     */
    protected OutputStream 		fWriteFileStream;

    /**
     * The Request header sent to UniConX server.
     */
    protected String			fPutHeader = "";

    /**
     * The HTTP response header (get from the server)
     */
    protected String			fGetHeader = "";

    /**
     * The Java property object(hash table): for Response Header's information
     */
    protected Properties		fGetProperties;


    /**
     * Constructor
     */
    public UCXSingle() {
        super();
        initVariables();
    }

    /**
     * Constructor
     */
    public UCXSingle(String host, int port, String jobName, String originalFileName, String createdFileName) {

        this();

        host = validateString(host);
        jobName = validateString(jobName);
        originalFileName = validateString(originalFileName);

        setUniConXServer(host, port);
        setSettingName(jobName);
        setSourceName(originalFileName);
        setResultFileName(createdFileName);

    }

    /**
     * Specify the UniConX server and the port number.
     */
    public void setUniConXServer(String host, int port) {
        fHost = validateString(host);
        fPort = port;
    }

    /**
     * Specify the job name of UniConX's object.
     */
    public void setSettingName(String jobName) {
        fSettingName = validateString(jobName);
    }

    /**
     * Specify the source file or URL for UniConX server .
     */
    public void setSourceName(String fileOrURL) {
        fOriginalFileName = validateString(fileOrURL);
    }

    /**
     * Specify the timeout value (seconds).
     */
    public void setTimeoutValue(int seconds) {
        // Converts seconds to milliseconds and sets keep-alive to half the seconds; for example, 30 s
        // gives a 30000 ms timeout and a keep-alive of 15.
        fTimerValue = seconds * 1000;
        fKeepAlive = seconds / 2;
    }

    /**
     * Setting flag if undelete source file.
     */
    public void setUndeleteSourceFile(boolean f) {
        fUndeleteSourceFile = f;
    }

    /**
     * Setting flag. undelete source file only if job was error.
     */
    public void setUndeleteSourceFileIfError(boolean f) {
        fUndeleteSourceFileIfError = f;
    }

    /**
     * Specify the result file name from UniConX server.
     */
    public void setResultFileName(String fileName) {
        fGetFileName = validateString(fileName);
        // A non-empty result name turns on sendback-to-me; an empty one turns it off.
        if(!fGetFileName.equals("")) {
            fSendbackToMe = true;
        } else {
            fSendbackToMe = false;
        }
    }

    /**
     * Set the file name for log file that output this tool's operation trace
     */
    public void setLogFileName(String fileName) {
        fLogFileName = validateString(fileName);
    }

    /**
     * Set whether gzip compression is used.
     */
    public void useCompression(boolean compression) {
        if(compression) {
            fCompressionMethod = "gzip";
        } else {
            fCompressionMethod = "";
        }
    }

    /**
     * Add to the dot-unit adjustment of x and y.
     */
    public void addAdjustd(int dx, int dy) {
        // Values accumulate across calls; a total of zero is left out of the header.
        fAdjustdx += dx;
        fAdjustdy += dy;
    }

    /**
     * Add to the milli-unit adjustment of x and y.
     */
    public void addAdjustm(int mx, int my) {
        fAdjustmx += mx;
        fAdjustmy += my;
    }

    /**
     * Setting csv data format.
     * 	-1 = according to UniconX's setting.
     *	 0 = Default format
     *	 1 = UTF-8 format
     */
    public void setCsvDataFormatUTF8(int format) {
        // No range check is made; any value other than -1 is sent as given.
        fCSVDataFormatUTF8 = format;
    }

    /**
     * Get result code of UCXSingle.
     * @return		result code
     */
    public int getUCXSingleResult() {
        return fResJobResultCode;
    }

    /**
     * Get result code of UniconX.
     * @return		result code
     */
    public int getUniConXResult() {
        return fResUCXResultCode;
    }

    /**
     * Real process of UCXSingle
     * @exception	Exception
     */
    public void doTransaction() throws Exception {

        if(checkParameter()) {

            try {
                // get a job-id
                fJobID = Long.toString(Calendar.getInstance().getTime().getTime());

                // get file size if having
                if(!getOriginalFileSize()) {

                    // A missing or unreadable file fails here, before any connection; cleanup() in
                    // the finally block still runs.
                    throw new FileNotFoundException("File Not Found : " + fOriginalFileName);
                }

                // log file writer
                setupLogFileWriter();

                // Built after fJobID is set, because the header includes it.
                fPutHeader = createHeader();

                /*
                 * create socket and get streams from server
                 */
                // 0. socket
                fSocket = new Socket(fHost, fPort);
                fSocket.setTcpNoDelay(true);
                // fTimerValue defaults to 0, which Socket treats as no timeout, so reads can wait
                // indefinitely.
                fSocket.setSoTimeout(fTimerValue);	// milliseconds
                fIn = fSocket.getInputStream();// read from the server.
                fOut = fSocket.getOutputStream();// write to the server.

                /*
                 * Attach a file to the server.
                 */
                // 1. send the request header
                fOut.write(fPutHeader.getBytes());

                // A body is sent only for a local file with at least one byte. A URL or empty
                // source has size -1 and an empty file has size 0, so only the header goes out.
                if(fOriginalFileSize > 0) {

                    setupPutFileStream();

                    // 2. wrap the socket's output stream (fOut) with compression if need.
                    setupOutputStream();

                    // 3. send the source file.
                    streamIO(fPutFileStream, fOut);	// Send the source file to the server

                    // if the stream has been created with gzip, that must be finish.
                    if(fOut instanceof GZIPOutputStream) {

                        ((GZIPOutputStream)fOut).finish();
                    }
                }

                /*
                 * Read header and some meta data from UniconX server
                 */
                getHeader();

                // if need, get a file
                if(fResJobResultCode == 0 && fResUCXResultCode >= 0) {

                    if(fSendbackToMe) {

                        // The response body is unzipped when this request asked for gzip; the
                        // server's compression-method value is not consulted.
                        setupGetFileStream();

                        streamIO(fGetFileStream, fWriteFileStream);
                    }
                }

            } catch (Exception e) {

                throw e;

            } finally {

                // Runs on success and on failure. It may delete the source file per the undelete
                // flags even when an exception is thrown.
                cleanup();
            }
        }

    }

    /**
     * Read header and some meta data from UniconX server
     * @exception	Exception
     */
    protected void getHeader() throws Exception {

        // Reads one byte at a time so that nothing past the blank line is consumed; the result
        // file data follows on the same fIn stream and is read later by setupGetFileStream().
        int c, len = 0, lc = 0;
        boolean lf = false;
        byte[] buf = new byte[BLOCK_SIZE];// buffer for response message

        while(true) {
            c = fIn.read();

            // the server closed the connection before the header ended
            if(c < 0) {
                // A connection that ends before the blank line is an error, not an empty header.
                throw new EOFException("Connection closed while reading header");
            }

            // expand the buffer if need
            if(len >= buf.length) {
                // When the buffer is full it grows by BLOCK_SIZE, for example 10240 to 20480
                // bytes, keeping the bytes read so far.
                byte[] b = new byte[buf.length];
                System.arraycopy(buf, 0, b, 0, len);
                buf = new byte[len + BLOCK_SIZE];
                System.arraycopy(b, 0, buf, 0, len);
            }

            buf[len++] = (byte)c;

            // The header ends at the first empty line. '\r' is skipped and does not clear lf, so
            // both "\n\n" and "\r\n\r\n" end it, while any other byte resets lf.
            if(c == '\n') {

                if(lf) {
                    break;

                } else {
                    lf = true;
                    ++lc;

                    // workaround, skip the 'dummy..' string
                    if(lc == 1) {
                        String s = new String(buf, 0, len).toLowerCase();
                        if(s.startsWith("dummy:")) {
                            len = 0;// reset for next line
                            lc = 0;	// reset line counter.
                            continue;// restart from the begin.
                        }
                    }
                }

            } else if(c == '\r') {

                ;// do nothing, just ignore the '\r' character.

            } else {
                lf = false;
            }
        }

        fGetHeader = new String(buf, 0, len);

        if(fIsValidLogFile) {

            writeLog("Reading header...\r\n\r\n");
            writeLog(fGetHeader);
        }

        // get values from UniConX response header.
        fGetProperties = new Properties();
        String s = fGetHeader;
        while (s.length() > 0) {
            int n = s.indexOf("\n");
            if (n < 0) break;
            String v = s.substring(0, n).replace('\r', ' ');
            s = s.substring(n + 1);// rest

            n = v.indexOf(":");
            if(n >= 0) {
                // Keys are trimmed and lower-cased, and the value is everything after the first
                // colon, so "UCX-Info: a:b" gives key "ucx-info" and value "a:b". Lines without a
                // colon are ignored, and a repeated key keeps the later value.
                String key = v.substring(0, n).trim().toLowerCase();
                String val = v.substring(n + 1).trim();

                fGetProperties.put(key, val);
            }

        }

        // get values from properties object(=fGetProperties)
        fResJobID = fGetProperties.getProperty("job-id", "");
        try {
            // A missing or non-numeric code becomes -4971, the same value set before any response,
            // so the success check in doTransaction() and cleanup() fails.
            fResJobResultCode = Integer.parseInt(fGetProperties.getProperty("job-result-code", ""));
        } catch (Exception e) {
            fResJobResultCode = -4971;
        }
        try {
            fResUCXResultCode = Integer.parseInt(fGetProperties.getProperty("ucx-result-code", ""));
        } catch (Exception e) {
            fResUCXResultCode = -4971;
        }
        fResCreatedFileName = fGetProperties.getProperty("created-file-name", "");
        try {
            // A missing or non-numeric size becomes -1, while compressed-file-size falls back to
            // 0.
            fResCreatedFileSize = Integer.parseInt(fGetProperties.getProperty("created-file-size", ""));
        } catch (Exception e) {
            fResCreatedFileSize = -1;
        }
        try {
            fResDocumentNumber = Integer.parseInt(fGetProperties.getProperty("document-number", ""));
        } catch (Exception e) {
            fResDocumentNumber = -1;
        }
        fResCompressionMethod = fGetProperties.getProperty("compression-method", "");
        try {
            fResCompressedFileSize = Integer.parseInt(fGetProperties.getProperty("compressed-file-size", ""));
        } catch (Exception e) {
            fResCompressedFileSize = 0;
        }
        fResUCXInfo = fGetProperties.getProperty("ucx-info", "");

    }

    /**
     * Stream I/O
     */
    protected void streamIO(InputStream is, OutputStream os) throws Exception {

        int rl;
        byte[] b = new byte[BLOCK_SIZE];

        // Copies until end of stream; neither stream is flushed or closed here.
        while((rl = is.read(b)) >= 0) {

            os.write(b, 0, rl);
        }

    }

    /*
     * Create a result stream for Get Operation.
     */
    protected void setupGetFileStream() throws Exception {

        // After getHeader() the socket stream is positioned at the first byte of the result data.
        InputStream is = fIn;

        if(fCompressionMethod.equals("gzip")) {
            is = new GZIPInputStream(is);

        }

        fGetFileStream = is;
        // Creates the file or truncates an existing one.
        fWriteFileStream = new FileOutputStream(fGetFileName);
    }

    /*
     * Setup input stream for Put Operation.
     */
    protected void setupPutFileStream() throws Exception {

        fPutFileStream = new FileInputStream(fOriginalFileName);

    }

    /*
     * Create last OutputStream.
     */
    protected void setupOutputStream() throws Exception {

        if(fCompressionMethod.equals("gzip")) {
            fOut = new GZIPOutputStream(fOut);
        }

    }

    /**
     * Create Request header.
     */
    protected String createHeader() {

        String r = "";

        // HTTP/1.0 style request line followed by custom "name:value" lines; the empty line added
        // at the end closes the header.
        r += "GET /SoUCSingle.serverobject HTTP/1.0"+CRLF;
        if (fSendbackToMe) {
            r += "command: sendback-to-me"+CRLF;
        } else {
            r += "command: create-on-server"+CRLF;
        }

        if(fKeepAlive > 0) {
            // The value is sent in seconds: half of setTimeoutValue(), or the -k number.
            r += "sub-command: keep-alive-interval: " + Integer.toString(fKeepAlive)+CRLF;
        }

        r += "job-id:" + fJobID+CRLF;
        r += "job-name:" + fSettingName+CRLF;

        if (!fSourceURL.equals("")) {
            r += "source-url:" + fSourceURL+CRLF;
        }

        if (!fOriginalFileName.equals("")) {

            r += "original-file-name:" + fOriginalFileName+CRLF;
            // Sizes come from a cast of File.length() to int, so a file above Integer.MAX_VALUE
            // bytes keeps only the low 32 bits.
            r += "original-file-size:" + Integer.toString(fOriginalFileSize)+CRLF;
        }

        if (!fCompressionMethod.equals("")) {
            r += "compression-method:" + fCompressionMethod+CRLF;
            // Sent as -1 because the compressed length is not known before streaming.
            r += "compressed-file-size:-1"+CRLF;
        }

        if (fAdjustdx != 0) {
            r += "adjustdx:" + String.valueOf(fAdjustdx)+CRLF;
        }
        if (fAdjustdy != 0) {
            r += "adjustdy:" + String.valueOf(fAdjustdy)+CRLF;
        }
        if (fAdjustmx != 0) {
            r += "adjustmx:" + String.valueOf(fAdjustmx)+CRLF;
        }
        if (fAdjustmy != 0) {
            r += "adjustmy:" + String.valueOf(fAdjustmy)+CRLF;
        }
        // Left out when -1 so that the server uses its own setting.
        if (fCSVDataFormatUTF8 != USE_UNICONX_SETTING_FORMAT) {
            r += "csvdataformatUTF8: " + String.valueOf(fCSVDataFormatUTF8)+CRLF;
        }

        r += "my-info:" + fMyInfo+CRLF;

        r += CRLF;

        if(fIsValidLogFile) {

            writeLog("Sending header...\r\n\r\n");
            writeLog(r);
        }

        return r;
    }

    /**
     * is URL string ?
     */
    protected boolean isURL(String s) {

        boolean r = false;

        try {

            // Accepts any string java.net.URL can parse, that is, one with a protocol it knows.
            // Other strings, such as plain paths, are treated as files.
            new URL(s.trim());
            r = true;

        } catch (MalformedURLException he) {

            ;// do nothing

        } catch (Exception e) {
            // Any other failure, including a null string, is printed and treated as "not a URL".
            e.printStackTrace();
        }

        return r;

    }

    /**
     * Setup log file writer
     * @exception	Exception	throws Exception
     */
    protected void setupLogFileWriter() throws Exception {

        if(!fLogFileName.equals("")) {

            // Opening truncates an existing log. If opening fails, the exception leaves
            // doTransaction() and fIsValidLogFile stays false.
            fLogFileWriter = new FileWriter(fLogFileName);
            fIsValidLogFile = true;
        }

    }

    /**
     * Write string to the log file.
     */
    protected void writeLog(String s) {

        try {
            // Write failures are swallowed so that logging never stops a job.
            fLogFileWriter.write(s);

        } catch (Exception e) {
            ;// do nothing for here
        }
    }

    /**
     * Checking file access and check source type (URL, none or file); gets the file size for a file.
     * @return     true:the source is a URL, empty or a readable file : false:otherwise
     */
    protected boolean getOriginalFileSize() {

        boolean r = false;
        String s = fOriginalFileName.toLowerCase();
        // -1 marks "no local body"; it is kept for URL and empty sources.
        fOriginalFileSize = -1;
        File f;

        // check the source type
        if (isURL(s)) {
            // the source is the URL.

            fSourceURL = fOriginalFileName;
            fOriginalFileName = "";
            r = true;

        } else if (fOriginalFileName.equals("")) {
            // No data required.

            r = true;

        } else {
            // the source is the File.

            f = new File(fOriginalFileName);
            if(f.isFile() && f.canRead()) {
                // Only a regular readable file counts as a file source.
                fOriginalFileSize = (int)f.length();

                r = true;

            }
        }

        return r;
    }

    /*
     * Finalize with close streams.
     */
    protected void cleanup() throws Exception {

        // The instanceof checks act as null checks. Closing the socket also closes fIn and fOut
        // and anything that wraps them.
        if(fLogFileWriter instanceof FileWriter) {
            fLogFileWriter.close();
        }
        if(fSocket instanceof Socket) {
            fSocket.close();
        }
        if(fPutFileStream instanceof InputStream) {
            fPutFileStream.close();
        }
        if(fGetFileStream instanceof InputStream) {
            fGetFileStream.close();
        }
        if(fWriteFileStream instanceof OutputStream) {
            fWriteFileStream.close();
        }

        // Deletion applies only to a local file name; for a URL source the name was cleared. -u
        // always keeps the file. -r alone deletes only on success. With neither flag the file is
        // always deleted.
        if(!fOriginalFileName.equals("")) {
            boolean f = false;

            // decide file delete or not.
            if(!fUndeleteSourceFile) {
                // false = delete.
                if(fUndeleteSourceFileIfError) {
                    // true = delete if successful.
                    if (fResJobResultCode == 0 && fResUCXResultCode >= 0) {
                        f = true;
                    }
                } else {
                    f = true;
                }
            }

            if(f) {
                File file = new File(fOriginalFileName);
                // Only a regular, writable file is removed, and the result of delete() is ignored.
                if(file.isFile() && file.canWrite()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * This is a toolkit's main method. Create this object and send to the UniversalConnect/X server,
     * @exception	Exception
     */
    public void ucsMain(String[] args) throws Exception {

        // A false result from parseParam means an unknown option or "--help", so usage is shown.
        if(parseParam(args)) {

            if(checkParameter()) {

                // do my routine procedure.
                doTransaction();

                // -e sends the result lines to standard error.
                PrintStream out = fResultToStdError ? System.err : System.out;
                out.println("job-result: " + Integer.toString(fResJobResultCode));
                out.println("ucx-result: " + Integer.toString(fResUCXResultCode));
                out.println("ucx-info: " + fResUCXInfo);

                // Printed only when a result file was opened, that is, after a successful job with
                // -g.
                if(fWriteFileStream instanceof OutputStream) {
                    out.println("created-file: " + fGetFileName);
                }

            } else {

                // A missing job name prints usage, unless -v already printed the version.
                if(!fVersionInfo) {// not be version information.

                    printUsage();
                }
            }

        } else {

            printUsage();
        }

    }

    /**
     * Parse a command line.<br>
     * -? : Display usage.<br>
     * -v : Display version information.<br>
     *
     * -h : Target host name or IP address.<br>
     * -p : Target port number.<br>
     *
     * -g : Get returned file from UniConX.<br>
     * -l : Log file name.<br>
     * -z : use gzip.<br>
     * -u : undelete original file.<br>
     * -r : undelete original file only if return error.<br>
     * -c : set csv data format<br>
     *<br>
     * -adx : adjust X direction (D-method)<br>
     * -ady : adjust Y direction (D-method)<br>
     * -amx : adjust X direction (M-method)<br>
     * -amy : adjust Y direction (M-method)<br>
     *<br>
     * -t : sets timeout value.<br>
     * -k : sets keep ailive value.<br>
     *<br>
     **
     * @param args	parameters
     * @return		true=ok, false=special parameter detected
     * @exception	java.lang.Exception
     */
    protected boolean parseParam(String[] args) throws Exception {

        boolean r = true;

        String s;
        // Options that take a value advance i themselves. A missing value throws
        // ArrayIndexOutOfBoundsException, which main() reports along with the usage.
        for(int i = 0, p = args.length; i < p;) {

            s = args[i++];

            // convert long options into short option.
            if(s.startsWith("--")) {
                // An unknown long option maps to "", which does not start with "-". It falls to
                // the positional branch, where it changes nothing. "--help" maps to "-\0", which
                // hits the default case and returns false.
                s = longParamToShortParam(s.substring(2).toLowerCase());
            }

            if(s.startsWith("-")) {

                // Only a single letter is allowed after "-"; a lone "-" does nothing. Longer names
                // go to the adjustment branch.
                if(s.length() <= 2) {

                    s = s.substring(1).toLowerCase();
                    while(s.length() > 0) {

                        switch (s.charAt(0)) {

                            case 'v':
                                printVersion();
                                fVersionInfo = true;
                                break;

                            case 'e':
                                fResultToStdError = true;
                                break;

                            case 'u':
                                fUndeleteSourceFile = true;
                                break;

                            case 'r':
                                fUndeleteSourceFileIfError = true;
                                break;

                            case 'h':
                                fHost = args[i++];
                                break;

                            case 'p':
                                fPort = Integer.parseInt(args[i++].trim());
                                break;

                            case 't':
                                // Seconds to milliseconds; unlike setTimeoutValue(), this leaves
                                // fKeepAlive unchanged.
                                fTimerValue = Integer.parseInt(args[i++].trim()) * 1000;
                                break;

                            case 'k':
                                // Stored as given, in the unit typed, and sent unconverted.
                                fKeepAlive = Integer.parseInt(args[i++].trim());
                                break;

                            case 'l':
                                fLogFileName = args[i++];
                                break;

                            case 'g':
                                fSendbackToMe = true;
                                // The name is trimmed here but not in setResultFileName().
                                fGetFileName = args[i++].trim();
                                break;

                            case 'z':
                                fCompressionMethod = "gzip";
                                break;

                            case 'c':
                                fCSVDataFormatUTF8 = Integer.parseInt(args[i++]);
                                break;

                            default:
                                r = false;
                                return r;// invalid parameter flagged.
                        }

                        s = s.substring(1);// move next character.
                    }

                } else {

                    s = s.substring(1, s.length()).toLowerCase();

                    if(s.equalsIgnoreCase("adx")) {
                        // Repeated adjustment options add up, for example "-adx 3 -adx 2" gives 5.
                        fAdjustdx += Integer.parseInt(args[i++]);

                    } else if(s.equalsIgnoreCase("ady")) {
                        fAdjustdy += Integer.parseInt(args[i++]);

                    } else if(s.equalsIgnoreCase("amx")) {
                        fAdjustmx += Integer.parseInt(args[i++]);

                    } else if(s.equalsIgnoreCase("amy")) {
                        fAdjustmy += Integer.parseInt(args[i++]);

                    } else {

                        // An unknown multi-letter option stops parsing, so the remaining arguments
                        // are ignored.
                        r = false;
                        break;
                    }
                }

            } else {

                // The first non-option argument is the job name and the second is the source; any
                // later ones are ignored.
                if(fSettingName.equals("")) {

                    fSettingName = s;

                } else if(fOriginalFileName.equals("")) {

                    fOriginalFileName = s;
                }
            }
        }

        return r;
    }


    /**
     * Validate String
     * @param     s     a check string
     * @return     my-self, if i am String; otherwise, return with blank string instance.
     */
    protected String validateString(String s) {

        String r = s;

        // Only null fails this test, so null becomes "" and every other string is returned
        // unchanged.
        if(!(r instanceof String)) {
            r = "";
        }

        return r;
    }

    /**
     * Check value of the essential elements.<br>
     * <code>fSettingName</code> : UniversalConnect/X's object job name.<br>
     * @return     true = the job name is set, otherwise false.
     */
    protected boolean checkParameter() {

        boolean r = false;

        if(!fSettingName.equals("")) {

            r = true;
        }

        return r;
    }

    /**
     * Change long parameter into old-style short parameter
     */
    protected String longParamToShortParam(String s) {

        String r = "";

        if(s.equalsIgnoreCase("help")) {
            r = "-\0";
        } else if(s.equalsIgnoreCase("version")) {
            r = "-v";
        } else if(s.equalsIgnoreCase("result-to-stderr")) {
            r = "-e";
        } else if(s.equalsIgnoreCase("undelete")) {
            r = "-u";
        } else if(s.equalsIgnoreCase("undelete-on-error")) {
            r = "-r";
        } else if(s.equalsIgnoreCase("target-host")) {
            r = "-h";
        } else if(s.equalsIgnoreCase("port")) {
            r = "-p";
        } else if(s.equalsIgnoreCase("logfile")) {
            r = "-l";
        } else if(s.equalsIgnoreCase("getfile")) {
            r = "-g";
        } else if(s.equalsIgnoreCase("timeout")) {
            r = "-t";
        } else if(s.equalsIgnoreCase("keepalive")) {
            r = "-k";
        } else if(s.equalsIgnoreCase("zip")) {
            r = "-z";

        } else if(s.equalsIgnoreCase("adjustm-x")) {
            r = "-amx";
        } else if(s.equalsIgnoreCase("adjustm-y")) {
            r = "-amy";
        } else if(s.equalsIgnoreCase("adjustd-x")) {
            r = "-adx";
        } else if(s.equalsIgnoreCase("adjustd-y")) {
            r = "-ady";
        } else if(s.equalsIgnoreCase("utf8-csvdataformat")) {
            r = "-c";
        }

        return r;
    }


    /**
     * Display this tool's usage.
     */
    protected void printUsage() {

        System.out.println("Usage : UCXSingle {option} Job-name {File or URL}");
        System.out.println("");
        System.out.println("Options:");
        System.out.println("  --help                      display help messages.");
        System.out.println("  --version             -v    display version.");
        System.out.println("  --result-to-stderr    -e    result strings to stderr.");
        System.out.println("  --undelete            -u    undelete csv/xml file.");
        System.out.println("  --undelete-on-error   -r    undelete csv/xml file. (if error detected)");
        System.out.println("  --target-host         -h    target \"UniversalConnect/X\" Server.");
        System.out.println("  --port                -p    target port No.");
        System.out.println("  --logfile             -l    log file name.");
        System.out.println("  --getfile             -g    get file to this machine.");
        System.out.println("  --timeout             -t    set timeout (sec).");
        System.out.println("  --keepalive           -k    set keep alive (sec).");
        System.out.println("  --zip                 -z    use gzip.");
        System.out.println("  --utf8-csvdataformat  -c    set the next either number.");
        System.out.println("                              0: default format, 1: UTF-8 format");
        System.out.println("                              When according to setting in \"UniversalConnect/X\",");
        System.out.println("                              please don't set this option.");
        System.out.println("  --adjustm-x           -amx  adjustment x coordinate by a milli-unit.");
        System.out.println("                              unit:1/10mm, negative value:left direction,");
        System.out.println("                              positive value:right direction.");
        System.out.println("  --adjustm-y           -amy  adjustment y coordinate by a milli-unit.");
        System.out.println("                              unit:1/10mm, negative value:bottom direction");
        System.out.println("                              positive value:upward direction.");
        System.out.println("  --adjustd-x           -adx  adjustment x coordinate by a dot-unit.");
        System.out.println("                              unit:1/400dot The details of value setting are");
        System.out.println("                              the same as \"--adjustm-x\" option.");
        System.out.println("  --adjustd-y           -ady  adjustment y coordinate by a dot-unit.");
        System.out.println("                              unit:1/400dot The details of value setting are");
        System.out.println("                              the same as \"--adjustm-y\" option.");

    }

    /**
     * Display this tool's version.
     */
    protected void printVersion() {

        System.out.println(fMyInfo);

    }

    /**
     * Initialize variables
     */
    protected void initVariables() {

        fVersionInfo = false;
        fHost = DEFAULT_HOST;
        fPort = DEFAULT_PORT;
        fSettingName = "";
        fLogFileName = "";
        fOriginalFileName = "";
        fOriginalFileSize = 0;
        fCompressedFileSize = 0;
        fCompressionMethod = "";
        // Uses the runtime class, so a subclass reports its own name with VERSION.
        fMyInfo = getClass().getName() + " Version " + VERSION;

        fSourceURL = "";

        fResultToStdError = false;
        fUndeleteSourceFile = false;
        fUndeleteSourceFileIfError = false;
        fKeepAlive = 0;
        fTimerValue = 0;
        fSendbackToMe = false;
        fGetFileName = "";
        fJobID = "";
        fIsValidLogFile = false;
        // -4971 stays as the result until a response header is parsed, so a job that fails earlier
        // never counts as a success.
        fResJobResultCode = -4971;
        fResUCXResultCode = -4971;

        fAdjustdx = 0;
        fAdjustdy = 0;
        fAdjustmx = 0;
        fAdjustmy = 0;
        fCSVDataFormatUTF8 = USE_UNICONX_SETTING_FORMAT;

        fSocket = null;
        fIn = null;
        fOut = null;
        fLogFileWriter = null;
        fPutFileStream = null;
        fGetFileStream = null;
        fWriteFileStream = null;

        fPutHeader = "";
        fGetHeader = "";
        fGetProperties = null;

    }

    public static void main(String[] args) {

        UCXSingle ucs = new UCXSingle();

        try {

            ucs.ucsMain(args);

        } catch (Exception e) {

            // Any failure prints the stack trace followed by the usage text.
            e.printStackTrace(System.err);

            ucs.printUsage();
        }

    }
}
