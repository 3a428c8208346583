/*
 * Connects to a remote debugging tool over a TCP socket and runs a line-based command loop,
 * dispatching each line by its prefix. Motion and key commands resolve a widget by unique name
 * through the activity's load view, rebuild the event and post it to the UI thread via the inner
 * Runnable classes. DumpXml writes a widget's or data provider's XML to the socket. Break and
 * Remove edit a breakpoint list, and Continue wakes a thread waiting on the shared monitor.
 * Leaving the loop by quit, end of stream or a failed response closes the socket, clears the
 * breakpoints and releases every waiter on the monitor.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * run() blocks on socket reads and on Thread.sleep between replayed events, so calling it on the
 * UI thread would stall the UI; every view dispatch is handed over through runOnUiThread instead.
 */
public class DebuggerThread implements Runnable 
{
    /**
     * Static, so all instances share whichever activity the latest constructor or setActivity
     * stored. run() casts it to RFActivityInterface for every lookup, so the activity must
     * implement that interface.
     */
    protected static Activity sActivity = null;
    /**
     * Down time of the latest ACTION_DOWN received; it is passed to every later MotionEvent.obtain
     * so the events of one gesture share a single down time.
     */
    protected long mDownTime = 0;
    /**
     * Tool-supplied time of the last dispatched event; 0 means none yet, which skips the replay
     * delay before the first event.
     */
    protected long mLastEventTime = 0;
    /**
     * Breakpoints added by Break and removed by Remove; the list is cleared when the command loop
     * exits.
     */
    protected List<ActionReference> mBreakpoints;
    /**
     * Monitor for breakpoint waits: Continue calls notify to wake one waiting thread, and loop
     * exit calls notifyAll to release all of them.
     */
    protected Object mBreakpointWaitObject;

    public final String TAG = "DebuggerThread";

    // debugger commands
    public static final String DUMP_XML = "DumpXml";
    public static final String SEND_MOTION_EVENT = "SendMotionEvent";
    public static final String GET_WIDGET_RECT = "GetWidgetRect";
    public static final String SEND_KEY_EVENT = "SendKeyEvent";
    public static final String BREAK = "Break";
    public static final String REMOVE_BREAK = "Remove";
    public static final String LIST_BREAK = "ListBreak";
    public static final String CONTINUE = "Continue";
    public static final String ROTATE_LANDSCAPE = "RotateLandscape";
    public static final String ROTATE_PORTRAIT = "RotatePortrait";
    public static final String QUIT = "quit"; 

    public final int MAX_COMMAND_SIZE = 1024;

    
    /**
     * Carries a key event to the UI thread, where run() hands it to the view's dispatchKeyEvent.
     */
    public class DispatchKeyEvent implements Runnable
    {
        public DispatchKeyEvent(View view, KeyEvent evt)
        {
            mView = view;
            mEvent = evt;
        }

        public void run()
        {
            mView.dispatchKeyEvent(mEvent);
        }

        protected View mView;
        protected KeyEvent mEvent;
    }

    /**
     * Carries a touch event to the UI thread, where run() hands it to the view's
     * dispatchTouchEvent.
     */
    public class DispatchMotionEvent implements Runnable
    {
        public DispatchMotionEvent(View view, MotionEvent evt)
        {
            mView = view;
            mEvent = evt;
        }

        public void run()
        {
            mView.dispatchTouchEvent(mEvent);
        }

        protected View mView;
        protected MotionEvent mEvent;
    }

    /**
     * Breakpoint entry; Remove matches entries on the two reference strings, and the resolved
     * action is stored alongside them.
     */
    protected class ActionReference
    {
        public ActionReference(String objectReference, String actionReference, RFAction action)
        {
            mObjectReference = objectReference;
            mActionReference = actionReference;
            mAction = action;
        }

        public RFAction mAction;
        public String mObjectReference;
        public String mActionReference;
    }

    /**
     * constructor
     * 
     * @param activity Activity owner of this thread
     */
    public DebuggerThread(Activity activity)
    {
        // Assigns the shared static field, replacing the activity that any other instance was
        // using.
        sActivity = activity;
        mBreakpoints = new ArrayList<ActionReference>();
        mBreakpointWaitObject = new Object();
    }

