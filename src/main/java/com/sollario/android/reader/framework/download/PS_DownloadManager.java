/*
 * Keeps a queue of edition downloads whose state lives in PS_EditionDataSource and runs at most
 * one PS_PDFRetrieverFull at a time; a non-null downloader means one is running. savedEditions is
 * an in-memory snapshot of the database, reloaded after most state changes, and its iteration
 * order decides which edition starts next. When a download ends or is interrupted, the downloader
 * is cleared and tryStartDownload picks the next edition that is unfinished and not paused.
 * Registered db listeners hear of each data change, and edition listeners hear of starts, finishes
 * and deletions. The constructor opens the data source and destroy closes it, so the manager
 * cannot be used after destroy.
 */
package com.sollario.android.reader.framework.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.IndexedHashMap;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_NotificationHelper;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.PS_Misc;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;

public class PS_DownloadManager {

  /**
   * The application itself serves as the initial context. The data source is opened here and the
   * first snapshot is loaded at once, so every later lookup has data.
   */
  public PS_DownloadManager(PS_Application application, PS_NotificationHelper mNotifyHelper) {
    this.application = application;
    this.context = this.application;
    editionDataSource = new PS_EditionDataSource(this.context);
    editionDataSource.open();
    savedEditions = editionDataSource.getEditions();
  }

  protected PS_Application application;
  /**
   * Non-null exactly while a download runs; prepareNextDownload clears it so the next edition can
   * start.
   */
  PS_PDFRetrieverFull downloader;
  protected PS_Sollario.DownloaderListener currentDownloadListener;
  private LinkedHashMap<String, PS_Sollario.GenericListener> dbListeners = new LinkedHashMap<String, PS_Sollario.GenericListener>();
  protected Context context;
  protected PS_EditionDataSource editionDataSource;
  /**
   * Set by removeAll while a download is running; the next tryStartDownload call clears the flag
   * and wipes the data instead of starting anything.
   */
  private boolean clearMode = false;
  private IndexedHashMap<String, PS_EditionModel> savedEditions;

  public void setCurrentDownloadListener(PS_Sollario.DownloaderListener currentDownloadListener) {
    this.currentDownloadListener = currentDownloadListener;
  }


  /**
   * Every field is nulled, so any later call on this manager fails with a NullPointerException.
   * The running download is cancelled with interruption.
   */
  public void destroy() {
    application = null;
    context = null;
    savedEditions.clear();
    savedEditions = null;
    editionDataSource.close();
    editionDataSource = null;
    dbListeners.clear();
    dbListeners = null;
    if (downloader != null)
      downloader.cancel(true);
    downloader = null;
  }

  public void resumeDownload(String guid) {
    // The edition is looked up in the snapshot before the database is changed. An unknown or
    // finished guid gives null, and tryStartDownload then starts nothing.
    PS_EditionModel downloadEdition = getEditionToDownload(guid);
    this.editionDataSource.resumeDownload(guid);
    savedEditions = editionDataSource.getEditions();
    notifiyDataChanged();
    tryStartDownload(downloadEdition);
  }

    /*
    Offer to resume pending downloads
     */

  public void tryResumeDownloads(Context context) {
    // Nothing is offered while a download is already running or when no unfinished, unpaused
    // edition exists.
    if (this.downloader == null) {
      PS_EditionModel downloadEdition = getEditionToDownload();
      if (downloadEdition != null) {
        tryResumeDownloads(context, downloadEdition, null);
      }
    }
  }

  public void tryResumeDownloads(Context context, PS_Sollario.ConfirmationListener answerListener) {
    if (this.downloader == null) {
      PS_EditionModel downloadEdition = getEditionToDownload();
      if (downloadEdition != null) {
        tryResumeDownloads(context, downloadEdition, answerListener);
      }
    }
  }

  public boolean downloadInProgress() {
    return (this.downloader != null);
  }

  public PS_EditionModel getCurrentdownload() {
    return (this.downloader != null ? this.downloader.getEdition() : null);
  }

