/*
 * Handles a confirmed single tap on a PDF link by reading the link's action under the document
 * lock and routing it. A URI becomes an Atex action, an email compose intent, a YouTube or Vimeo
 * view, another web view, or a jump to a numbered page, tested in that order. GoTo actions go back
 * to the viewer. The finally block releases the lock on every path.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import android.content.Intent;
import android.net.Uri;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler;

import java.net.MalformedURLException;
import java.net.URL;

import pdftron.PDF.Action;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;
import pdftron.SDF.Obj;

public class PS_LinkAction extends LinkAction
{
    public PS_LinkAction(final PDFViewCtrl ctrl)
    {
        super(ctrl);
    }

    @Override
    public void onPostSingleTapConfirmed()
    {
        mNextToolMode = 1;

        if (getmLink() != null) {
            try {
                // The lock covers reading the action and its dictionary. The finally block
                // releases it even after the early return in the catch.
                mPDFView.docLock(true);
                Action action = getmLink().getAction();

                if (action != null) {
                    int actionType = action.getType();

                    if (actionType == Action.e_URI) {
                        Obj o = action.getSDFObj();
                        // The link text sits under the "URI" key of the action dictionary. If that
                        // key is absent, nothing is launched.
                        o = o.findObj("URI");
                        if (o != null) {
                            String uri = o.getAsPDFText();
                            Intent intent = null;

                            // Atex Link
                            PS_AtexHandler.AtexObject atexObject = PS_AtexHandler.AtexObject.fromString(uri);
                            // Atex parsing is tried first and wins over every other kind. The
                            // application context must be a PS_Application for this cast to
                            // succeed.
                            if (atexObject != null)
                            {
                                PS_Application application = (PS_Application)mPDFView.getContext().getApplicationContext();
                                application.doAtexAction(mPDFView.getContext(), atexObject);
                            }
                            // Email
                            else if (uri.contains("@") && !uri.contains("://")) {
                                                                intent = new Intent(Intent.ACTION_SEND);

                                        String[] emailAddr =
                                                        { uri.replaceFirst("^mailto:", "") };
                                        intent.putExtra(Intent.EXTRA_EMAIL, emailAddr);
                                        intent.setType("text/html");
                            }
                            // Web Link
                            else if (isUrl(uri)) {

                                // YouTube
                                if (uri.contains("youtube")) {
                                    // When the YouTube app is present, the video ID is passed
                                    // through its own scheme. Otherwise the original URL is opened
                                    // by whatever handles it.
                                    String videoID = getYoutubeId(uri);
                                    String youtubePackage = "com.google.android.youtube";

                                    boolean isYoutubeInstalled = isAppInstalled(youtubePackage);
                                    Intent youTube = new Intent(Intent.ACTION_VIEW);
                                    // If youtube is installed
                                    if (isYoutubeInstalled) {
                                        youTube.setData(Uri.parse("vnd.youtube://" + videoID));
                                    }
                                    // If youtube is not installed
                                    else {
                                        // This url will launch youtube video in the browser
                                        youTube.setData(Uri.parse(uri));
                                    }
                                    // The YouTube and Vimeo branches start their own activities
                                    // and leave intent null, so the shared start below does not
                                    // fire again.
                                    mPDFView.getContext().startActivity(youTube);
                                }
                                // Vimeo
                                else if (uri.contains("vimeo")) {
                                    getVimeoId(uri);

                                    // Set the data to the intent
                                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                    // Start the activity
                                    mPDFView.getContext().startActivity(view);
                                }
                                // Other Type
                                else
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            }
                            // Page
                            else
                                try {
                                    // Text that is not Atex, not email and not a valid URL is
                                    // tried as a page number, so "12" goes to page 12. Non-numeric
                                    // text is dropped silently.
                                    int pnum = Integer.parseInt(uri);
                                    mPDFView.setCurrentPage(pnum);
                                } catch (Exception e) {/* Ignore */}

                            // Only the email and generic web branches set intent. If no app can
                            // handle it, the exception lands in the outer catch.
                            if (intent != null) mPDFView.getContext().startActivity(intent);
                        }
                    } else if (actionType == Action.e_GoTo) {
                        // GOTO Action - handle internally
                        mPDFView.executeAction(action);
                    }
                    mPDFView.invalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            finally {
                mPDFView.docUnlock();
            }
        }
    }

    /**
     * Checks if an app package is installed or not
     *
     * @param packageName Application package name
     * @return boolean TRUE/FALSE
     */
    protected boolean isAppInstalled(String packageName) {
        // getLaunchIntentForPackage returns null when the package is missing or has no launchable
        // activity, so either case counts as not installed.
        Intent launchIntent = mPDFView.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isUrl(String urlStr) {
        try {
            new URL(urlStr);
            return true;
        } catch (MalformedURLException ex) {
            return false;
        }
    }

    private String getYoutubeId(String uri) {
        // Takes the text after the last "v=" up to the first "&", so "watch?v=abc&t=5" gives
        // "abc". With no "v=", the whole URI up to its first "&" is returned.
        String[] parts = uri.split("v=");
        return parts[parts.length-1].split("&")[0];
    }

    private String getVimeoId(String uri) {
        // Returns the last path segment, so ".../video/123" gives "123". Because split drops
        // trailing empty strings, a trailing slash gives the same result.
        String[] parts = uri.split("/");
        return parts[parts.length-1];
    }
}