    /**
     * synchronized locks only this instance, while the field it writes is static and shared.
     */
    public synchronized void setActivity(Activity activity)
    {
        sActivity = activity;
    }

    /**
     *  write a response code back to the debugger server
     * 
     * @param bwDebugger BufferedWriter connected to the debugging tool
     * @param response String
     * @return boolean true if the response was sent
     */
    public boolean sendResponse(BufferedWriter bwDebugger, String response)
    {
        boolean bSent = false;
        // Logged at error level for every response, including success messages.
        Log.e(TAG, response);

        try 
        {
            // Writes response.length() + 1 characters so the appended linefeed is included, making
            // each response one linefeed-terminated line, the same framing used for commands.
            bwDebugger.write(response + "\n", 0, response.length() + 1);
            // Flushing at once keeps the buffer empty, so raw writes to the socket's OutputStream
            // elsewhere in run() cannot overtake a pending response.
            bwDebugger.flush();
            bSent = true;
        } catch (IOException e1) 
        {
            Log.e(TAG, "failed to send error back to server");
        }
        // False signals that the connection is unusable; each caller in run() then breaks out of
        // the loop into the cleanup.
        return bSent;
    }

    private void closeSocket(Socket socket)
    {
        // Null when the Socket constructor itself failed.
        if (socket == null)
            return;
        try
        {
            socket.close();
        } catch (IOException e)
        {
            Log.e(TAG, "failed to close debugger connection");
        }
    }

