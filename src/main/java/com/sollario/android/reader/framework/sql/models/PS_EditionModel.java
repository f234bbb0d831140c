/*
 * Plain data holder for one stored edition: a nullable Long key, download progress and state,
 * identifiers, date, name, page count and modification stamp, plus the download state codes.
 */
package com.sollario.android.reader.framework.sql.models;

public class PS_EditionModel {

    public static final int DOWNLOAD_QUEUED      = 0;
    public static final int DOWNLOAD_PAUSED      = 1;
    public static final int DOWNLOAD_IN_PROGRESS = 2;
    /**
     * The state codes skip 3, so they cannot be treated as a contiguous range.
     */
    public static final int DOWNLOAD_FINISHED    = 4;

    // Key
    public Long    id;


    // Fields
    public int     downloadProgress;
    public int     download_state;

    public String  pubGuid;
    public String  guid;
    public String  date;
    public String  name;
    public int	  pageCount;
    public String  lastModified;
}
