package com.renvabex.webplex;

import GarriLia.ObFunction.ObApplication;

import com.cmfirstgroup.webclient.util.WebResourceInfo;
import com.cmfirstgroup.webclient.util.WebResponse;
import com.cmfirstgroup.webclient.util.WebSession2;
import com.renvabex.webclient.WebClientApp;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.concurrent.Semaphore;

/**
 * One browser session running an application. The functions it runs suspend by throwing
 * WebUnwindThrow; their frames are kept on a stack in user storage (WebSession2.UsrStg_STACK),
 * the top one being displayed. Callers hold getSemaphore() while they drive the session.
 */
public class WebSession extends WebClientApp
{
    /** Wraps what a function threw while the session launched or resumed it. */
    public static class WebClientRunException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public WebClientRunException(Throwable cause)
        {
            super(cause);
        }
    }

    private final Semaphore m_semaphore = new Semaphore(1);
    private final String m_sessionId;
    private boolean m_launched;
    private boolean m_cleanedUp;
    private WebPanel m_cloudPanel;

    /**
     * The class loader, resource loader and user-class exception list are accepted for the front
     * ends' sake but not used: the options file is found as WebApplicationResourceSet.Load does.
     */
    public WebSession(ClassLoader loader, ResourceLoader resLoader, String propFile,
                      WebResourceInfo resInfo, String sessionId, String userClassExceptionList)
    {
        super(propFile, resInfo);
        m_sessionId = sessionId;
    }

    /** A binary semaphore, free at creation. */
    public Semaphore getSemaphore()
    {
        return m_semaphore;
    }

    public String getSessionID()
    {
        return m_sessionId;
    }

    /**
     * Runs the entry function (with a new frame stack) until it finishes or suspends on a page.
     * @throws WebClientRunException wrapping anything else the function throws
     */
    public void launch(String entryFunction, String[] args)
    {
        activate();
        deleteStack();
        m_launched = true;
        try {
            ObApplication.obCallFunction(args, entryFunction, "", this);
        } catch (WebUnwindThrow u) {
            push(u);
        } catch (Throwable t) {
            throw new WebClientRunException(t);
        }
    }

    /** True once launched and no frame is left. */
    public boolean hasCompleted()
    {
        Stack<?> stack = m_cleanedUp ? null : stack(false);
        return m_launched && (stack == null || stack.isEmpty());
    }

    @Override
    public boolean needRender()
    {
        return super.needRender();
    }

    /** Applies the request to the top frame; true when its function must go on (see resume). */
    public boolean userInput(WebRequest request)
    {
        activate();
        WebFrame top = getCurrentFrame();
        return top != null && top.userInput(request);
    }

    /**
     * Pops the top frame and resumes it, then each frame below in turn, until the stack is empty
     * or a frame suspends again: the frames it throws are then pushed.
     * @throws WebClientRunException wrapping anything else a frame throws
     */
    public void resume()
    {
        activate();
        Stack<WebFrame> stack = stack(false);
        try {
            while (stack != null && !stack.isEmpty()) {
                stack.pop().resume();
            }
        } catch (WebUnwindThrow u) {
            push(u);
        } catch (Throwable t) {
            throw new WebClientRunException(t);
        }
    }

    /** Renders the top frame's panel; public for the servlet front end. */
    @Override
    public void renderResponse(WebRequest request, WebResponse response)
    {
        activate();
        super.renderResponse(request, response);
    }

    /** Forgets the frames and releases the application's references; later calls do nothing. */
    public void cleanUp()
    {
        if (m_cleanedUp)
            return;
        m_cleanedUp = true;
        m_cloudPanel = null;
        deleteStack();
        clearReferences();
        unactivate();
    }

    /** Prints one line per frame, top first, or "Empty stack". */
    public void dumpStack(OutputStream out)
    {
        PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        Stack<WebFrame> stack = m_cleanedUp ? null : stack(false);
        if (stack == null || stack.isEmpty()) {
            w.println("Empty stack");
        } else {
            for (int i = stack.size() - 1; i >= 0; i--)
                w.println(stack.get(i));
        }
        w.flush();
    }

    /** Run option webclient.cloudmode is "true" or "YES", in any case. */
    public boolean isCloudMode()
    {
        String v = m_runOptions.getProperty("webclient.cloudmode");
        return v != null && (v.trim().equalsIgnoreCase("true") || v.trim().equalsIgnoreCase("YES"));
    }

    /**
     * Makes panel (a cloud child, see getCloudChild) the one that receives input and is
     * rendered, by putting its frame on top; null only forgets the previous cloud panel.
     */
    public void setCloudPanel(Object panel)
    {
        m_cloudPanel = (WebPanel) panel;
        pushCloudFrame();
    }

    /**
     * Moves the cloud panel's frame to the top. A panel without a frame on the stack gets none: its
     * function has ended, or waits in a frame of its own for a child that it called.
     */
    public void pushCloudFrame()
    {
        Stack<WebFrame> stack = stack(false);
        if (m_cloudPanel == null || stack == null)
            return;
        for (WebFrame f : stack) {
            if (f instanceof PlexPanelFrame && ((PlexPanelFrame) f).getPanel() == m_cloudPanel) {
                stack.remove(f);
                stack.push(f);
                return;
            }
        }
    }

    /**
     * Pushes the frames of an unwind chain, outermost first, so the innermost ends on top. In cloud
     * mode each panel shown becomes a cloud child, which a later request names by its pnlid.
     */
    private void push(WebUnwindThrow u)
    {
        Stack<WebFrame> stack = stack(true);
        for (WebUnwindThrow t = u; t != null; t = t.getInner()) {
            if (t.getFrame() != null)
                stack.push(t.getFrame());
            if (t.getFrame() instanceof PlexPanelFrame && isCloudMode()) {
                WebPanel panel = ((PlexPanelFrame) t.getFrame()).getPanel();
                if (getCloudChild(panel.getPanelID()) == null)
                    addCloudChild(panel);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Stack<WebFrame> stack(boolean create)
    {
        Stack<WebFrame> stack = (Stack<WebFrame>) getFromUserStorage(WebSession2.UsrStg_STACK);
        if (stack == null && create) {
            stack = new Stack<WebFrame>();
            setToUserStorage(WebSession2.UsrStg_STACK, stack);
        }
        return stack;
    }
}