    /**
     * Connects to the debugger server and processes its commands until told to quit
     * or the connection fails.
     */
    public void run()
    {
        BufferedReader brDebugger;
        BufferedWriter bwDebugger;
        InputStream is;
        OutputStream os;
        Socket socket = null;

        // hostAndPort is of form endpoint:port, e.g. localhost:8080, or just endpoint which assumes port 80
        String hostAndPort = Config.getDebuggerAddress();
        // Splits at the first colon: "localhost:8080" gives host "localhost" and port 8080, while
        // "localhost" alone keeps port 80. A non-numeric port makes parseInt throw before any
        // connection is attempted.
        int ichColon = hostAndPort.indexOf(':');
        String host;
        int port = 80;
        if (ichColon != -1)
        {
            host = hostAndPort.substring(0, ichColon);
            port = Integer.parseInt(hostAndPort.substring(ichColon+1));
        }
        else
        {
            host = hostAndPort;
        }

        try 
        {
            // Blocks until the connection succeeds or fails; both streams are then wrapped as
            // UTF-8 text.
            socket = new Socket(host, port);
            
            is = socket.getInputStream();
            brDebugger = new BufferedReader(new InputStreamReader(is, "utf-8"));
            os = socket.getOutputStream();
            bwDebugger = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
        } catch (IOException e1) 
        {
            Log.e(TAG, "IOException connecting to " + host + ":" + port);
            closeSocket(socket);
            return;
        }

        for (;;)
        {
            // remote tool should send command lines of the form cmd:param-value,param-value, etc. and
            // then terminate each command line with a linefeed character
            String cmdWithParams;
            try 
            {
                // Blocks until a full linefeed-terminated line arrives.
                cmdWithParams = brDebugger.readLine();   
            } catch (IOException e1) 
            {
                Log.e(TAG, "IOException connecting to " + host + ":" + port);
                closeSocket(socket);
                return;
            }

            // end of stream: the debugger closed the connection
            if (cmdWithParams == null)
                break;

            // Commands are matched by prefix in this order; a line that matches no branch is
            // skipped without any reply.
            if (cmdWithParams.startsWith(SEND_MOTION_EVENT)) // send a touch event to the app
            {
                // cmd-param1-value,param2-value,...
                String itemString = cmdWithParams.substring(cmdWithParams.indexOf(':')+1);
                // Everything after the first colon is split on commas; with no colon, indexOf
                // gives -1 and the whole line is split. For
                // "SendMotionEvent:btn,0,1000,10,20,0,0,320,480", params are btn, action 0
                // (ACTION_DOWN), time 1000, x 10, y 20, then x1 0, y1 0, x2 320, y2 480.
                String params[] = itemString.split(",");
                if (params.length < 9)
                {
                    if (!sendResponse(bwDebugger, "ERROR: malformed command " + cmdWithParams))
                        break;
                    continue;
                }
                String widgetReference = params[0];
                int action;
                long eventTime;
                float x, y, x1, y1, x2, y2;
                try
                {
                    action = Integer.parseInt(params[1]);
                    eventTime = Long.parseLong(params[2]);
                    x = Float.parseFloat(params[3]);
                    y = Float.parseFloat(params[4]);
                    x1 = Float.parseFloat(params[5]);
                    y1 = Float.parseFloat(params[6]);
                    x2 = Float.parseFloat(params[7]);
                    y2 = Float.parseFloat(params[8]);
                } catch (NumberFormatException e)
                {
                    if (!sendResponse(bwDebugger, "ERROR: malformed command " + cmdWithParams))
                        break;
                    continue;
                }

                // get the widget for this name
                RFWidget widget = ((RFActivityInterface)sActivity).getLoadView().getMainWidget().resolveUniqueName(widgetReference);
                
                // Recorded before the widget lookup, so a down event still sets the down time even
                // when the widget is not found.
                if (action == MotionEvent.ACTION_DOWN)  mDownTime = eventTime;

                // send the event to the widget in the screen
                if (widget == null)
                {
                    // send error back
                    if (!sendResponse(bwDebugger, "ERROR: failed to find widget for reference " + widgetReference))
                        break;
                }
                else
                {
                    // Each coordinate passes through two scaleSize calls: first with the tool's
                    // pair (x1,x2 or y1,y2) and the widget frame's origin and size, then from the
                    // frame to the view's left or top and its measured width or height.
                    CGRect frame = widget.getFrame();
                    // ok scale the values and get the widgets current frame
                    x1 = Utility.scaleSize(x, x1, x2, frame.origin.x, frame.size.width);
                    x = Utility.scaleSize(x1, frame.origin.x, frame.size.width, widget.getView().getLeft(), widget.getView().getMeasuredWidth());

                    y1 = Utility.scaleSize(y, y1, y2, frame.origin.y, frame.size.height);
                    y = Utility.scaleSize(y1, frame.origin.y, frame.size.height, widget.getView().getTop(), widget.getView().getMeasuredHeight());
                    int metaState = 0;

                    // sleep until the next event time
                    if (mLastEventTime > 0)
                    {
                        try {
                            // Replays the tool's timing: a last event at 1000 and this one at 1250
                            // gives a 250 ms sleep, and an earlier time clamps to 0. An interrupt
                            // just ends the wait early.
                            Thread.sleep(Math.max(0, eventTime - mLastEventTime));
                        } catch (InterruptedException e) {

                        }
                    }
                    // Arguments are down time, event time, action, x, y, pressure 1.0, size 0.5,
                    // meta state, x and y precision 1.0, device id 0 and edge flags 0.
                    MotionEvent event = MotionEvent.obtain(mDownTime, eventTime, action, x, y, 
                            1.0f, 0.5f, metaState, 1.0f, 1.0f, 0, 0);
                    // Views must be touched on the UI thread, so the event is queued there; the
                    // reply below is sent once it is queued, not after it has been handled.
                    sActivity.runOnUiThread(new DispatchMotionEvent(widget.getView(), event));
                    // queue the event for the view
                    mLastEventTime = eventTime;
                    if (!sendResponse(bwDebugger, "motion event sent"))
                        break;
                }
            }
            else if (cmdWithParams.startsWith(SEND_KEY_EVENT)) // send a key event to the app
            {
                // cmd-param1-value,param2-value,...
                String itemString = cmdWithParams.substring(cmdWithParams.indexOf(':')+1);
                String params[] = itemString.split(",");
                // Key commands need widget, action, event time and key code, for example
                // "SendKeyEvent:btn,0,2000,66".
                if (params.length < 4)
                {
                    if (!sendResponse(bwDebugger, "ERROR: malformed command " + cmdWithParams))
                        break;
                    continue;
                }
                String widgetReference = params[0];

                // get the widget for this name
                RFWidget widget = ((RFActivityInterface)sActivity).getLoadView().getMainWidget().resolveUniqueName(widgetReference);

                // send the event to the widget in the screen
                if (widget == null)
                {
                    // send error back
                    if (!sendResponse(bwDebugger, "ERROR: failed to find widget for reference " + widgetReference))
                    {
                        break;
                    }
                }
                else
                {
                    // Numbers are parsed only after the widget resolves, so an unknown widget is
                    // reported even when the numbers are malformed.
                    int action;
                    long eventTime;
                    int keyCode;
                    try
                    {
                        action = Integer.parseInt(params[1]);
                        eventTime = Long.parseLong(params[2]);
                        keyCode = Integer.parseInt(params[3]);
                    } catch (NumberFormatException e)
                    {
                        if (!sendResponse(bwDebugger, "ERROR: malformed command " + cmdWithParams))
                            break;
                        continue;
                    }
                    // sleep until the next event time
                    try {
                        // Same timing replay as for motion events, written as one conditional:
                        // there is no sleep before the first event.
                        Thread.sleep(mLastEventTime > 0 ? Math.max(0, eventTime - mLastEventTime) : 0);
                    } catch (InterruptedException e) {

                    }
                    // queue the event for the view
                    KeyEvent event = new KeyEvent(action, keyCode);

                    // new KeyEvent(action, keyCode) carries no times; the event time only drives
                    // the delay and mLastEventTime.
                    sActivity.runOnUiThread(new DispatchKeyEvent(widget.getView(), event));
                    mLastEventTime = eventTime;
                    if (!sendResponse(bwDebugger, "key event sent"))
                    {
                        break;
                    }
                }
            }
            else if (cmdWithParams.startsWith(DUMP_XML)) // dump object hierarchy
            {
                // cmd:param1-value
                String itemString = cmdWithParams.substring(cmdWithParams.indexOf(':')+1);
                // Only params[0] is used; with no colon, the whole line becomes the name.
                String params[] = itemString.split(",");
                String widgetReference = params[0];
                Object widget = null;
                // get the widget for this name from RFML
                RFActivityInterface qaActivity = (RFActivityInterface)sActivity;
                widget = qaActivity.getLoadView().getMainWidget().resolveUniqueName(widgetReference);
                if (widget != null)
                {
                    // The XML goes straight to the raw OutputStream, bypassing the writer;
                    // getBytes uses the platform default charset, and no linefeed is appended.
                    String outString = ((RFWidget)widget).toXML(0, true);
                    byte bytes[] = outString.getBytes();
                    try 
                    {
                        os.write(bytes);
                    } catch (IOException e) 
                    {
                        Log.e(TAG, "failed to write XML back to debug server");
                        closeSocket(socket);
                        return;
                    }
                }
                else
                {
                    // the item is not a widget, try it as a data provider
                    widget = qaActivity.getLoadView().findDataProvider(widgetReference);
                    // A name that does not resolve to a widget is retried as a data provider
                    // before an error is sent.
                    if (widget != null)
                    {
                        String outString = ((RFDataProvider)widget).toXML(0, true);
                        byte bytes[] = outString.getBytes();
                        try 
                        {
                            os.write(bytes);
                        } catch (IOException e) 
                        {
                            if (!sendResponse(bwDebugger, "failed to write XML back to debug server"))
                                break;
                        }
                    }
                    else // ok send error
                    {
                        if (!sendResponse(bwDebugger, "failed to find widget or data provider named " + widgetReference))
                            break;
                    }
                }
            }
            else if (cmdWithParams.startsWith(BREAK)) // break at this action
            {
                String itemString = cmdWithParams.substring(cmdWithParams.indexOf(':')+1);
                String params[] = itemString.split(",");
                // Break needs an object name and an action name, for example "Break:btn,onClick".
                if (params.length < 2)
                {
                    if (!sendResponse(bwDebugger, "ERROR: malformed command " + cmdWithParams))
                        break;
                    continue;
                }
                String objectReference = params[0];
                String actionReference = params[1];

                // get the object for the named reference from RFML
                RFActivityInterface qaActivity = (RFActivityInterface)sActivity;
                RFWidget widget = qaActivity.getLoadView().getMainWidget().resolveUniqueName(objectReference);
                if (widget != null)
                {
                    RFAction action = widget.findAction(actionReference);
                    // The action is looked up on the widget and stored with both names so that
                    // Remove can match it later.
                    mBreakpoints.add(new ActionReference(objectReference, actionReference, action));

                    // TODO: now add hook in the app to call when this object is arrived at
                    // POSSIBLE: WE CALL "WAIT" ON AN OBJECT MONITOR, AND THE RUN ON UI THREAD TICKLES A COOKIE?
                }
                else
                {
                    // not a widget, try data
                    RFDataProvider dataProvider = qaActivity.getLoadView().findDataProvider(objectReference);
                    if (dataProvider != null) // got it!
                    {
                        RFAction action = dataProvider.findAction(actionReference);
                        // On the data-provider path a breakpoint is stored only when the action
                        // exists; otherwise an error is reported.
                        if (action != null)
                            mBreakpoints.add(new ActionReference(objectReference, actionReference, action));
                        else if (!sendResponse(bwDebugger, "failed to find action " + actionReference + " in " + objectReference))
                            break;
                        
                    }
                    else
                    {
                        // ok send error back
                        String message = "failed to find widget or data provider named " + objectReference;
                        Log.e(TAG, message);
    
                        try 
                        {
                            // This error goes out as raw bytes without a linefeed, unlike
                            // sendResponse, and a failed write ends the loop.
                            os.write(message.getBytes());
                        } catch (IOException e) 
                        {
                            Log.e(TAG, "failed to send error back to server");
                            break;
                        }
                    }
                }
            }
            else if (cmdWithParams.startsWith(REMOVE_BREAK)) // clear breakpoint at this action
            {
                String itemString = cmdWithParams.substring(cmdWithParams.indexOf(':')+1);
                String params[] = itemString.split(",");
                if (params.length < 2)
                {
                    if (!sendResponse(bwDebugger, "ERROR: malformed command " + cmdWithParams))
                        break;
                    continue;
                }
                String objectReference = params[0];
                String actionReference = params[1];
                ActionReference breakRef = null;
                // find the item in breakpoints
                for (Iterator<ActionReference> iter = mBreakpoints.iterator(); iter.hasNext(); )
                {
                    ActionReference ref = iter.next();
                    // Matches on both names and stops at the first match; since Break never checks
                    // for duplicates, each repeated Break needs its own Remove.
                    if (ref.mObjectReference.equals(objectReference) && ref.mActionReference.equals(actionReference))
                    {
                        breakRef = ref;
                        break;
                    }
                }
                // Success sends no reply; only a missing breakpoint produces a response.
                if (breakRef != null)
                {
                    mBreakpoints.remove(breakRef);
                }
                else
                    if (!sendResponse(bwDebugger, "failed to find breakpoint at reference " + objectReference + ":" + actionReference))
                        break;
            }
            else if (cmdWithParams.startsWith(CONTINUE)) // resume from a breakpoint
            {
                synchronized (mBreakpointWaitObject)
                {
                    // notify wakes at most one thread waiting on the monitor; with none waiting,
                    // the call has no effect.
                    mBreakpointWaitObject.notify();
                }
            }
            else if (cmdWithParams.startsWith(QUIT)) // quit debugging
            {
                // Matched case-sensitively against lowercase "quit".
                break;
            }
        }

        // Reached on quit, on end of stream, or when a response write fails inside the loop.
        closeSocket(socket);

        // clear all breakpoints and release anything waiting on one
        mBreakpoints.clear();
        synchronized (mBreakpointWaitObject)
        {
            // notifyAll releases every thread still waiting, since no Continue can arrive once the
            // connection is closed.
            mBreakpointWaitObject.notifyAll();
        }
    }
}
