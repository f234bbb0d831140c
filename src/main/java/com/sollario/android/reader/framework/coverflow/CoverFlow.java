package com.sollario.android.reader.framework.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The cover flow of the Titles and Archive tabs: a gallery of covers,
 * declared in the ps_archive layout
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context) {
		super(context);
	}

	/**
	 * The layout inflater builds the view of the ps_archive layout through this constructor.
	 */
	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
