/*
 * Builds an email with ACTION_SEND_MULTIPLE and launches it from property tags.
 * setPropertiesInternal moves the message, subject, recipient, attachment and MIME-type tags into
 * fields, and launchEmail reads those fields to build the intent. Each attachment is either
 * downloaded over HTTP(S) or read from an asset, device, docs, cache or file location, then copied
 * into the public Downloads directory, and the copies' file URIs are attached. execute starts the
 * launch, and handleActivityResult runs the "send-success" actions. setPropertiesInternal must run
 * before launchEmail, because it is what creates the attachment list.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Widget with no view of its own; every field is written by setPropertiesInternal and read by
 * launchEmail.
 */
public class RFEmailWidget extends RFWidget
{
    /**
     * Single recipient, wrapped in a one-element array because EXTRA_EMAIL takes a String array.
     */
    protected String mTo;
    /**
     * Written to the intent after mMessageText under the same EXTRA_TEXT key, so when both are set
     * the HTML version replaces the plain text.
     */
    protected String mMessageHtml;
    protected String mMessageText;
    protected String mSubject;
    /**
     * Attachment locations: http(s) URLs kept as given, other entries as returned by getAssetPath;
     * recreated empty on each setPropertiesInternal call.
     */
    protected ArrayList<String> mFileAttachements;
    /**
     * Type given to the intent once at least one attachment is copied; it is the first entry of
     * the file-attachment-mime-type list, or "text/plain" by default.
     */
    protected String mFileAttachementMIMEType = "text/plain";
    /**
     * Full MIME-type list; launchEmail reads only mFileAttachementMIMEType.
     */
    protected ArrayList<String> mFileAttachementMIMETypes;

    public RFEmailWidget(Activity activity, boolean fAssignTagValues, String name) throws RFShortcodeException
    {
        super(activity, fAssignTagValues, name);
    }

    @Override
    public void createView(Context context)
    {
        // No view is built, since the widget only launches an intent.
        return;
    }

    /**
     * Assembles the intent from the fields, copies the attachments into Downloads, and starts the
     * intent whether or not the attachments succeeded.
     */
    public void launchEmail()
    {
        Activity activity = getParent().getActivity();

        // The multiple-send action lets EXTRA_STREAM carry a list of URIs instead of a single one.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        // setType is called several times and the last call wins: "text/plain", then "text/html"
        // if there is a recipient or an HTML message, then the attachment MIME type if any file
        // was copied. For example, a recipient plus one copied attachment with the default type
        // ends as "text/plain".
        emailIntent.setType("text/plain");

        if (mMessageText != null)
        {
            emailIntent.putExtra(Intent.EXTRA_TEXT, mMessageText);
            emailIntent.setType("text/plain");
        }

        if (mSubject != null)
        {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        }

        if (mTo != null)
        {
            String[] to = {mTo};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.setType("text/html");
        }

        if (mMessageHtml != null)
        {
            emailIntent.setType("text/html");
            // Html.fromHtml turns the markup into styled text, which is stored under EXTRA_TEXT in
            // place of any plain text.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mMessageHtml));
        }

        // Still null if setPropertiesInternal never ran, in which case nothing is attached.
        if (mFileAttachements != null)
        {
            // Any exception stops the remaining attachments, and because EXTRA_STREAM is only
            // added at the end of this block, no attachments are added at all; the email still
            // launches below.
            try
            {
                ArrayList<Uri> fileURIs = new ArrayList<Uri>();

                for (String fileAttachment : mFileAttachements)
                {
                    File f = null;
                    InputStream in = null;

                    // The scheme is searched anywhere in the string, not only at its start.
                    if (fileAttachment.contains("http://") || fileAttachment.contains("https://"))
                    {
                        Uri fileURI = Uri.parse(fileAttachment);

                        URL url = new URL(fileAttachment);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        // The copy is named after the URL's last path segment, and an existing
                        // file with that name is deleted first, so two URLs ending in the same
                        // name overwrite each other.
                        f = getDownloadFile(fileURI);

                        if (f.exists())
                        {
                            f.delete();
                        }

                        f.createNewFile();

                        FileOutputStream fos = new FileOutputStream(f);

                        byte[] buffer = new byte[1024];
                        int size = 0;

                        // read returns -1 at end of stream, which ends the loop.
                        while ((size = in.read(buffer)) > 0)
                        {
                            fos.write(buffer, 0, size);
                        }

                        fos.close();
                    }
                    else
                    {
                        // filePath is later used to name the copy in Downloads, so it must end in
                        // the file name.
                        String filePath = fileAttachment;

                        if (Utility.isDeviceResource(fileAttachment))
                        {
                            filePath = fileAttachment.substring("device://".length());
                            in = openAsset(filePath);
                        }
                        else if (Utility.isDocsResource(fileAttachment) || Utility.isCacheResource(fileAttachment) || Utility.isFileResource(fileAttachment))
                        {
                            if (Utility.isFileResource(fileAttachment))
                            {
                                filePath = fileAttachment.substring("file://".length());
                            }
                            else
                            {
                                // Docs and cache resources resolve to their directory path with
                                // the file name appended.
                                filePath = FileUtility.getFilePath(fileAttachment, getActivity());
                                filePath += FileUtility.getFileName(fileAttachment);
                            }

                            // If the file cannot be opened, in stays null, so nothing is copied, f
                            // stays null, and this attachment is left out.
                            try
                            {
                                in = new FileInputStream(filePath);
                            }
                            catch (Exception ex)
                            {
                                // the attachment is skipped when the file cannot be opened
                            }
                        }
                        else
                        {
                            in = openAsset(fileAttachment);
                        }

                        // The whole stream is read into a byte array and written to Downloads
                        // under the last segment of filePath.
                        if (in != null)
                        {
                            Uri fileURI = Uri.parse(filePath);
                            f = getDownloadFile(fileURI);
                            FileOutputStream fo = new FileOutputStream(f);
                            fo.write(RFPDFWidget.getBytesFromInputStream(in));
                            fo.close();
                        }
                    }

                    // Closes the input stream from either branch once its bytes have been written.
                    if (in != null)
                    {
                        in.close();
                    }

                    // f is non-null only when a copy was written, so only copied files are
                    // attached.
                    if (f != null)
                    {
                        Uri fileURI = Uri.fromFile(f);

                        if (fileURI != null)
                        {
                            fileURIs.add(fileURI);
                        }
                    }
                }

                // If no file was copied, the MIME type chosen from the message fields stays in
                // place.
                if (fileURIs.size() > 0)
                {
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileURIs);
                    emailIntent.setType(mFileAttachementMIMEType);
                }
            }
            catch (Exception ex)
            {
                Log.e("RFWidget", "Error while attaching file: " + ex);
            }
        }

