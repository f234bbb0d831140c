/*
 * Mutable record for one download: id, name, progress value, queue state and last-modified text,
 * read and written through plain getters and setters with no checks.
 */
package com.sollario.httputils;

public class PS_Download {
	private Long _id;
	private String _name;
	private int _downloadProgress;
	private DOWNLOAD_STATE _downloadState;
	private String _lastModified;
	
	/**
	 * States a download moves through; a new object has a null state until one is set.
	 */
	public enum DOWNLOAD_STATE {DOWNLOAD_QUEUED, DOWNLOAD_PAUSED, DOWNLOAD_IN_PROGRESS, DOWNLOAD_FINISHED};
	
	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public int get_downloadProgress() {
		return _downloadProgress;
	}

	public void set_downloadProgress(int _downloadProgress) {
		this._downloadProgress = _downloadProgress;
	}

	public DOWNLOAD_STATE get_downloadState() {
		return _downloadState;
	}

	public void set_downloadState(DOWNLOAD_STATE _downloadState) {
		this._downloadState = _downloadState;
	}

	public String get_lastModified() {
		return _lastModified;
	}

	public void set_lastModified(String _lastModified) {
		this._lastModified = _lastModified;
	}
}
