// Stand-in for the runtime of generated functions: socket stream to a remote dispatcher.
package GarriLia.ObComms;

import GarriLia.ObFunction.ObApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/** Subclasses define the messages; this class connects, buffers and disconnects. */
public abstract class ObDataSocketStream2 {

    protected Socket m_socket;
    protected DataInputStream m_inputStream;
    protected DataOutputStream m_outputStream;
    protected boolean m_connected;
    protected String m_inetAddress;
    protected Integer m_port;
    protected ObApplication m_obapp;

    public ObDataSocketStream2() {
    }

    public ObDataSocketStream2(String host, Integer port, ObApplication app) {
        m_inetAddress = host;
        m_port = port;
        m_obapp = app;
    }

    /** Connects to host and port (SSL when useSSL) and creates the streams; false on failure. */
    public boolean connectClient(boolean useSSL, String locationKey) {
        try {
            m_socket = useSSL ? SSLSocketFactory.getDefault().createSocket(m_inetAddress, m_port.intValue())
                              : new Socket(m_inetAddress, m_port.intValue());
        } catch (Exception e) {
            ObApplication.log(ObApplication.getResString("CheckDispatcher"));
            ObApplication.logException(e);
            return false;
        }
        m_connected = createStreams();
        return m_connected;
    }

    /** Buffered data streams over the socket; false on failure. */
    protected boolean createStreams() {
        try {
            m_outputStream = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
            m_inputStream = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
            return true;
        } catch (IOException e) {
            ObApplication.logException(e);
            return false;
        }
    }

    public void Disconnect() {
        m_connected = false;
        try {
            if (m_socket != null) m_socket.close();
        } catch (IOException e) {
            ObApplication.logException(e);
        }
    }

    /** Sends what is buffered. */
    public void resetOutputStream() {
        try {
            if (m_outputStream != null) m_outputStream.flush();
        } catch (IOException e) {
            ObApplication.logException(e);
        }
    }
}
