package com.dalrilio.viz.dataproviders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.NetworkOperation;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.xpath.XPath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Internal impl of RFObject
 *
 */
public abstract class RFDataProvider extends RFObject {
	protected static final String TAG = "RFDataProvider";
	protected static final int MAX_ROWS = 32;
	protected RFWidget mParentWidget;
	protected AsyncTask task;

	public RFDataProvider(Activity activity, String id) {
		super(activity, id);
	}// end constructor

	public RFDataProvider copy() throws RFShortcodeException {
		RFDataProvider dataProvider = RFObjectFactory.createDataProvider(mActivity, getName());

		List<TagValue> tagValues = TagValue.copy(getTagValues());

		dataProvider.setTagValues(tagValues);
		dataProvider.setId(getId());
		// The action list is shared by reference, while tag values go through TagValue.copy.
		dataProvider.mActionList = mActionList;

		return dataProvider;
	}

	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox sandbox)
			throws RFShortcodeException {

		set(super.setPropertiesInternal(tagValues, sandbox));

		// Always an empty list, whatever super left unconsumed.
		return new ArrayList<TagValue>();
	}// end method

	public List<TagValue> getPropertiesInternal(List<TagValue> tagValues) {

		get(tagValues);

		return new ArrayList<TagValue>(0);
	}// end method

	/**
	 * @return the xmlData
	 */
	public long getXMLData() {
		// Every xpath accessor treats 0 as "not loaded", so with this value they all take the
		// not-ready branch.
		return 0;
	}// end method

	@Override
	public void updateDependentTargets() {
		// Counted before posting to the UI thread and released at the end of run; the catch sits
		// inside run, so an exception in a target still reaches the decrement.
		getLoadView().incrementActionRefreshCount(getId(), "updateDependentTargets" + hashCode());
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each child is updated and then executed when it auto-loads; reference
					// providers run only after every child has been handled.
					for (Iterator<RFObject> iter = mNotifyChildList.iterator(); iter.hasNext();) {
						RFObject target = iter.next();

						target.update();

						// autoexecute if necessary
						if (target.autoExecute(target.getTagValues())) {
							target.execute(target);
						}// end if
					}// end for

					if (mReferenceProviderList != null) {
						for (Iterator<RFReferenceDataProvider> iter = mReferenceProviderList.iterator(); iter
								.hasNext();) {
							RFReferenceDataProvider referenceProvider = iter.next();

							// this is lite execute
							referenceProvider.execute(RFDataProvider.this);
						}

					}// end if
				} catch (Exception ex) {
					Utility.LogException(TAG, ex);
				}

				// Runnable's own hashCode is not the provider's, so the qualified form is needed;
				// the key must equal the one built at 103 or the refresh count never returns to
				// zero.
				getLoadView().decrementActionRefreshCount(getId(),
						"updateDependentTargets" + RFDataProvider.this.hashCode());
			}
		});
	}// end method

	@Override
	public boolean autoExecute(List<TagValue> tagValues) {
		// Reads only the provider's "auto-load" property, default YES; the tagValues argument is
		// not used.
		return Utility.getBoolean(getStringProperty("auto-load", "YES"));
	}// end method

	@Override
	public boolean executeOnLoad() {
		return Utility.getBoolean(getStringProperty("auto-load", "YES"));
	}// end method

	@Override
	public boolean applyFunction(String functionName, RFPropertiesImpl args) throws RFActionException,
			RFShortcodeException, Exception {
		boolean didSucceed = true;

		// first we apply global functions
		if (!super.applyFunction(functionName, args)) {
			/*
			 * the refresh function executes the data provider again so new
			 * data gets assigned
			 */
			if (functionName.equals("refresh")) {
				try {
					// then we ask the object to execute
					didSucceed = execute(this);
				} catch (Exception ex) {
					Utility.LogException(TAG, ex);
					throw new RFActionException(ex.getMessage());
				}// end catch
			}// end if
			else if (functionName.equals("extract")) {
				RFExtractTask task;

				// fire event before starting extraction
				executeMatchingActionsWithReferenceProviders("extraction-started");

				// <ul><extract archive-path="abc.zip"
				// extraction-path="\"></extract></ul>
				String zipFile = args.getStringProperty("archive-path", "");

				// /mnt/sdcard/android/data/<package>/files
				String extractionFolder = args.getStringProperty("extraction-path", "");

				try {
					// turn rf style paths into java style paths
					zipFile = FileUtility.getFilePath(zipFile, getActivity()) + FileUtility.getFileName(zipFile);

					extractionFolder = FileUtility.getFilePath(extractionFolder, getActivity());

					// done in another thread
					task = new RFExtractTask(this);
					// The return value only reports that extraction started; its result comes
					// later as "extraction-finished" or "extraction-failed".
					task.execute(zipFile, extractionFolder);

				} catch (Exception ex) {
					// fire failed extract action
					executeMatchingActionsWithReferenceProviders("extraction-failed");

					didSucceed = false;
				}// end catch

			}// end else if
			else if (functionName.equals("delete-file")) {
				didSucceed = false;

				String filePath = args.getStringProperty("file-path", "");

				try {
					// path
					String path = FileUtility.getFilePath(filePath, getActivity());

					// file name
					String filename = FileUtility.getFileName(filePath);

					File f = new File(path, filename);

					// False both when the file did not exist and when it could not be deleted.
					didSucceed = f.delete();
				} catch (Exception ex) {
					didSucceed = false;
				}// end catch

			}// end else if
			else {
				didSucceed = false;
			}// end else

		}// end if

		return didSucceed;
	}// end method

	public void setRequestHeaders(NetworkOperation op) {
		Set<Map.Entry<String, RFPropertiesImpl.Property>> keys = mPropertyTable.entrySet();

		// gather tag properties corresponding to request headers
		for (Iterator<Map.Entry<String, RFPropertiesImpl.Property>> iter = keys.iterator(); iter.hasNext();) {

			Map.Entry<String, RFPropertiesImpl.Property> entry = iter.next();

			String key = entry.getKey();

			RFPropertiesImpl.Property property = entry.getValue();

			// Key "request_header.Accept" adds header "Accept". With no dot, indexOf gives -1 and
			// the whole key becomes the name.
			if (key.startsWith("request_header")) {
				// request header suffix
				int ichDot = key.indexOf('.');

				String header = key.substring(ichDot + 1);

				// set header on operation
				op.addRequestHeader(header, property.toString());
			}// end if
		}// end for
	}

	public String addSubmitValues(String httpAddr) throws UnsupportedEncodingException {
		Set<Map.Entry<String, RFPropertiesImpl.Property>> keys = mPropertyTable.entrySet();
		boolean fFirst = true;

		// gather tag properties corresponding to submit values
		for (Iterator<Map.Entry<String, RFPropertiesImpl.Property>> iter = keys.iterator(); iter.hasNext();) {

			Map.Entry<String, RFPropertiesImpl.Property> entry = iter.next();

			String key = entry.getKey();

			RFPropertiesImpl.Property property = entry.getValue();

			// Each "submit_value.name" key adds name=value; only the value is URL-encoded as
			// UTF-8.
			if (key.startsWith("submit_value")) {
				// get the header suffix
				int ichDot = key.indexOf('.');

				// assume its query param since this is get
				String header = key.substring(ichDot + 1);

				// append to the query string
				if (fFirst) {
					httpAddr += "?";
					fFirst = false;
				}// end if
				else {
					httpAddr += "&";
				}// end else

				httpAddr += header + '=' + URLEncoder.encode(property.toString(), "utf-8");
			}// end if
		}// end for

		return httpAddr;
	}// end method

	/**
	 * Returns true when at least one submit value or file attachment was added to op.
	 */
	public boolean getPostSubmitValues(NetworkOperation op) throws UnsupportedEncodingException {

		Set<Map.Entry<String, RFPropertiesImpl.Property>> keys = mPropertyTable.entrySet();

		boolean fParamsExist = false;

		// gather tag properties corresponding to submit values
		for (Iterator<Map.Entry<String, RFPropertiesImpl.Property>> iter = keys.iterator(); iter.hasNext();) {

			Map.Entry<String, RFPropertiesImpl.Property> entry = iter.next();

			String key = entry.getKey();

			RFPropertiesImpl.Property property = entry.getValue();

			if (key.startsWith("submit_value")) {
				// get the suffix which is the header name
				int ichDot = key.indexOf('.');

				// take whats on the right side of the dot
				String header = key.substring(ichDot + 1);

				// add into the list of posted values
				op.addPostValue(header, property.toString());

				fParamsExist = true;
			}// end if

			if (key.startsWith("file_attachments")) {
				// get the suffix which is the header name
				int ichDot = key.indexOf('.');

				// take whats on the right side of the dot
				String header = key.substring(ichDot + 1);

				String filePath = "";

				if (Utility.isFileResource(property.toString())) {
					// resource
					filePath = property.toString().substring("file://".length());
				}// end if
				else {
					// asset
					String path = FileUtility.getFilePath(property.toString(), getActivity());

					String filename = FileUtility.getFileName(property.toString());

					filePath = path + filename;
				}// end else

				// add into the list of attached files
				op.addFileAttachment(header, filePath);

				fParamsExist = true;
			}// end if

		}// end for

		return fParamsExist;
	}// end method

	// context specific version of execute matching actions so we can pass data
	// source provider as well
	protected void executeMatchingActionsWithReferenceProviders(String event) {

		// This provider's own actions run first, then each reference provider's, in registration
		// order.
		executeMatchingActions(event);

		if (mReferenceProviderList != null) {
			for (Iterator<RFReferenceDataProvider> iter = mReferenceProviderList.iterator(); iter.hasNext();) {
				RFReferenceDataProvider referenceProvider = iter.next();

				referenceProvider.executeMatchingActions(event);
			}
		}// end if

	}// end method

	/**
	 * Keeps the text from the first '<' to the last '>', e.g. "xx<a/>\n" becomes "<a/>". With no
	 * '<' or no '>' the substring bounds are invalid and this throws.
	 */
	public static String stripAndroidAssetGarbage(StringBuffer sb) {
		int i = 0, j = sb.length();
		for (; i < j && sb.charAt(i) != '<'; ++i)
			;
		for (--j; j >= 0 && sb.charAt(j) != '>'; --j)
			;

		String newStr = sb.substring(i, j + 1);
		return newStr;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean execute(RFObject callerObject) throws Exception {
		// Fires synchronously on the caller's thread, before any loading starts.
		executeMatchingActionsWithReferenceProviders("load-started");

		// run on the thread pool where available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RFExecuteDataprovider(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callerObject);
		} else {
			new RFExecuteDataprovider(this).execute(callerObject);
		}

		// Always true once the task is scheduled; the real outcome arrives later as "success" or
		// "failed", each followed by "load-finished".
		return true;
	}// end method

	// task that handles the data received from a web request
	private class RFHandleWebData extends AsyncTask<Message, Float, Boolean> {
		protected RFDataProvider mProvider = null;

		public RFHandleWebData(RFDataProvider provider) {
			mProvider = provider;
		}

		@Override
		protected void onProgressUpdate(Float... progress) {
			if (!this.isCancelled()) {
				try {
					// Progress is stored as a property before the "progress" event fires; if that
					// fails, "0" is stored and the event fired again.
					mProvider.setStringProperty("progress", progress[0].toString());
					mProvider.executeMatchingActionsWithReferenceProviders("progress");
				} catch (Exception e) {
					try {
						mProvider.setStringProperty("progress", "0");
						mProvider.executeMatchingActionsWithReferenceProviders("progress");
					} catch (Exception e2) {
						Log.d(TAG, "Can't set the progress for dataprovider " + mProvider.getId());
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(Message... msg) {
			boolean didWeReallySucceed = false;

			// raw text data
			if (msg[0].what == 0 || msg[0].what == 10) {
				String buffer = null;

				if (msg[0].what == 10) {
					 HttpResponse response = (HttpResponse)msg[0].obj;
					 int http_response_code =
					 response.getStatusLine().getStatusCode();
					 setProperty("response-code",
					 String.valueOf(http_response_code));
					 //
					 InputStream stream = null;
					 try {
					 stream = new
					 BufferedInputStream(response.getEntity().getContent());
					 // Success here means only that the entity stream opened; any later failure in
					 // reading or saving resets it.
					 didWeReallySucceed = true;
					 } catch (Exception e2) {
					 }

					InputStream is = stream;
					try {
						int contentLength = (int) response.getEntity().getContentLength();
						String saveToLocation = getStringProperty("save-to-location", null);

						// A file provider streams the body straight to save-to-location and never
						// calls handleData or sets raw-data-response. Without save-to-location
						// nothing is read and the success flag is left as is.
						if (mProvider instanceof RFFileDataProvider) {
							RFFileDataProvider mfileDataProvider = (RFFileDataProvider) mProvider;

							// save to location - filedataprovider
							if (saveToLocation != null) {
								try {
									// path
									String path = FileUtility.getFilePath(saveToLocation, getActivity());

									// file name
									String filename = FileUtility.getFileName(saveToLocation);

									// make path if it doe not exist
									File f = new File(path);
									f.mkdirs();

									// stream to write into the file
									File file = new File(path, filename);
									FileOutputStream fos = new FileOutputStream(file);
									long totalWritten = 0;
									long nextPublish = System.currentTimeMillis() + 1000;
									// data location, save to location
									byte buf[] = new byte[1024];

									while (true) {

										// read a buffer worth of data
										int bytesRead = is.read(buf, 0, buf.length);
										if (bytesRead == -1) {
											// we are done
											break;
										}

										// track writes we have done so far
										totalWritten += bytesRead;

										// Progress is published at most about once a second, plus
										// once when the whole length is written; for example 512
										// of 2048 bytes gives 0.25.
										if (System.currentTimeMillis() > nextPublish
												|| (float) totalWritten / (float) contentLength == 1) {
											publishProgress((float) totalWritten / (float) contentLength);

											nextPublish = System.currentTimeMillis() + 1000;
										}

										// write out as we read in
										fos.write(buf, 0, bytesRead);
									}// end while

									fos.flush();
									fos.close();
								} catch (Throwable t) {
									didWeReallySucceed = false;
									Utility.LogException(TAG, t);
									Log.e(TAG, t.getMessage());
								}// end catch
							}// end
						}// end of if filedataprovider

						// processing, string data
						else {
							// read the thing once
							// TODO: contentLength returns -1 for dynamic pages
							// so getting buffer string length instead
							buffer = (contentLength > 0) ? FileUtility.readToFixedSizeString(is, contentLength) : FileUtility
									.readToString(is);

							// this is a template method
							handleData(buffer);

							// if we are asked to save it then save it
							if (saveToLocation != null) {
								// path, file, data
								saveStringToLocation(saveToLocation, buffer);
							}// end if

							// set the raw data on the data provider
							mProvider.setStringProperty("raw-data-response", buffer);
						}// end else

					}// end try
					catch (Exception ex) {
						didWeReallySucceed = false;
						Utility.LogException(TAG, ex);
						Log.e(TAG, "(patch) handle message failed " + ex.getMessage());
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException ex) {
								Utility.LogException(TAG, ex);
							}
						}

					}// end finally
				} else {
					HttpURLConnection urlConnection = (HttpURLConnection) msg[0].obj;

					// Stays 0 when the status cannot be read, and "response-code" is then set to
					// "0".
					int http_response_code = 0;
					try {
						http_response_code = urlConnection.getResponseCode();
					} catch (IOException e) {
						e.printStackTrace();
					}

					setProperty("response-code", String.valueOf(http_response_code));

					InputStream stream = null;
					try {
						stream = new BufferedInputStream(urlConnection.getInputStream());
						// Only a readable input stream counts as success. When it throws, the
						// error stream is read instead: its body still goes through handleData and
						// into raw-data-response, but the load reports failure.
						didWeReallySucceed = true;
					} catch (Exception e) {
						stream = new BufferedInputStream(urlConnection.getErrorStream());
					}

					InputStream is = stream;

					try {
						// read the thing once
						// TODO: contentLength returns -1 for dynamic pages so
						// getting buffer string length instead
						int contentLength = urlConnection.getContentLength();
						String saveToLocation = getStringProperty("save-to-location", null);

						if (mProvider instanceof RFFileDataProvider) {
							RFFileDataProvider mfileDataProvider = (RFFileDataProvider) mProvider;

							// save to location - filedataprovider
							if (saveToLocation != null) {
								try {
									// path
									String path = FileUtility.getFilePath(saveToLocation, getActivity());

									// file name
									String filename = FileUtility.getFileName(saveToLocation);

									// make path if it doe not exist
									File f = new File(path);
									f.mkdirs();

									// stream to write into the file
									File file = new File(path, filename);
									FileOutputStream fos = new FileOutputStream(file);
									long totalWritten = 0;
									long nextPublish = System.currentTimeMillis() + 1000;
									// data location, save to location
									byte buf[] = new byte[1024];

									while (true) {

										// read a buffer worth of data
										int bytesRead = is.read(buf, 0, buf.length);
										if (bytesRead == -1) {
											// we are done
											break;
										}

										// track writes we have done so far
										totalWritten += bytesRead;

										if (System.currentTimeMillis() > nextPublish
												|| (float) totalWritten / (float) contentLength == 1) {
											publishProgress((float) totalWritten / (float) contentLength);

											nextPublish = System.currentTimeMillis() + 1000;
										}

										// write out as we read in
										fos.write(buf, 0, bytesRead);
									}// end while

									fos.flush();
									fos.close();
								} catch (Throwable t) {
									didWeReallySucceed = false;
									Utility.LogException(TAG, t);
									Log.e(TAG, t.getMessage());
								}// end catch
							}// end
						}// end of if filedataprovider

						// processing, string data
						else {
							// read the thing once
							// TODO: contentLength returns -1 for dynamic pages
							// so getting buffer string length instead
							buffer = ((contentLength > 0) ? FileUtility.readToFixedSizeString(is, contentLength)
									: FileUtility.readToString(is));
							// this is a template method
							handleData(buffer);

							// if we are asked to save it then save it
							if (saveToLocation != null) {
								// path, file, data
								saveStringToLocation(saveToLocation, buffer);
							}// end if

							// set the raw data on the data provider
							mProvider.setStringProperty("raw-data-response", buffer);
						}// end else

						// Cached only on success with allow-cache YES, keyed by the connection's
						// final URL string; the HttpResponse branch never caches.
						if (didWeReallySucceed && getStringProperty("allow-cache", "NO").equals("YES")) {
							Config.getTextCache().addText(urlConnection.getURL().toString(), buffer);
						}// end if

					}// end
					catch (Exception ex) {
						didWeReallySucceed = false;
						Utility.LogException(TAG, ex);
						Log.e(TAG, "handle message failed " + ex.getMessage());
						Log.e(TAG, "while reading from " + urlConnection.getURL().toString());
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException ex) {
								Utility.LogException(TAG, ex);
							}
						}

					}// end finally
				}// end else
			}// end if

			else {
				didWeReallySucceed = false;

				Exception ex = (Exception) msg[0].obj;

				Utility.LogException(TAG, ex);

				Log.e(TAG, "handle message failed " + ex.getMessage());
			}// end else

			return didWeReallySucceed;
		}// end method

		@Override
		protected void onCancelled() {
			boolean myBoolean = false;
			myBoolean = !myBoolean;
		}

		@Override
		protected void onPostExecute(Boolean didSucceed) {
			// A cancelled task fires no events and leaves the refresh count to the handler that
			// cancelled it.
			if (!this.isCancelled()) {

				if (didSucceed) {
					// Dialog id 1 is the one shown at 972 by the web request.
					if (!getBooleanProperty("hide-activity-indicator", false)) {
						LoadView.removeDialog(mActivity, 1);
					}// end if

					// refresh all the target properties
					mProvider.updateDependentTargets();

					// fire the relevant success event
					mProvider.executeMatchingActionsWithReferenceProviders("success");

					// general load finished event
					mProvider.executeMatchingActionsWithReferenceProviders("load-finished");

					mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(),
							"dataprovider execute" + mProvider.hashCode());
				} else {
					if (!getBooleanProperty("hide-activity-indicator", false)) {
						LoadView.removeDialog(mActivity, 1);
					}// end if

					// fire the failed event
					mProvider.executeMatchingActionsWithReferenceProviders("failed");

					// general load finished event
					mProvider.executeMatchingActionsWithReferenceProviders("load-finished");

					mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(),
							"dataprovider execute" + mProvider.hashCode());
				}// end else
			}// end if
		}// end method
	}// end inner class

	// loads local, cached or inline data and starts web requests
	private class RFExecuteDataprovider extends AsyncTask<RFObject, Void, Boolean> {
		protected RFDataProvider mProvider = null;
		boolean isItWeb = false;
		String httpAddr = "";
		RFObject object = null;

		public RFExecuteDataprovider(RFDataProvider provider) {
			mProvider = provider;
		}

		@Override
		protected Boolean doInBackground(RFObject... caller) {
			boolean didWeReallySucceed = false;

			httpAddr = mProvider.getStringProperty("data-location", null);
			String data = null;

			// remove new lines - causing failures
			if (httpAddr != null) {
				// remove new lines from the http address string
				httpAddr = httpAddr.replaceAll("[\n]", "");
			}// end if

			// caching condition
			boolean fAllowCache = mProvider.getStringProperty("allow-cache", "NO").equals("YES");

			// find the address to save the file to after we download it. if
			// this is the case
			String saveToLocation = mProvider.getStringProperty("save-to-location", null);

			// the state can be either local or remote. URL the assumption is
			// that the data provider object is able to figure this out on its
			// own
			if (httpAddr == null) {
				// if there was no address then the data must be in the data
				// property
				data = mProvider.getStringProperty("data", null);

				if (data == null) {
					// no data available
					didWeReallySucceed = false;
				}// end if
			}// end if
			else if (httpAddr.toLowerCase().startsWith("https") || httpAddr.toLowerCase().startsWith("http")) {

				if (fAllowCache) {
					data = Config.getTextCache().getXmlText(httpAddr);
				}// end if
			}// end else
			else {
				InputStream is = null;
				try {
					// read the file into a single gianormous strings
					is = openAsset(httpAddr);

					BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
					StringBuffer sb = new StringBuffer();
					String line;

					while ((line = br.readLine()) != null) {
						sb.append(line);
						sb.append("\n");
					}// end while

					// A leading '[' or '{' is taken as JSON and kept whole; anything else is cut
					// to its outermost tags. An empty file throws here, is caught, and leaves data
					// null.
					if ('[' == sb.charAt(0) || '{' == sb.charAt(0)) {
						// json
						data = sb.toString();
					}// end if
					else {
						// xml
						try {
							// clean off the garbage header
							data = stripAndroidAssetGarbage(sb);
						} catch (Exception ex) {
							data = sb.toString();
						}// end catch
					}// end if

					// if its empty then its not successful
					if (data.equals("")) {
						didWeReallySucceed = false;
					}// end if
				} catch (Exception ex) {
					Log.e(TAG, "ERROR accessing " + httpAddr);
					data = null;
					didWeReallySucceed = false;
				} finally {
					if (is != null) {
						// close file
						try {
							is.close();
						} catch (Exception ex2) {
						}
					}
				}// end finally
			}// end else

			// raw-data-response is set before handleData runs, so the handler can already read it.
			if (data != null) {
				// lite data load
				try {
					mProvider.setStringProperty("raw-data-response", data);
				} catch (RFShortcodeException e) {
				}// end catch

				try {
					// this is a template method
					handleData(data);

					if (saveToLocation != null) {
						// dump the current memory stream into a place on the
						// disk

						InputStream is = new ByteArrayInputStream(data.getBytes());

						// data location, save to location
						saveToLocation(saveToLocation, is);
					}// end if

					didWeReallySucceed = true;
				}// end try
				catch (Exception ex) {
					Utility.LogException(TAG, ex);

					didWeReallySucceed = false;

					Log.e(TAG, "ERROR RFExecuteDataprovider.doInBackground() while "
							+ (isItWeb ? "reading from " + httpAddr : "parsing " + data));
				}// end catch
			}// end if
			else {
				// Any null data with an address, including a cache miss or an unreadable local
				// file, is handed to onPostExecute as a web load.
				if (httpAddr != null) {
					isItWeb = true;
					object = caller[0];
				}// end if
			}// end else

			return didWeReallySucceed;
		}// end method

		// when the data comes down this gets fired, could be
		// 1) local file: i.e. /sdcard/data.xml, assets/data.xml
		// 2) web file: i.e. http://www.amazon.com/product.xml
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean didSucceed) {
			if (isItWeb) {
				isItWeb = true;

				// convert the data location into something that is acceptable
				httpAddr = LoadView.getDownloadUrl(mProvider, httpAddr);

				// An address that cannot be resolved ends in "failed" and "load-finished" through
				// the else branch below.
				if (httpAddr == null) {
					didSucceed = false;
					httpAddr = "";
				}// end if

				if (httpAddr.toLowerCase().startsWith("https") || httpAddr.toLowerCase().startsWith("http")) {

					String authMethod = mProvider.getStringProperty("auth-method", null);
					String method = mProvider.getStringProperty("method", "get");

					boolean fUsePatch = method.equalsIgnoreCase("patch");
					boolean fUsePost = method.equalsIgnoreCase("post");
					boolean fUsePut = method.equalsIgnoreCase("put");
					boolean fUseDelete = method.equalsIgnoreCase("delete");

					// web request
					if (authMethod != null && (authMethod.equals("OAUTH") || authMethod.equals("OAUTH2"))) {
						RFOAuth oauth = new RFOAuth(mProvider);

						oauth.oAuthFromProperties(mProvider, authMethod, httpAddr, method, new BackgroundHandler(
								new RFDataHandler(object, mProvider)));
					}// end if
					// normal
					else {

						// authentication information
						String username = mProvider.getStringProperty("auth-username", null);
						String password = mProvider.getStringProperty("auth-password", null);

						// content type
						String contentType = mProvider.getStringProperty("content-type", null);

						// request body
						String requestBody = mProvider.getStringProperty("http-body", null);

						// Balanced by the decrement in RFHandleWebData.onPostExecute, or at 1036
						// when a newer response cancels that task. The OAUTH branch above and the
						// non-web path below never increment.
						getLoadView().incrementActionRefreshCount(mProvider.getId(),
								"dataprovider execute" + mProvider.hashCode());

						// if appending submitvalues/submitparams form
						// parameters to URL
						if (!(fUsePost || fUsePut) & !(fUsePatch)) {
							try {
								httpAddr = addSubmitValues(httpAddr);
							} catch (UnsupportedEncodingException e) {
								Log.e(TAG, "Couldn't add SubmitValues. " + e);
							}
						}// end if

						// default timeout
						int timeout = 15000;
						try {
							// Value is in seconds: "15" gives 15000 ms; a value that does not
							// parse keeps the 15000 default.
							timeout = Integer.parseInt(getStringProperty("10", "15")) * 1000;
						} catch (Exception ex) {
						}// end catch

						NetworkOperation op = new NetworkOperation(httpAddr, username, password, timeout,
								new BackgroundHandler(new RFDataHandler(object, mProvider)));

						if (fUsePost || fUsePut || fUsePatch) {
							if (fUsePost) {
								op.usePost();
							}// end if
							else if (fUsePut) {
								op.usePut();
							}// end else if
							else if (fUsePatch) {
								op.usePatch();
							}// end else if

							// get the post params
							try {
								getPostSubmitValues(op);
							} catch (UnsupportedEncodingException e) {
								Log.e(TAG, "Couldn't get PostSubmitValues. " + e);
							}
						}// end if

						if (fUseDelete)
							op.useDelete();
						if (fUsePatch)
							op.usePatch(requestBody);

						// set content type
						op.setContentType(contentType);

						// set the request body
						op.setBody(requestBody);

						// set the headers that we read in
						setRequestHeaders(op);

						// make the request operation
						WebService.makeRequest(op);

						// dialog, and other properties
						if (!getBooleanProperty("hide-activity-indicator", false)) {
							// Shown after the request is queued; closed by
							// RFHandleWebData.onPostExecute.
							LoadView.showDialog(mActivity, 1);
						}// end if
					}// end else
				}// end if
				else {
					// no address to download from
					mProvider.executeMatchingActionsWithReferenceProviders("failed");
					mProvider.executeMatchingActionsWithReferenceProviders("load-finished");
				}// end else
			}// end if
			else {
				if (didSucceed) {
					if (!getBooleanProperty("hide-activity-indicator", false)) {
						LoadView.removeDialog(mActivity, 1);
					}// end if

					// refresh all the target properties
					mProvider.updateDependentTargets();

					// fire the relevant success event
					mProvider.executeMatchingActionsWithReferenceProviders("success");

					// general load finished event
					mProvider.executeMatchingActionsWithReferenceProviders("load-finished");
				}// end if
				else {
					if (!getBooleanProperty("hide-activity-indicator", false)) {
						LoadView.removeDialog(mActivity, 1);
					}// end if

					// fire the failed event
					mProvider.executeMatchingActionsWithReferenceProviders("failed");

					// general load finished event
					mProvider.executeMatchingActionsWithReferenceProviders("load-finished");
				}// end else
			}
		}// end method
	}// end inner private class

	// Define the Handler that receives messages from the thread and update the
	// progress
	// for an asynctask - doing in background
	private class RFDataHandler extends Handler {
		protected RFDataProvider mProvider;
		protected RFObject mCallerObject;

		public RFDataHandler(Looper looper, RFObject caller, RFDataProvider provider) {
			// The two-argument form binds to the looper of the thread that creates the handler.
			super(looper);
			mProvider = provider;
			mCallerObject = caller;
		}// end method

		public RFDataHandler(RFObject caller, RFDataProvider provider) {
			mProvider = provider;
			mCallerObject = caller;
		}// end method

		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// A still-running earlier handler task is cancelled, so its onPostExecute never
				// runs; the refresh count it would have released is decremented here instead, with
				// the same key used at 911.
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					task.cancel(true);
					mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(),
							"dataprovider execute" + mProvider.hashCode());
				}

				// Stored in the outer field task so the next message can find and cancel this one.
				task = new RFHandleWebData(mProvider).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
			} else {
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					task.cancel(true);
					mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(),
							"dataprovider execute" + mProvider.hashCode());
				}
				task = new RFHandleWebData(mProvider).execute(msg);
			}
		}// end method
	}// end inner class

	// inner class
	private class RFExtractTask extends AsyncTask<String, Void, Boolean> {

		protected RFDataProvider mDataProvider = null;

		public RFExtractTask(RFDataProvider rfDataProvider) {
			mDataProvider = rfDataProvider;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// excute the extraction
			try {
				String zipFilePath = params[0];
				String extractionFolder = params[1];

				// Any exception, including missing params, becomes false and so fires
				// "extraction-failed".
				return FileUtility.unzip(zipFilePath, extractionFolder);
			} catch (Exception ex) {
				// anything goes
				return false;
			}// end catch
		}// end method

		@Override
		protected void onPostExecute(Boolean extractDidSucceed) {
			if (extractDidSucceed) {
				// fire the successful extraction event
				mDataProvider.executeMatchingActionsWithReferenceProviders("extraction-finished");
			}// end if
			else {
				// fire the failed
				// extraction event
				mDataProvider.executeMatchingActionsWithReferenceProviders("extraction-failed");
			}// end else
		}// end method
	}// end inner class

	/**
	 * Always called from doInBackground, so implementations run off the UI thread.
	 */
	abstract public void handleData(String data) throws Exception;

	public void saveToLocation(String saveToLocation, InputStream dataSourceIs) {
		try {
			// path
			String path = FileUtility.getFilePath(saveToLocation, getActivity());

			// file name
			String filename = FileUtility.getFileName(saveToLocation);

			// make path if it does not exist
			File f = new File(path);
			f.mkdirs();

			// stream to write into the file
			File file = new File(path, filename);
			FileOutputStream fos = new FileOutputStream(file);

			// The whole source is buffered in memory before the file is written. Errors are only
			// logged, so callers cannot tell that the save failed.
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024]; // or other buffer size
			int read;

			while ((read = dataSourceIs.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, read);
			}// end while

			output.writeTo(fos);

			fos.flush();
			fos.close();

			output.flush();
			output.close();
		}// end try

		catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}// end catch
	}// end method

	public void saveStringToLocation(String saveToLocation, String data) {
		try {
			// path
			String path = FileUtility.getFilePath(saveToLocation, getActivity());

			// file name
			String filename = FileUtility.getFileName(saveToLocation);

			// make path if it does not exist
			File f = new File(path);
			f.mkdirs();

			// stream to write into the file
			File file = new File(path, filename);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream buf = new BufferedOutputStream(fos);
			try {
				// Platform default charset; closing buf also closes fos.
				byte[] buffer = data.getBytes();
				buf.write(buffer);
			} // end try
			finally {
				if (buf != null) {
					buf.close();
				}// end if
			}// end finally

		}// end try

		catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}// end catch
	}// end method

	/**
	 * Returns "" when not ready, on no match and on any xpath error.
	 */
	public String getStringValue(String xpath) throws RFDataProviderException {

		String str = getString(xpath);

		return str;
	}// end method

	public String getStringValue(String listDataPath, String elementReference, int index) throws RFDataProviderException {

		String path = "";

		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + listDataPath + "/"
					+ elementReference);

			path = "";
		}// end if
		else {
			// xpath element
			long xmlData = getXMLData();

			try {
				// "." selects the list element itself rather than a child of it.
				if (elementReference.equals(".")) {
					path = XPath.xpathStraightElement(xmlData, listDataPath, index);
				}// end if
				else {
					// load in elements into the list box etc
					path = XPath.xpathElement(xmlData, listDataPath, index, elementReference);
				}// end else

				if (path == null) {
					path = "";
				}// end if
			}// end try
			catch (Exception ex) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + listDataPath + "/"
						+ elementReference + " in data provider " + getId() + " at rowIndex" + index);
			}// end catch
		}// end else

		return path;
	}// end method

	public String getStringValue(String element, int index) throws RFDataProviderException {
		String path = null;

		// Unlike the overload above, this returns null when not ready, but "" when nothing
		// matches.
		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + element);

			path = null;
		}// end if
		else {
			// xpath element
			long xmlData = getXMLData();

			try {
				path = XPath.xpathStraightElement(xmlData, element, index);

				if (path == null) {
					path = ""; // may be bad
				}// end if
			}// end try
			catch (Exception ex) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + element
						+ " in data provider " + getId() + " at rowIndex" + index);
			}// end catch
		}// end else

		return path;
	}// end method

	public int getLengthValue(String reference) throws RFDataProviderException {

		int list = getStringListLength(reference);

		return list;
	}// end method

	private int getStringListLength(String element) throws RFDataProviderException {
		int count = -1;

		// -1 means not ready; getCount repeats the same check.
		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");

			count = -1;

		}// end if
		else {
			try {
				count = getCount(element);
			} // end try
			catch (Exception ex) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + element);
			}// end catch
		}// end else

		return count;
	}// end method

	public String[] getStringList(String listDataPath, String dataElement) {

		// Stays null when not ready, when nothing matches or on error; an empty array is never
		// returned.
		String[] stringList = null;

		// xpath element and attribute
		long xmlData = getXMLData();

		if (xmlData == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
		}// end if
		else {
			// load in elements into the list box etc
			String xpathElement = listDataPath;

			if (!dataElement.equals(".")) {
				// page/data/item -> page/data/item/city
				xpathElement += "/" + dataElement;
			}// end if

			try {
				// get a list of items based on the xpath expression
				Object[] list = XPath.xpathVector(xmlData, xpathElement);

				if (list != null) {
					int size = list.length;
					if (size != 0) {
						stringList = new String[size];

						for (int i = 0; i < size; i++) {
							// Every item must be a String, or the cast throws and the whole list
							// becomes null.
							stringList[i] = (String) list[i];
						}// end for
					}// end if
				}// end if

			}// end try
			catch (Exception ex) {
				stringList = null;
				Utility.LogException(TAG, ex);
			}// end catch
		}// end else

		return stringList;
	}// end method

	public String getString(String xpath) throws RFDataProviderException {
		String str = null;

		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + xpath);

			str = "";
		}// end if
		else {
			// xpath element
			long xmlData = getXMLData();

			// load in elements into the list box etc
			try {
				str = XPath.xpathScalar(xmlData, xpath);
				if (str == null) {
					str = "";
				}// end if
			}// end try
			catch (Exception ex) {
				str = "";
			}// end catch
		}// end else

		return str;
	}// end method

	public int getCount(String xpathRef) throws RFDataProviderException {
		int count = -1;
		// Null is rejected before readiness is checked; -1 means not ready, and xpath errors are
		// rethrown.
		if (xpathRef == null) {
			throw new RFDataProviderException("getCount: xpath expression is NULL");
		}// end if

		// xpath element
		long xmlData = getXMLData();

		if (xmlData == 0) {

			Log.e(TAG, "xpath expression " + xpathRef + " from datasource " + getId()
					+ " is not ready to get count for " + xpathRef);
			count = -1;
		}// end if
		else {
			try {
				count = XPath.xpathCount(xmlData, xpathRef);
			}// end try
			catch (Exception ex) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + xpathRef
						+ " in data provider " + getId());
			}// end catch
		}// end else

		return count;
	}// end method

	/*
	 * used by listviews, none widgets should use this
	 */
	public void setParentWidget(RFWidget parentBox) {
		mParentWidget = parentBox;
	}// end method

	public RFWidget getParentWidget() {
		return mParentWidget;
	}// end method

	@Override
	public RFObject getParent() {
		return mParentWidget;
	}// end method

	@Override
	public RFUserWidget findParentUserWidget(boolean callerScope) {
		// Any parent that is not an RFUserWidget makes this cast throw; callerScope is not used.
		return (RFUserWidget) mParentWidget;
	}// end method

	/**
	 * Null until the first registration; every reader checks for null.
	 */
	protected List<RFReferenceDataProvider> mReferenceProviderList = null;

	/*
	 * registers a reference provider that is notified when this data provider
	 * finishes a load; returns false if it was already registered
	 */
	public boolean addReferenceProvider(RFReferenceDataProvider rfReferenceDataProvider) {

		boolean didSucceed = true;

		if (mReferenceProviderList == null) {
			mReferenceProviderList = new ArrayList<RFReferenceDataProvider>();
		}// end if

		if (!mReferenceProviderList.contains(rfReferenceDataProvider)) {
			mReferenceProviderList.add(rfReferenceDataProvider);
		}// end if
		else {
			didSucceed = false;
		}// end else

		return didSucceed;
	}// end method

}// end class
