/*
 * Customises the viewer's tool manager: PS_LinkAction handles links, and the built-in page number
 * indicator and pan toolbar are turned off. Scale gestures are forwarded to an optional listener
 * set through setScaleChangeListener.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import android.view.MotionEvent;

import com.sollario.android.reader.framework.core.PS_Sollario;

import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;
import pdftron.PDF.Tools.ToolManager;

public class PS_ToolsManager extends ToolManager
{
    private PS_Sollario.ScaleChangeToolListener scaleListener;

    public PS_ToolsManager(PDFViewCtrl pdfViewCtrl)
    {
        super(pdfViewCtrl);
        setBuiltInPageNumberIndicatorVisible(false);
        setBuiltInPanModeToolbarEnable(false);
    }

    @Override
    protected LinkAction getLinkAction()
    {
        return new PS_LinkAction(getPDFViewCtrl());
    }

    @Override
    public boolean onScale(float x, float y) {
        // Each scale callback does nothing until a listener has been set.
        if(scaleListener != null)
            scaleListener.scaleChanged(x, y);
        return false;
    }

    @Override
    public boolean onScaleBegin(float x, float y) {
        if(scaleListener != null)
            scaleListener.scaleBegin(x, y);
        return false;
    }

    @Override
    public boolean onScaleEnd(float x, float y) {
        if(scaleListener != null)
            scaleListener.scaleEnd(x, y);
        return false;
    }

    @Override
    public void onDoubleTapEnd(MotionEvent e)
    {
        // A double tap reports begin through onScaleBegin and then a change here, so the listener
        // never receives scaleEnd for a double tap.
        onScale(e.getX(), e.getY());
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        onScaleBegin(e.getX(), e.getY());
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e)
    {
        // This returns false without calling super, so the base long-press handling never runs.
        return false;
    }

    public void setScaleChangeListener(PS_Sollario.ScaleChangeToolListener scaleChangeListener)
    {
        this.scaleListener = scaleChangeListener;
    }
}