  /**
   * "Yes" starts whichever edition is currently first in the queue, not necessarily
   * downloadEdition. "No" marks only this in-memory model as paused, which the no-argument
   * getEditionToDownload then skips until the snapshot is reloaded.
   */
  public void tryResumeDownloads(final Context context, final PS_EditionModel downloadEdition, final PS_Sollario.ConfirmationListener answerListener) {
    if (this.downloader != null || downloadEdition == null)
      return;
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(context.getResources().getString(R.string.str_resume_downloads))
      .setCancelable(false)
      .setPositiveButton((context.getResources().getString(R.string.str_yes)), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          tryStartDownload();
          if (answerListener != null) {
            answerListener.positive();
          }
        }
      })
      .setNegativeButton((context.getResources().getString(R.string.str_no)), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          downloadEdition.download_state = PS_EditionModel.DOWNLOAD_PAUSED;
          if (answerListener != null) {
            answerListener.negative();
          }
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
  }

  protected void tryStartDownload() {
    tryStartDownload(getEditionToDownload());
  }

  protected void tryStartDownload(PS_EditionModel downloadEdition) {
    tryStartDownload(downloadEdition, false);
  }

  /**
   * clearMode is checked first and wins: a pending remove-all runs and consumes the flag, and no
   * download starts on that call.
   */
  protected void tryStartDownload(final PS_EditionModel downloadEdition, boolean accessGranted) {
    if (clearMode) {
      clearMode = false;
      doRemoveAll();
    } else if (downloadEdition != null) {
      if (accessGranted) {
        doDownload(downloadEdition);
      } else {
        // Permission is asked asynchronously; the download begins only in the granted callback,
        // and a denial is handed back to the application.
        application.requestDownloadPermission(context, downloadEdition.pubGuid, downloadEdition.guid, false, new PS_Misc.GetAccessListener() {
          @Override
          public void onAccessGranted() {
            doDownload(downloadEdition);
          }

          @Override
          public void onAccessDenied() {
            application.accessDenied(context, downloadEdition.pubGuid, downloadEdition.guid, downloadEdition.date);
          }
        });
      }
    }
  }

  private void doDownload(final PS_EditionModel downloadEdition) {
    // This guard keeps at most one retriever running; a second request while busy is ignored.
    if (this.downloader != null)
      return;
    downloadEdition.downloadProgress = 0;
    // The database is marked as started before the task exists, so the snapshot reloaded at the
    // end of this method shows the new state.
    this.editionDataSource.startDownload(downloadEdition.guid);
    this.downloader = new PS_PDFRetrieverFull();
    this.downloader.setEdition(downloadEdition);
    this.downloader.setEditionDataSource(this.editionDataSource);
    this.downloader.setContext(context);
    this.downloader.setApplication(application);
    // Each progress value is both forwarded and written to the database. In finished and
    // interupted, downloadFinished or downloadInterupted clears the downloader before
    // tryStartDownload runs; otherwise the busy guard in doDownload would stop the queue.
    this.downloader.setProgressListener(new PS_PDFRetrieverFull.ProgressListener() {
      @Override
      public void updateProgress(Integer progress) {
        if (currentDownloadListener != null)
          currentDownloadListener.progressUpdate(progress);
        editionDataSource.setDownloadProgress(downloadEdition.guid, progress);
        notifiyDataChanged();
      }

      @Override
      public void finished() {
        if (currentDownloadListener != null)
          currentDownloadListener.finished();
        editionDataSource.notifyDownloadFinished(downloadEdition.guid);
        downloadFinished(downloadEdition.guid);
        notifiyDataChanged();
        tryStartDownload();
      }

      @Override
      public void interupted() {
        if (currentDownloadListener != null)
          currentDownloadListener.cancelled();
        editionDataSource.pauseDownload(downloadEdition.guid);
        downloadInterupted();
        notifiyDataChanged();
        tryStartDownload();
      }

      @Override
      public void started() {
        if (currentDownloadListener != null)
          currentDownloadListener.started();
      }
    });
    // An empty argument array is passed; the retriever gets its inputs through the setters above.
    downloader.execute(new String[0]);
    downloadStarted(downloadEdition.guid);
    savedEditions = editionDataSource.getEditions();
    notifiyDataChanged();
  }


  public void downloadEdition(final PS_Edition edition, final Context context) {
    downloadEdition(edition, context, false);
  }

  public void downloadEdition(final PS_Edition edition, final Context context, boolean accessGranted) {

    // Without a network connection only a toast is shown, and permission is never requested.
    if (!application.isNetworkAvailable()) {
      Toast.makeText(context, context.getResources().getString(R.string.str_no_network_available),
        1000).show();
      return;
    }
    if (accessGranted) {
      doDownloadEdition(edition);
    } else {
      application.requestDownloadPermission(context, edition.pubguid, edition.editionguid, false, new PS_Misc.GetAccessListener() {
        @Override
        public void onAccessGranted() {
          doDownloadEdition(edition);
        }

        @Override
        public void onAccessDenied() {
          application.accessDenied(context, edition.pubguid, edition.editionguid, edition.date);
        }
      });
    }
  }

  private void doDownloadEdition(final PS_Edition edition) {
    PS_EditionModel thisEdition = this.editionDataSource.getEdition(edition.editionguid);
    if (thisEdition != null) {
      // A known edition in state 4, 2 or 0 only gets a toast. State 1 is resumed with access
      // already granted, and any other state does nothing.
      if (thisEdition.download_state == 4 || thisEdition.download_state == 2 || thisEdition.download_state == 0) {
        Toast.makeText(context, context.getResources().getString(R.string.str_edition_already_in_downloads),
          1000).show();
      } else if (thisEdition.download_state == 1) {
        Toast.makeText(context, context.getResources().getString(R.string.str_download_will_be_resumed),
          1000).show();
        tryStartDownload(thisEdition, true);
      }
    } else {
      // A new edition is recorded and queued. tryStartDownload then takes the first eligible
      // snapshot entry, which may be an earlier queued edition. A non-numeric pages value makes
      // parseInt throw.
      application.trackDownload(edition.pubguid, edition.editionguid);
      Toast.makeText(context, context.getResources().getString(R.string.str_edition_added_to_download_queue),
        1000).show();
      this.editionDataSource.createEdition(edition.editionguid, edition.pubguid, Integer.parseInt(edition.pages), edition.name);
      savedEditions = editionDataSource.getEditions();
      notifiyDataChanged();
      tryStartDownload();
    }
  }

  /**
   * Returns the snapshot entry with this guid if it is below DOWNLOAD_FINISHED, paused ones
   * included. Unknown or finished guids return null.
   */
  protected PS_EditionModel getEditionToDownload(String itemGuid) {
    for (PS_EditionModel edition : savedEditions.values()) {
      if (edition.guid.equals(itemGuid)) {
        if (edition.download_state < PS_EditionModel.DOWNLOAD_FINISHED)
          return edition;
      }
    }
    return null;
  }

  /**
   * Returns the first edition in snapshot order that is below DOWNLOAD_FINISHED and not paused.
   * For example, with entries [finished, paused, queued], the third entry is returned.
   */
  protected PS_EditionModel getEditionToDownload() {
    for (PS_EditionModel edition : savedEditions.values()) {
      if (edition.download_state < PS_EditionModel.DOWNLOAD_FINISHED) {
        if (edition.download_state != PS_EditionModel.DOWNLOAD_PAUSED)
          return edition;
      }
    }
    return null;
  }

  /**
   * Only the running download is cancelled, without interruption; the database row is deleted in
   * every case.
   */
  public void cancelDownload(String itemId) {
    if (downloader != null) {
      if (downloader.getEditionGuid().equalsIgnoreCase(itemId)) {
        downloader.cancel(false);
        this.deleteEdition(itemId);
        return;
      } else {
        this.deleteEdition(itemId);
      }
    } else {
      this.deleteEdition(itemId);
    }
  }

  public void deleteEdition(String itemId) {
    editionDataSource.deleteEdition(itemId);
    savedEditions = editionDataSource.getEditions();
    notifiyDataChanged();
    editionDeleted(itemId);
  }


  /**
   * The running download is cancelled with interruption if it matches. In every case the row is
   * marked paused and the snapshot reloaded.
   */
  public void pauseEdition(String itemId) {
    if (downloader != null) {
      if (downloader.getEditionGuid().equalsIgnoreCase(itemId)) {
        downloader.cancel(true);
        pauseQueuedItem(itemId);
      } else {
        pauseQueuedItem(itemId);
      }
    } else {
      pauseQueuedItem(itemId);
    }
    savedEditions = editionDataSource.getEditions();
    notifiyDataChanged();
  }

  protected void pauseQueuedItem(String itemId) {
    editionDataSource.pauseDownload(itemId);
    savedEditions = editionDataSource.getEditions();
  }


  public void pauseDownload(String itemId) {
    editionDataSource.pauseDownload(itemId);
    savedEditions = editionDataSource.getEditions();
  }

  /**
   * Listeners are called in insertion order; LinkedHashMap preserves it.
   */
  protected void notifiyDataChanged() {
    for (PS_Sollario.GenericListener dbListener : dbListeners.values()) {
      dbListener.finished();
    }
  }

  /**
   * Registering again under an existing id replaces the earlier listener.
   */
  public void addDbListener(String id, PS_Sollario.GenericListener listener) {
    this.dbListeners.put(id, listener);
  }

  public void removeDbListener(String id) {
    this.dbListeners.remove(id);
  }

  /**
   * Clearing the downloader is what lets the next doDownload get past its busy guard.
   */
  protected void prepareNextDownload() {
    downloader = null;
    savedEditions = editionDataSource.getEditions();
  }


  protected void downloadFinished(String editionguid) {
    for (EditionsListener editionsListener : editionsListeners)
      editionsListener.editionFinished(editionguid);
    prepareNextDownload();
  }

  protected void downloadInterupted() {
    prepareNextDownload();
  }

  protected void editionDeleted(String editionguid) {
    for (EditionsListener editionsListener : editionsListeners)
      editionsListener.editionDeleted(editionguid);
  }

  protected void downloadStarted(String editionguid) {
    for (EditionsListener editionsListener : editionsListeners)
      editionsListener.downloadStarted(editionguid);
  }

  /**
   * The page is copied into a new one-page PDF saved at the edition's page path. A PDF error is
   * only logged, and the database row is still created for an unknown guid; the toast tells
   * whether the page was new.
   */
  public void savePage(Page pagePdf, String pageguid, String eid, String pid, int pnum, String pname) {

    PDFDoc pdfDoc;
    try {
      pdfDoc = new PDFDoc();
      pdfDoc.pagePushBack(pagePdf);
      String filepath = PS_Application.getPagePath(context, eid, pnum);
      pdfDoc.save(filepath, 0L, null);
    } catch (PDFNetException e) {
      e.printStackTrace();
    }
    PS_PageModel page = this.editionDataSource.getPage(pageguid);
    if (page == null) {
      this.editionDataSource.createPage(pageguid, eid, pid, pnum, pname);
      Toast.makeText(context, context.getResources().getString(R.string.str_page_added_to_downloads), 1000).show();
    } else {
      Toast.makeText(context, context.getResources().getString(R.string.str_page_already_in_downloads), 1000).show();
    }
  }

  public void deletePage(String pageguid) {
    PS_PageModel page = this.editionDataSource.getPage(pageguid);
    // The guid must exist in the database, since the returned page is used without a null check.
    String filepath = PS_Application.getPagePath(this.application, page.eguid, page.page);
    File file = new File(filepath);
    if (file.exists()) {
      file.delete();
    }
    this.editionDataSource.deletePage(pageguid);
    Toast.makeText(context, context.getResources().getString(R.string.str_page_deleted), 1000).show();
    notifiyDataChanged();
  }

  /**
   * Affects toasts and downloads started after this call; the running retriever keeps the context
   * it was given.
   */
  public void setContext(Context context) {
    this.context = context;
  }

  public interface EditionsListener {
    void downloadStarted(String editionguid);

    void editionFinished(String editionguid);

    void editionDeleted(String editionguid);
  }

  /**
   * Called in registration order on download start, finish and edition deletion.
   */
  private ArrayList<EditionsListener> editionsListeners = new ArrayList<EditionsListener>();

  public void addEditionListener(EditionsListener l) {
    this.editionsListeners.add(l);
  }

  public void removeEditionListener(EditionsListener l) {
    this.editionsListeners.remove(l);
  }

  /**
   * Returns the live list, so changes made by the caller affect later notifications.
   */
  public ArrayList<EditionsListener> getEditionsListeners() {
    return editionsListeners;
  }

  public PS_EditionDataSource getEditionDataSource() {
    return editionDataSource;
  }

  /**
   * While a download runs, the wipe is deferred: the flag is acted on at the next tryStartDownload
   * call, such as the one the progress listener makes when the download ends.
   */
  public void removeAll() {
    if (downloader != null) {
      clearMode = true;
      downloader.cancel(true);
    } else {
      doRemoveAll();
    }
  }

  /**
   * Only the database is cleared here; the savedEditions snapshot is reloaded later by other
   * calls.
   */
  private void doRemoveAll() {
    editionDataSource.removeAll();
  }
}
