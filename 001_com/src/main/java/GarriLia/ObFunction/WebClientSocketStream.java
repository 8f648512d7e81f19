/*
 * Carries WebClient calls over a TCP or TLS socket as length-prefixed UTF-8 fields, turning
 * incoming fields into ObCallInfo or ObFncParameter objects and writing those objects back out.
 * connectClient must succeed first, because it opens the socket, sends a one-byte stream
 * identifier and sets up the buffered m_inputStream and m_outputStream that read and write use.
 * Every field is a 4-byte little-endian length followed by that many bytes, and each message
 * starts with a short header field naming its kind. A FUNCTION message, whether read or written,
 * stores the function name (and on read the environment) in instance fields. Later IN_PARM and
 * OUT_PARM messages depend on those fields to look up their variable groups, so one instance
 * should carry one call sequence at a time.
 */
package GarriLia.ObFunction;

import GarriLia.ObComms.ObDataSocketStream2;
import GarriLia.ObComms.ObRemoteException;
import GarriLia.ObRTTypes.ObCharFld;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Provider;
import java.security.Security;
import java.util.StringTokenizer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WebClientSocketStream extends ObDataSocketStream2 {
    /////////////////////////////////////////////////////////////////////////
    //                            Attributes
    /////////////////////////////////////////////////////////////////////////

    public static final String _ObFnc = "_ObFnc";

    /**
     * Function name of the current call, used in parameter processing.
     */
    private String m_strFunction;

    /**
     * Environment name of the current call, used in parameter processing.
     */
    private String m_strEnv;

    /**
     * Flag for possible output parameter operation.
     */
    public static final String OUT_PARM = "OUT_PARM";

    /**
     * Flag for possible input parameter operation.
     */
    public static final String IN_PARM = "IN_PARM";

    /**
     * User name string used when sending a open connection request.
     */
    public static final String USER_NAME = "user.name";
    /**
     * Charset name used to encode and decode every text field in both directions.
     */
    public static final String UTF8 = "UTF8";

    /////////////////////////////////////////////////////////////////////////
    //                          Constructors
    /////////////////////////////////////////////////////////////////////////


    /**
     * @param strInetAddress Internet address of calling applications.
     * @param intPort        Port calling applications use to communicate with the
     *                       Dispatcher.
     * @param obAppInst      WebClient Dispatcher application instance
     */
    public WebClientSocketStream(String strInetAddress, Integer intPort, ObApplication obAppInst) {
        // The superclass receives the address, port and application; connectClient later connects
        // using m_inetAddress and m_port.
        super(strInetAddress, intPort, obAppInst);
    }

    /**
     * Default constructor.
     */
    public WebClientSocketStream() {
    }

    /**
     * Opens the socket, sends the identifier byte and builds the data streams, returning true only
     * when all of these succeed; any failure is logged under the CheckDispatcher message and gives
     * false, with m_connected left untouched.
     */
    @Override
    public boolean connectClient(boolean useSSL, String locationKey) {

        try {
            if (useSSL) {
                ObApplication obApp = ObApplication.findApp();
                // The option holds whitespace-separated provider class names, each loaded by name
                // and created with its no-argument constructor.
                String dynamicProviders = obApp.getRunOptionValue2(locationKey + ".DynamicProviders");
                if (dynamicProviders != null) {
                    StringTokenizer prov = new StringTokenizer(dynamicProviders);
                    while (prov.hasMoreTokens()) {
                        // Providers listed under <locationKey>.DynamicProviders are registered
                        // before SSLSocketFactory.getDefault() is called.
                        Security.addProvider((Provider) Class.forName(prov.nextToken()).newInstance());
                    }
                }
                // The default factory is fetched only after the providers above are added, so they
                // can take part in the handshake.
                SSLSocketFactory sslSktfcy = (SSLSocketFactory) SSLSocketFactory.getDefault();
                m_socket = sslSktfcy.createSocket(m_inetAddress, m_port.intValue());
                // The handshake fails unless the certificate names the host connected to.
                SSLParameters sslParams = ((SSLSocket) m_socket).getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) m_socket).setSSLParameters(sslParams);
                // Whitespace-separated cipher suite names read from the run option for this
                // location key.
                String csList = obApp.getRunOptionValue2(locationKey + ".SSLCipherSuites");
                StringTokenizer ciphers = new StringTokenizer(csList);
                String[] enabledCipherSuites = new String[ciphers.countTokens()];
                int i = 0;
                while (ciphers.hasMoreTokens()) {
                    enabledCipherSuites[i++] = ciphers.nextToken();
                }
                // If the first token is SUPPORTED in any letter case, every suite the socket
                // supports is enabled and any other tokens are ignored.
                if (enabledCipherSuites[0].toUpperCase().equals("SUPPORTED"))
                    enabledCipherSuites = ((SSLSocket) m_socket).getSupportedCipherSuites();

                ((SSLSocket) m_socket).setEnabledCipherSuites(enabledCipherSuites);
                // Activate.
                ((SSLSocket) m_socket).setEnableSessionCreation(true);
                ((SSLSocket) m_socket).startHandshake();
            } else m_socket = new Socket(m_inetAddress, m_port.intValue());
        } catch (UnknownHostException uhe) {
            // These handlers all return false before the identifier byte is sent, so a failed
            // connect writes nothing.
            ObApplication.log(ObApplication.getResString("CheckDispatcher"));
            ObApplication.logException(uhe);
            return false;
        } catch (ConnectException ce) {
            ObApplication.log(ObApplication.getResString("CheckDispatcher"));
            ObApplication.logException(ce);
            return false;
        } catch (Exception ioe) {
            ObApplication.log(ObApplication.getResString("CheckDispatcher"));
            ObApplication.logException(ioe);
            return false;
        }
        // The identifier byte goes straight onto the raw socket stream before createStreams runs,
        // ahead of any length-prefixed field.
        sendWebClientStreamID();
        // The streams are wrapped in buffered data streams, so each later write must end with a
        // flush for the peer to see it.
        if (createStreams() == true) {
            try {
                m_outputStream = new DataOutputStream(
                        new BufferedOutputStream(m_socket.getOutputStream()));
                m_inputStream = new DataInputStream(
                        new BufferedInputStream(m_socket.getInputStream()));
                m_connected = true;
                return true;
            } catch (Exception ioe) {
                ObApplication.log(ObApplication.getResString("CheckDispatcher"));
                ObApplication.logException(ioe);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes the single byte 'D' on the unbuffered socket stream and flushes it; a failure is only
     * logged, so connectClient still goes on to create the streams.
     */
    private final void sendWebClientStreamID() {
        try {
            DataOutputStream dos = new DataOutputStream(m_socket.getOutputStream());
            dos.writeByte('D');
            dos.flush();
        } catch (Exception ioe) {
            ObApplication.logException(ioe);
        }
    }

    /**
     * Reads exactly iLen bytes, looping because a single read may return fewer; a negative length
     * throws StreamCorruptedException carrying that length, and end of stream before the field is
     * complete throws EOFException.
     */
    private byte[] readField(int iLen) throws IOException {
        if (iLen < 0)
            throw new StreamCorruptedException(String.valueOf(iLen));
        // Reads are capped at 8192 bytes; for iLen 20000 the loop takes at least three reads
        // (8192, 8192, 3616), while iLen 0 skips the loop and returns an empty array.
        int iChunk = Math.min(iLen, 8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(iChunk);
        byte[] chunk = new byte[iChunk];
        int iRemaining = iLen;
        while (iRemaining > 0) {
            int n = m_inputStream.read(chunk, 0, Math.min(chunk.length, iRemaining));
            if (n < 0)
                throw new EOFException();
            bos.write(chunk, 0, n);
            iRemaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * method to read Webclient messages
     */

    public Object read() {
        // Reads one message: a header field, then the fields that header calls for, and returns an
        // ObCallInfo for OPEN, CLOSE, FUNCTION or RMTEXCEPT, an ObFncParameter for OUT_PARM or
        // IN_PARM, or null on an unknown header or any read failure.
        String strTemp;
        ObCallInfo obReqCls;
        int iByte2Read;
        byte[] bTempBuf;

        ObApplication obApp = ObApplication.findApp();
        try {

            // The length arrives little-endian and readInt is big-endian, so reverseBytes swaps
            // it; the bytes 09 00 00 00 give 9.
            iByte2Read = java.lang.Integer.reverseBytes(m_inputStream.readInt()); //read length as Integer
            // The longest header is RMTEXCEPT at 9 bytes, so any larger length is treated as
            // corruption.
            if (iByte2Read < 0 || iByte2Read > 9) {
                //should be between 0 - 9 since it could be "RMTEXCEPT"
                ObApplication.log(m_obapp.getResString2("StreamCorruption"));
                return null;
            }
            bTempBuf = new byte[iByte2Read];
            m_inputStream.read(bTempBuf, 0, iByte2Read);
            strTemp = new String(bTempBuf, UTF8);
        } catch (UnsupportedEncodingException e) {
            ObApplication.log(ObApplication.getResString("StreamCorruption"));
            ObApplication.logException(e);
            return null;
        } catch (IOException e) {
            ObApplication.log(ObApplication.getResString("StreamCorruption"));
            ObApplication.logException(e);
            return null;
        }

        // if it is Open String
        if (strTemp.equals(ObCallInfo.OBCALL_OPEN)) {
            // An open request has two fields after the header: the environment name and a second
            // field that is read only to keep the stream aligned.
            String strOpenEnv;
            try {
                //read environment name
                iByte2Read = java.lang.Integer.reverseBytes(m_inputStream.readInt());
                bTempBuf = readField(iByte2Read);
                strOpenEnv = new String(bTempBuf, UTF8);
                //read and discard the next field
                iByte2Read = java.lang.Integer.reverseBytes(m_inputStream.readInt());
                // The write side sends the local user.name property here, but m_userId is taken
                // from the socket's remote address instead.
                bTempBuf = readField(iByte2Read);
            } catch (UnsupportedEncodingException e) {
                ObApplication.log(ObApplication.getResString("StreamCorruption"));
                ObApplication.logException(e);
                return null;
            } catch (IOException e) {
                ObApplication.log(ObApplication.getResString("StreamCorruption"));
                ObApplication.logException(e);
                return null;
            }

            obReqCls = ObCallInfo.createOpenRequest(strOpenEnv.trim(), obApp);
            obReqCls.m_userId = m_socket.getInetAddress().toString();
            return obReqCls;
        }
//		if it is Close String
        else if (strTemp.equals(ObCallInfo.OBCALL_CLOSE)) {
            // A close request carries no fields after its header.
            obReqCls = ObCallInfo.createCloseRequest(obApp);
            obReqCls.m_userId = m_socket.getInetAddress().toString();
            return obReqCls;
        }
//		if it is Function
        else if (strTemp.equals(ObCallInfo.OBCALL_FUNCTION)) {
            // The environment and function names are kept in m_strEnv and m_strFunction because
            // the IN_PARM and OUT_PARM messages that follow carry no names of their own.
            try {
                //read environment name
                iByte2Read = java.lang.Integer.reverseBytes(m_inputStream.readInt());
                bTempBuf = readField(iByte2Read);
                m_strEnv = new String(bTempBuf, UTF8);
                m_strEnv = m_strEnv.trim();

                //read function name
                iByte2Read = java.lang.Integer.reverseBytes(m_inputStream.readInt());
                bTempBuf = readField(iByte2Read);
                m_strFunction = new String(bTempBuf, UTF8);
                m_strFunction = m_strFunction.trim();
                // The request is built field by field instead of through a factory, and its
                // operation is set to the FUNCTION header string.
                obReqCls = new ObCallInfo("", obApp);
                obReqCls.m_operation = new String(ObCallInfo.OBCALL_FUNCTION);
                obReqCls.m_functionName = m_strFunction;
                obReqCls.m_environment = m_strEnv;
                obReqCls.m_userId = m_socket.getInetAddress().toString();
                return obReqCls;
            } catch (UnsupportedEncodingException e) {
                ObApplication.log(ObApplication.getResString("StreamCorruption"));
                ObApplication.logException(e);
            } catch (IOException e) {
                ObApplication.log(ObApplication.getResString("StreamCorruption"));
                ObApplication.logException(e);
            }
        }
//		if it is Exceptions
        if (strTemp.equals("RMTEXCEPT")) {
            // An exception message has one text field; the returned ObCallInfo has only
            // m_rmtExcept set here, so its operation and user are not filled in by this method.
            try {
                obReqCls = new ObCallInfo("", obApp);
                iByte2Read = java.lang.Integer.reverseBytes(m_inputStream.readInt());
                bTempBuf = readField(iByte2Read);
                obReqCls.m_rmtExcept = new ObRemoteException(new String(bTempBuf, UTF8));
                return obReqCls;
            } catch (UnsupportedEncodingException e) {
                ObApplication.log(ObApplication.getResString("StreamCorruption"));
                ObApplication.logException(e);
            } catch (IOException e) {
                ObApplication.log(ObApplication.getResString("StreamCorruption"));
                ObApplication.logException(e);
            }
        }
//		if it is OutParam
        if (strTemp.equals(OUT_PARM)) {
            // Field order is: the returning value, then the IN group, then the OUT group, both
            // read against the function name kept by the last FUNCTION message.
            int iReadLen;
            try {
                iReadLen = java.lang.Integer.reverseBytes(m_inputStream.readInt());
                bTempBuf = readField(iReadLen);
                String strReturning = new String(bTempBuf, UTF8);

                //Note ObFncParameter's constructor needs both IN & OUT Parameter
                ObVariableGroup obVGIN = ObFncParameter.getGroup(m_strFunction, true, obApp);
                if (obVGIN == null)
                    return null;
                ObVariableGroup obVGOUT = ObFncParameter.getGroup(m_strFunction, false, obApp);
                if (obVGOUT == null)
                    return null;
                try {
                    // delay signal if desired
                    String timewait = obApp.getRunOptionValue2("Dispatchercom.timewait");
                    if (null != timewait &&  timewait.matches("[0-9]+") ) {
                        int iTmp = Integer.parseInt(timewait);
                        if (iTmp > 0) {
                            Thread.sleep(iTmp);
                        }
                    }
                }
                catch (Exception ex) {
                    System.out.println("The value for property Dispatchercom.timewait is not valid.");
                }
                // IN must be read before OUT, because both groups are read one after the other
                // from the same stream.
                obVGIN.readVariablesFromCSStream(m_inputStream);
                obVGOUT.readVariablesFromCSStream(m_inputStream);

                ObFncParameter obFncPrm = new ObFncParameter((ObFunction) null, obVGIN, obVGOUT, m_strEnv);
                // The returning text read first becomes the parameter's m_returning value.
                obFncPrm.m_returning = new ObCharFld(strReturning);
                return obFncPrm;
            } catch (StreamCorruptedException ioe)
            {
                ObApplication.log(ObApplication.getResString("StreamCorruption"));
                ObApplication.logException(ioe);
                return null;
            } catch (IOException ioe) {
                ObApplication.log(ObApplication.getResString("IOExceptionRead"));
                ObApplication.logException(ioe);
                return null;
            } catch (Exception wse) {
                ObApplication.logException(wse);
            }
        }
//		if it is InParam
        if (strTemp.equals(IN_PARM)) {
            // An input-parameter message carries only the IN group, and the OUT group is looked up
            // just to build the ObFncParameter.
            ObVariableGroup obVGIN = ObFncParameter.getGroup(m_strFunction, true, obApp);
            if (obVGIN == null)
                return null;
            ObVariableGroup obVGOUT = ObFncParameter.getGroup(m_strFunction, false, obApp);
            if (obVGOUT == null)
                return null;
            // Exceptions from this read are not caught here, unlike the other branches.
            obVGIN.readVariablesFromCSStream(m_inputStream);
            return new ObFncParameter((ObFunction) null, obVGIN, obVGOUT, m_strEnv);
        }
        // Reached for an unknown header or after a logged failure in the FUNCTION, RMTEXCEPT or
        // OUT_PARM branches.
        return null;
    }

    /**
     * Writes one message in the same little-endian length-prefixed form that read parses; an
     * object that is not an ObCallInfo, ObFncParameter or ObVariableGroupX is ignored, and write
     * failures are only logged.
     */
    public void write(Object obj) {
        if (obj instanceof ObCallInfo) {
            try {
                // An open request is sent as three fields, header, environment and the local user
                // name, and only when no exception is attached.
                if ((((ObCallInfo) obj).m_operation).equals(ObCallInfo.OBCALL_OPEN) && ((ObCallInfo) obj).m_rmtExcept == null) {
                    byte[] b = (ObCallInfo.OBCALL_OPEN.toString()).getBytes(UTF8);
                    m_outputStream.writeInt(Integer.reverseBytes(b.length));
                    m_outputStream.write(b);

                    b = ((ObCallInfo) obj).m_environment.getBytes(UTF8);
                    m_outputStream.writeInt(Integer.reverseBytes(b.length));
                    m_outputStream.write(b);

                    // This is the field the reading side discards; it takes the local JVM's
                    // user.name system property.
                    b = System.getProperty(USER_NAME).getBytes(UTF8);
                    m_outputStream.writeInt(Integer.reverseBytes(b.length));
                    m_outputStream.write(b);

                    m_outputStream.flush();
                }
                // A close request is a single field. If an exception is attached, the close header
                // is not sent, and only the exception below is written.
                if ((((ObCallInfo) obj).m_operation).equals(ObCallInfo.OBCALL_CLOSE) && ((ObCallInfo) obj).m_rmtExcept == null) {
                    byte[] b = (ObCallInfo.OBCALL_CLOSE.toString()).getBytes(UTF8);
                    m_outputStream.writeInt(Integer.reverseBytes(b.length));
                    m_outputStream.write(b);

                    m_outputStream.flush();
                    return;
                } else if ((((ObCallInfo) obj).m_operation).equals(ObCallInfo.OBCALL_FUNCTION)) {
                    // The function header is sent even when an exception is attached; in that case
                    // the exception fields below follow it.
                    byte b[] = (ObCallInfo.OBCALL_FUNCTION.toString()).getBytes(UTF8);
                    m_outputStream.writeInt(Integer.reverseBytes(b.length));
                    m_outputStream.write(b);

                    b = ((ObCallInfo) obj).m_environment.getBytes(UTF8);
                    m_outputStream.writeInt(Integer.reverseBytes(b.length));
                    m_outputStream.write(b);

                    b = ((ObCallInfo) obj).m_functionName.getBytes(UTF8);
                    // Keeping the function name lets a later OUT_PARM reply read on this stream
                    // find its variable groups.
                    m_strFunction = new String(((ObCallInfo) obj).m_functionName);
                    m_outputStream.writeInt(Integer.reverseBytes(b.length));
                    m_outputStream.write(b);

                    m_outputStream.flush();
                }
                // When m_rmtExcept is set, a RMTEXCEPT header and its text follow. For FUNCTION this
                // comes after the full header, and for OPEN or CLOSE it is sent alone.
                if (((ObCallInfo) obj).m_rmtExcept == null)
                    return;
                // The header is 9 bytes, the largest length read accepts for a header.
                byte[] b = "RMTEXCEPT".getBytes(UTF8);
                m_outputStream.writeInt(Integer.reverseBytes(b.length));
                m_outputStream.write(b);
                b = (((ObCallInfo) obj).m_rmtExcept.toString()).getBytes(UTF8);
                m_outputStream.writeInt(Integer.reverseBytes(b.length));
                m_outputStream.write(b);

                m_outputStream.flush();
            } catch (Exception ioe) {
                ObApplication.log(ObApplication.getResString("IOExceptionWrite"));
                ObApplication.logException(ioe);
            }
        } else if (obj instanceof ObFncParameter) {
            try {
                // Only the OUT_PARM header is written here, and the parameter object writes its
                // own fields after it; if the header write fails, the object is still written.
                byte[] b = (OUT_PARM).getBytes(UTF8);
                m_outputStream.writeInt(Integer.reverseBytes(b.length));
                m_outputStream.write(b);
            } catch (IOException ioe) {
                ObApplication.log(ObApplication.getResString("IOExceptionWrite"));
                ObApplication.logException(ioe);
            }
            ((ObFncParameter) obj).writeToCSStream(m_outputStream);
        } else if (obj instanceof ObVariableGroupX) {
            // Sends the IN_PARM header and then the group itself, which read parses as the IN
            // variable group of the current function.
            try {
                //write IN_PARM
                byte[] b = (IN_PARM).getBytes(UTF8);
                m_outputStream.writeInt(Integer.reverseBytes(b.length));
                m_outputStream.write(b);

                ((ObVariableGroupX) obj).writeToCSStream(m_outputStream);
                m_outputStream.flush();
            } catch (IOException ioe) {
                ObApplication.log(ObApplication.getResString("IOExceptionWrite"));
                ObApplication.logException(ioe);
            }
        }
    }
}
