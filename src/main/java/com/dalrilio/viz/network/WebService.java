/*
 * Queues HTTP network operations and hands them to a shared cached thread pool. Each static
 * makeRequest overload constructs a WebService to lazily create the shared queue, pending table
 * and pool, builds a NetworkOperation and enqueues it. A background thread drains the queue into
 * the pool and waits on a monitor while it is empty. Enqueueing an operation equal to one already
 * queued or pending adds its handlers to the existing one; pending operations stay listed per URL
 * until completeRequest removes them. stop() cancels queued work, ends the thread for good and
 * calls WebServiceHelper.shutdown().
 */
package com.dalrilio.viz.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.handlers.ReadResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebService {
	
	/**
	 * Result codes: SUCCESS is 0, EXCEPTION 1 and FATAL 2, while SUCCESS_PATCH sits apart at 10.
	 */
	public static final int SUCCESS = 0;
	public static final int EXCEPTION = SUCCESS + 1;
	public static final int FATAL = EXCEPTION + 1;
	public static final int SUCCESS_PATCH = SUCCESS + 10;
	
	public static final int MAX_THREADS = 10;
	
	protected static final String TAG = "WebService";
	
	/**
	 * Static, so every WebService instance shares one queue and one table; the table maps a URL to
	 * operations enqueued for it and not yet completed.
	 */
	private static NetworkQueue s_networkQueue = null;
	private static HashMap<String, List<NetworkOperation>> s_pendingTable;
	
	public static String DALRILIO_API_AUTHORITY = "api.appservice.example";
	public static String DALRILIO_LOG_AUTHORITY = "log.appservice.example";
	public static String GET_CONFIG_XML_PATH = "v2/Application/GetConfigXML.api";
	public static String GET_LOG_XML_PATH = "v2/Application/LogActions.api";
	public static String HTTP = "http";
	public static String HTTPS = "https"; 
	public static String APPLICATION_CODE = "applicationcode";
	
	/**
	 * A cached pool creates threads as needed, so the number of requests running at once is not
	 * capped here.
	 */
	protected static ExecutorService sPool = null;
	
    public class DoNothingHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg){
    		// Do nothing.
    	}
    }
    
	/**
     * Queue for holding all of the NetworkRequests
     */
    private class NetworkQueue {
        protected ConcurrentLinkedQueue<NetworkOperation> m_queue = new ConcurrentLinkedQueue<NetworkOperation>();
        protected AtomicBoolean m_stopThread = new AtomicBoolean(false);
        /**
         * Set to true once the processing thread first reaches its wait and never cleared;
         * resumeThread only notifies after that.
         */
        protected AtomicBoolean m_locked = new AtomicBoolean(false);
        protected Object m_monitor = new Object();
        protected ProcessingThread mProcessingRunnable = new ProcessingThread();
        protected Thread m_processingThread = new Thread(mProcessingRunnable);
        private static final String TAG = "NetworkQueue";

        /**
         * Starts the processing thread, then polls its state every 50 ms until it is waiting,
         * giving up after 1000 ms so construction does not block much longer than that.
         */
        public NetworkQueue() {
            m_processingThread.start();
            
            // Hokey busy wait to ensure the processing thread is ready.
            int maxWait = 1000;
            int waitTime = 0;
            while(Thread.State.WAITING != m_processingThread.getState()) {
                if (waitTime < maxWait) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                        /* ignore and keep waiting */
                    }
                    waitTime += 50;
                } else {
                    /* Something went wrong but still start the app */
                    break;
                }
            }
        }

		/**
         * Adds the operation to the list of pending requests. If the operation is
         * already in the queue, it adds the op's handler to the in-queue operation.
         * 
         * @param operation
         */
		public synchronized void enqueue(NetworkOperation operation) {
			
			//First check if the operation is already in the queue.
			Iterator<NetworkOperation> iter = m_queue.iterator();
			// First pass covers operations not yet handed to the pool; an equal one takes the new
			// handlers and the new operation is dropped, so the request is made once and all
			// handlers are served.
			while (iter.hasNext())
			{
				NetworkOperation candOperation = iter.next();
				if (candOperation.equals(operation))
				{
					candOperation.addHandlers(operation.getHandlers());
					return;
				}
			}

			// Second pass covers operations already handed to the pool but not yet completed; the
			// new handlers are merged and the existing operation is queued again if it has left
			// the queue, so it is executed again.
			List<NetworkOperation> requestsForUrl = s_pendingTable.get(operation.getURL());
            if (requestsForUrl != null) {
            	Iterator<NetworkOperation> itr = requestsForUrl.iterator();
            	while(itr.hasNext()){
            		NetworkOperation candOperation = itr.next();
            		if(candOperation.equals(operation)){
               			candOperation.addHandlers(operation.getHandlers());
            			// If candOperation is no longer in the m_queue, put it back at the end
               			if (!m_queue.contains(candOperation))
               			{
	            			m_queue.add(candOperation);
	            			resumeThread();
               			}
            			return;
            		}
            	}
            	
        		// The URL already has pending operations but none equal to this one, so it is
        		// recorded and queued as a new request.
        		requestsForUrl.add(operation);
    			m_queue.add(operation);
    			resumeThread();
    			return;
        	} else {
            	// First operation for this URL, so a new list is started for it in the table.
            	List<NetworkOperation> newRequestsForUrl = new ArrayList<NetworkOperation>();
            	newRequestsForUrl.add(operation);
            	s_pendingTable.put(operation.getURL(), newRequestsForUrl);
    			m_queue.add(operation);
    			resumeThread();
    			return;
        	}
        }
        
        /**
         * Removes the URL key once its list is empty, so the table does not keep empty lists; a
         * missing list is only logged.
         */
        public synchronized void removePendingRequest(NetworkOperation operation) {
        	List<NetworkOperation> requestsForUrl = s_pendingTable.get(operation.getURL());
        	
        	if (requestsForUrl == null) {
        		Log.e(TAG, "attempting to remove non-existent pending request for " + operation.getURL());
        	} else {
        		requestsForUrl.remove(operation);
        		if (requestsForUrl.isEmpty())
        			s_pendingTable.remove(operation.getURL());
        	}
        }
        
        /**
         * Stop the network thread. This is permanent!
         */
        public final void stopQueue() {
            // The flag is set first so the thread exits, queued operations are then cancelled, and
            // the thread is woken so it sees the flag at once rather than after its timed wait.
            m_stopThread.set(true);
            reset();
            resumeThread();
        }

        private final void resumeThread() {
            // If this check fails, the thread still notices new items when its one-second timed
            // wait ends.
            if (Thread.State.WAITING == m_processingThread.getState() && m_locked.get()) {
                synchronized(m_monitor) {
                    m_monitor.notify();
                }
            }
        }

        /**
         * Operations are cancelled but left in the queue, so the processing thread still takes
         * them off and submits them to the pool.
         */
        public final void reset() {
            // Cancel existing ops. 
        	Iterator<NetworkOperation> iter = m_queue.iterator();
        	while (iter.hasNext())
        	{
        		NetworkOperation item = iter.next();
                item.cancel();
        	}
        }

        @Override
        public void finalize() {
            // Stops the queue if this object is garbage collected.
            stopQueue();
        }
        
        class ProcessingThread implements Runnable {
        	
            @Override
            public void run() {
                while (!m_stopThread.get()) {
                    while(!m_queue.isEmpty()) {
                        // Peek, execute, then poll keeps the operation visible in the queue while
                        // it is submitted, so an equal request arriving meanwhile can still merge
                        // into it.
                        NetworkOperation currentOperation = m_queue.peek();
                        sPool.execute(currentOperation);
                        m_queue.poll();
                        // Checked after each submission so a stop request discards what is left
                        // and ends the thread.
                        if(m_stopThread.get()) {
                            m_queue.clear();
                            return;
                        }
                    }
                    try {
                        // Waits at most one second per pass and rechecks the queue and stop flag,
                        // so a missed notify delays work by no more than that.
                        m_locked.set(true);
                        synchronized(m_monitor) {
                            while(m_queue.isEmpty() && !m_stopThread.get()) {
                                m_monitor.wait(1000);
                            }
                        }
                    } catch (InterruptedException e) {
                        // Ignore, go to the next loop and check
                        // everything again.
                    }
                }
            }
        }
    }
	
	/**
	 * Each static is created only when null, so repeated construction reuses one queue, table and
	 * pool; the makeRequest overloads construct a WebService only for this effect.
	 */
	public WebService() {
		if (null == s_networkQueue)
			s_networkQueue = new NetworkQueue();
		
		if (null == s_pendingTable)
			s_pendingTable = new HashMap<String, List<NetworkOperation>>();

		if (null == sPool)
			sPool = Executors.newCachedThreadPool();
	}
	
	/**
	 * Shorthand for a GET with no credentials, no body and doReadString false.
	 */
	public static void makeRequest(String strUrl, Handler handler)
	{
		WebService.makeRequest(strUrl, false, handler);
		return; 	
	}
	
	public static void makeRequest(String strUrl, boolean fUsePost, Handler handler)
	{
		WebService.makeRequest(strUrl, null, null, fUsePost, null, null, false, handler);
		return; 	
	}
	
	public static void makeRequest(String strUrl, String authUsername, String authPassword, boolean fUsePost, String httpBody, String contentType, boolean doReadString, Handler handler)
	{
		new WebService();
		NetworkOperation operation = new NetworkOperation(strUrl, authUsername, authPassword, handler);
		
        if (fUsePost)
        {
        	operation.usePost();
        	operation.setBody(httpBody);
        	operation.setContentType(contentType);
        }
        
        // Set on every operation built here; body and content type are set only when posting.
        operation.doReadString = doReadString; 
		s_networkQueue.enqueue(operation);
		
		return; 
	}
	
	public static void makeRequest(Uri uri, Handler handler)
	{
		WebService.makeRequest(uri, false, handler);
		return; 	
	}
	
	public static void makeRequest(Uri uri, boolean fUsePost, Handler handler)
	{
		WebService.makeRequest(uri, null, null, fUsePost, null, null, handler);
		return; 	
	}
	
	/**
	 * Unlike the String variant, doReadString is not set here.
	 */
	public static void makeRequest(Uri uri, String authUsername, String authPassword, boolean fUsePost, String httpBody, String contentType, Handler handler)
	{
		new WebService();
		Log.d("WebService", "makeRequest URL = "+uri.toString());
		
		NetworkOperation operation = new NetworkOperation(uri, authUsername, authPassword, handler);
		
        if (fUsePost)
        {
        	operation.usePost();
        	operation.setBody(httpBody);
        	operation.setContentType(contentType);
        }
        
		s_networkQueue.enqueue(operation);

		return; 	
	}
	
	/**
	 * Synchronized on the WebService class, as is completeRequest, so these two calls do not
	 * overlap.
	 */
	public static synchronized void makeRequest(NetworkOperation operation) 
	{
        new WebService();
		s_networkQueue.enqueue(operation);
	}

	/*
	 * Should only be called after request is complete.
	 * Otherwise there is a race condition in which another identical request can be made and then
	 * immediately removed by the caller who was just informed of completion. 
	 */
	public static synchronized void completeRequest(NetworkOperation operation) 
	{
		s_networkQueue.removePendingRequest(operation);
	}
	
	/**
	 * Builds an HTTPS GET URI from the API authority and config path, adding the trimmed
	 * application code as the applicationcode query parameter; a null appCode throws
	 * NullPointerException at trim().
	 */
	public static void getConfigXML(String appCode, String username, String password, Handler handler)
	{
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(HTTPS);
		uriBuilder.authority(DALRILIO_API_AUTHORITY);
		uriBuilder.path(GET_CONFIG_XML_PATH);
		uriBuilder.appendQueryParameter(APPLICATION_CODE, appCode.trim());
		
		makeRequest(uriBuilder.build(), username, password, false, null, null, handler);
		return;
	}
	
    /**
     * Posts httpBody as text/xml to the log authority, with a new ReadResponseHandler handling the
     * response.
     */
    public static void logXML(String appCode, String username, String password, String httpBody)
    {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(HTTPS);
		uriBuilder.authority(DALRILIO_LOG_AUTHORITY);
		uriBuilder.path(GET_LOG_XML_PATH);		
		uriBuilder.appendQueryParameter(APPLICATION_CODE, appCode.trim());
		
		makeRequest(uriBuilder.build(), username, password, true, httpBody, "text/xml", new ReadResponseHandler());
		return;
    }
	
    public static void stop() {
    	// Queued operations are cancelled before the queue is stopped.
    	clearOutstandingRequests();
    	if (null != s_networkQueue)
    	{
    		synchronized(s_networkQueue)
    		{
    			s_networkQueue.stopQueue();
    			// Clearing the reference means the next makeRequest builds a new queue and
    			// processing thread.
    			s_networkQueue = null;
    		}
    	}
    	WebServiceHelper.shutdown();
    }
    
    /**
     * Does nothing if no queue has been created yet.
     */
    public static void clearOutstandingRequests() {
    	if (null != s_networkQueue)
    		s_networkQueue.reset();
    }
}
