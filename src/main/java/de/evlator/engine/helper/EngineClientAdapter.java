/*
 * Base for engine clients that need only a few callbacks: each command callback answers CONTINUE
 * and each click or touch callback does nothing, so a subclass overrides just the methods it
 * needs. The interface's ReturnType also offers SKIP and ABORT, and returning either of them
 * requires an override.
 */
package de.evlator.engine.helper;

import android.view.View;

import de.evlator.engine.document.IPage;
import de.evlator.engine.internal.AbstractEngineView;

public abstract class EngineClientAdapter implements IEngineClient {

    @Override
    public ReturnType onKioskCommand(AbstractEngineView engineView, IPage page) {
        return ReturnType.CONTINUE;
    }

    @Override
    public ReturnType onExternalWebBrowser(AbstractEngineView engineView, IPage page, String url, boolean drm) {
        return ReturnType.CONTINUE;
    }

    @Override
    public ReturnType onInternalWebBrowser(AbstractEngineView engineView, IPage page, String url, boolean drm) {
        return ReturnType.CONTINUE;
    }

    @Override
    public ReturnType onShowContentCommand(AbstractEngineView engineView, IPage page) {
        return ReturnType.CONTINUE;
    }

    @Override
    public ReturnType onHideContentCommand(AbstractEngineView engineView) {
        return ReturnType.CONTINUE;
    }
    
    @Override
    public ReturnType onSharePage(AbstractEngineView engineView, IPage page, String subject, String message) {
    	return ReturnType.CONTINUE;
    }

    @Override
    public ReturnType onShowMenuCommand(AbstractEngineView engineView, IPage page, View button) {
        return ReturnType.CONTINUE;
    }

    @Override
    public ReturnType onHideMenuCommand(AbstractEngineView engineView, IPage page, View button) {
        return ReturnType.CONTINUE;
    }

    /**
     * The images array is not read, so null or empty arrays are accepted here.
     */
    @Override
    public ReturnType onGalleryCommand(AbstractEngineView engineView, IPage page, String[] images) {
        return ReturnType.CONTINUE;
    }

    @Override
    public ReturnType onVideo(AbstractEngineView engineView, IPage page, String video) {
        return ReturnType.CONTINUE;
    }

    /**
     * documentId and pageId are ignored here; a subclass that switches documents must override
     * this.
     */
    @Override
    public ReturnType onGotoDocument(AbstractEngineView engineView, IPage page, String documentId, String pageId) {
        return ReturnType.CONTINUE;
    }

    /**
     * The click and touch callbacks are void, so overriding them cannot steer the engine through a
     * return value, only through side effects.
     */
    @Override
    public void onClaimedClick(AbstractEngineView engineView) {
        // NOP
    }

    /**
     * The click coordinates are ignored by default.
     */
    @Override
    public void onUnclaimedClick(AbstractEngineView engineView, float x, float y) {
        // NOP
    }

    @Override
    public void onTouchClaimed(AbstractEngineView engineView) {
        // NOP
    }

    @Override
    public void onTouchDown(AbstractEngineView engineView) {
        // NOP
    }

    @Override
    public void onTouchDrag(AbstractEngineView engineView) {
        // NOP
    }

}