        // Request code 1 is passed with the intent.
        activity.startActivityForResult(emailIntent, 1);
    }

    /**
     * Maps a URI to a file in the public Downloads directory. String.valueOf turns a null last
     * segment into "null", and getName keeps only the final component; a URL whose path ends in
     * /a/report.pdf maps to Downloads/report.pdf.
     */
    private static File getDownloadFile(Uri fileURI)
    {
        String name = new File(String.valueOf(fileURI.getLastPathSegment())).getName();
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + name);
    }

    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException
    {
        // The base class handles its own tags first; this loop handles the rest and removes each
        // tag it uses.
        List<TagValue> unprocessedTagValueList = super.setPropertiesInternal(tagValueList, sandbox);
        Iterator<TagValue> tagValueIt = null;
        // Resetting here drops any attachments left from an earlier call.
        mFileAttachements = new ArrayList<String>();

        for (tagValueIt = unprocessedTagValueList.iterator(); tagValueIt.hasNext(); )
        {
            boolean fTagUsed = true;
            TagValue tagValue = tagValueIt.next();


            if (tagValue.mTag.equals("message-html"))
            {
                mMessageHtml = tagValue.mValue;
            }
            else if (tagValue.mTag.equals("message-text"))
            {
                mMessageText = tagValue.mValue;
            }
            else if (tagValue.mTag.equals("subject"))
            {
                mSubject = tagValue.mValue;
            }
            else if (tagValue.mTag.equals("to"))
            {
                mTo = tagValue.mValue;
            }
            else if (tagValue.mTag.equals("file-attachment"))
            {
                // The value is split on commas with no trimming. URL entries are kept as they are,
                // while other entries go through getAssetPath and are dropped when it returns
                // null.
                String[] filePaths = tagValue.mValue.split(",");

                if (filePaths != null)
                {
                    List<String> filePathsArray = Arrays.asList(filePaths);

                    if (filePathsArray != null)
                    {
                        for (String path : filePathsArray)
                        {
                            if (path.startsWith("http://") || path.startsWith("https://"))
                            {
                                mFileAttachements.add(path);
                            }
                            else
                            {
                                path = getAssetPath(path);

                                if (path != null)
                                {
                                    mFileAttachements.add(path);
                                }
                            }
                        }
                    }
                }
            }
            else if (tagValue.mTag.equals("file-attachment-mime-type"))
            {
                // The first entry becomes the intent type, and the full list is kept in
                // mFileAttachementMIMETypes.
                String[] mimeTypes = tagValue.mValue.split(",");

                if (mimeTypes != null)
                {
                    List<String> mimeTypesArray = Arrays.asList(mimeTypes);

                    if (mimeTypesArray != null)
                    {
                        mFileAttachementMIMETypes = new ArrayList<String>(mimeTypesArray);

                        if (mFileAttachementMIMETypes.size() > 0)
                        {
                            mFileAttachementMIMEType = mFileAttachementMIMETypes.get(0);
                        }
                    }
                }
            }
            else
            {
                // Unrecognized tags stay in the returned list for the caller.
                fTagUsed = false;
            }

            if (fTagUsed)
            {
                tagValueIt.remove();

            }

        }

        return unprocessedTagValueList;
    }

    /**
     * Runs the "send-success" actions whatever the request code, result code or data.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        executeMatchingActions("send-success");
    }

    @Override
    public boolean autoExecute(List<TagValue> tags)
    {
        return true;
    }

    @Override
    public boolean executeOnLoad()
    {
        return true;
    }

    /**
     * Launches the email and returns true even when attaching failed.
     */
    @Override
    public boolean execute(RFObject callerObject) throws Exception
    {
        launchEmail();

        return true;
    }
}
