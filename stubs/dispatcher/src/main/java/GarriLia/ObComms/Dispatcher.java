// Stand-in for the remote Java and C# dispatchers: runs the called functions with the runtime stand-in.
package GarriLia.ObComms;

import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObCallInfo;
import GarriLia.ObFunction.ObFncParameter;
import GarriLia.ObFunction.ObFunction;
import GarriLia.ObFunction.WebClientCSSocketStream;
import GarriLia.ObFunction.WebClientSocketStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Listens on 127.0.0.1. A connection whose first byte is 'D' speaks the Java protocol
 * (WebClientSocketStream), any other the C# one (WebClientCSSocketStream, whose first byte belongs
 * to the length of "OPEN"). The server side reuses those stream classes; it lives in this package
 * to attach them to an accepted socket. Each connection runs its functions, loaded by class name,
 * in an application of its own. An unknown or failing function is answered with RMTEXCEPT; for an
 * unknown function in the Java protocol the inputs already sent cannot be read, so the connection
 * is then dropped.
 */
public class Dispatcher implements Runnable {

    private static final Logger LOG = Logger.getLogger(Dispatcher.class);
    private final ServerSocket m_server;
    private final Set<Socket> m_connections = ConcurrentHashMap.newKeySet();

    /** Port 0 picks a free port. */
    public Dispatcher(int port) throws IOException {
        m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return m_server.getLocalPort();
    }

    /** Serves in a daemon thread. */
    public Dispatcher start() {
        Thread t = new Thread(this, "dispatcher");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Stops listening and drops the open connections. */
    public void close() throws IOException {
        m_server.close();
        for (Socket s : m_connections) s.close();
    }

    public void run() {
        while (!m_server.isClosed()) {
            try {
                Socket s = m_server.accept();
                m_connections.add(s);
                new Thread(() -> serve(s), "dispatcher-" + s.getPort()).start();
            } catch (IOException e) {
                if (!m_server.isClosed()) LOG.error("accept failed", e);
            }
        }
    }

    private void serve(Socket s) {
        ObApplication app = new ObApplication() {
            public URL getOptionsURL() { return null; }
        };
        ObApplication.addApp(app);
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            in.mark(1);
            boolean java = in.read() == 'D';
            if (!java) in.reset();
            ObDataSocketStream2 st = java ? new WebClientSocketStream(null, null, app) : new WebClientCSSocketStream(null, null, app);
            st.m_socket = s;
            st.m_inputStream = in;
            st.m_outputStream = out;
            Supplier<Object> read = java ? ((WebClientSocketStream) st)::read : ((WebClientCSSocketStream) st)::read;
            Consumer<Object> write = java ? ((WebClientSocketStream) st)::write : ((WebClientCSSocketStream) st)::write;
            String proto = java ? "Java " : "C# ";
            for (Object msg; (msg = read.get()) instanceof ObCallInfo; ) {
                ObCallInfo ci = (ObCallInfo) msg;
                LOG.info(proto + ci.m_operation + " env=" + ci.m_environment + " fn=" + ci.m_functionName + " user=" + ci.m_userId);
                if (ci.m_operation.equals(ObCallInfo.OBCALL_OPEN)) {
                    write.accept(ObCallInfo.createOpenRequest(ci.m_environment, app));
                } else if (ci.m_operation.equals(ObCallInfo.OBCALL_CLOSE)) {
                    write.accept(ci);
                    return;
                } else if (ObFunction.loadFunction(ci.m_functionName, true, false, app) == null) {
                    remoteException(out, "Function " + ci.m_functionName + " was not found");
                    if (java) return;
                } else {
                    if (!java) write.accept(ci); // C#: the call is accepted before the inputs come
                    ObFncParameter p = (ObFncParameter) read.get();
                    app.m_callMgr.obCallFunction(p, ci.m_functionName, "Function", "Java", "");
                    if (!p.getCallStatus()) {
                        remoteException(out, "Function " + ci.m_functionName + " failed");
                        continue;
                    }
                    write.accept(ci);
                    write.accept(p);
                    st.resetOutputStream();
                }
            }
        } catch (Throwable e) {
            LOG.error("connection failed", e);
        } finally {
            ObApplication.removeApp();
            app.clearReferences();
            m_connections.remove(s);
        }
    }

    /** RMTEXCEPT header and text, fields as the streams read them. */
    private static void remoteException(DataOutputStream out, String text) throws IOException {
        for (String f : new String[] {"RMTEXCEPT", text}) {
            byte[] b = f.getBytes(StandardCharsets.UTF_8);
            out.writeInt(Integer.reverseBytes(b.length));
            out.write(b);
        }
        out.flush();
    }

    /** Listens on the port of system property dispatcher.port (default: a free one) until killed. */
    public static void main(String[] args) throws IOException {
        BasicConfigurator.configure();
        Dispatcher d = new Dispatcher(Integer.getInteger("dispatcher.port", 0));
        System.out.println("Dispatcher listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + d.getPort());
        d.run();
    }
}
