package de.evlator.engine.helper;

import android.view.View;

import de.evlator.engine.document.IPage;
import de.evlator.engine.internal.AbstractEngineView;

/**
 * Der {@link IEngineClient Client} erledigt alle Aktivitäten, die mit grosser Sicht auf weitere
 * {@link AbstractEngineView Komponenten} oder Funktionen vollzogen werden.
 */
public interface IEngineClient {

    /**
     * Eine Reaktion auf einen Klick nach dem finden des Elementes.
     *
     * @param view Der {@link AbstractEngineView View}.
     */
    public void onClaimedClick(AbstractEngineView view);

    /**
     * Eine Reaktion auf ein Klick ausserhalb des Elementes bzw. des Bildschirmes.
     *
     * @param x    Position das Klick auf x-Achse.
     * @param y    Position das Klick auf y-Achse.
     * @param view Der {@link AbstractEngineView View}.
     */
    public void onUnclaimedClick(AbstractEngineView view, float x, float y);

    /**
     * Als eine Reaktion auf Einleitung der Touch-Aktivitäten. Dabei ist das Element bereits
     * bekannt.
     *
     * @param view Der {@link AbstractEngineView Trigger} oder auf {@link AbstractEngineView View}-Komponente.
     */
    public void onTouchClaimed(AbstractEngineView view);

    /**
     * Unmittelbar nach eines Touch-Events, unter Berücksichtigung ob ans Element anvisiert wurde.
     *
     * @param view Der {@link AbstractEngineView View}.
     */
    public void onTouchDown(AbstractEngineView view);

    /**
     * Wenn eine Bewegung realisiert wurde.
     *
     * @param view Der {@link AbstractEngineView View}.
     */
    public void onTouchDrag(AbstractEngineView view);

    /**
     * Reagiert auf Kommando um ein Kiosk-Element darzustellen.
     *
     * @param view Der {@link AbstractEngineView View}.
     * @param page Das {@link IPage Pages}.
     * @return {@link IEngineClient ReturnType.CONTINUE}, falls ein Kiosk-Element darstellt, oder
     * {@link IEngineClient ReturnType.SKIP}, falls überspringet werden soll.
     */
    public ReturnType onKioskCommand(AbstractEngineView view, IPage page);

    /**
     * Reagiert auf Kommando um eine URL in einem externen Browser zu öffnen.
     */
    public ReturnType onExternalWebBrowser(AbstractEngineView view, IPage page, String url, boolean drm);

    /**
     * Reagiert auf Kommando um eine URL in einem internen Browser zu öffnen.
     */
    public ReturnType onInternalWebBrowser(AbstractEngineView view, IPage page, String url, boolean drm);

    /**
     * Reagiert auf Kommando um den Inhalt darzustellen.
     *
     * @param view    Der {@link AbstractEngineView View}.
     * @param page    Das {@link IPage Pages}.
     * @return {@link IEngineClient ReturnType.CONTINUE}, falls das Element darstellt, oder {@link
     * IEngineClient ReturnType.SKIP}, falls überspringet werden soll.
     */
    public ReturnType onShowContentCommand(AbstractEngineView view, IPage page);

    /**
     * Reagiert auf Kommando um den Inhalt bzw. den Ansicht zu entfernen.
     *
     * @param view Der {@link AbstractEngineView View}.
     * @return {@link IEngineClient ReturnType.CONTINUE}, falls das Element darstellt, oder {@link
     * IEngineClient ReturnType.SKIP}, falls überspringet werden soll.
     */
    public ReturnType onHideContentCommand(AbstractEngineView view);
    
    /**
     * Reacts to a command to share the page with the given subject and message text.
     */
    public ReturnType onSharePage(AbstractEngineView view, IPage page, String subject, String message);

    /**
     * Um ein öffentliches Untermenue anzuzeigten.
     *
     * @param view       Der {@link AbstractEngineView View}.
     * @param page       Das {@link IPage Pages}.
     * @param submenuRef Die zum Untermenue gehörende {@link View}.
     * @return {@link IEngineClient ReturnType.CONTINUE}, falls das Untermenue darstellt wurde,
     * oder {@link IEngineClient
     * ReturnType.SKIP}, falls überspringet werden soll.
     */
    public ReturnType onShowMenuCommand(AbstractEngineView view, IPage page, View submenuRef);

    /**
     * Wird zum Ausblenden des Untermenues verwendet und dient als Begleitung von {@link
     * IEngineClient#onShowMenuCommand(AbstractEngineView,
     * IPage, View)
     * onShowMenuCommand(..)}.
     *
     * @param view        Der {@link AbstractEngineView View}.
     * @param page        Das {@link IPage Pages}.
     * @param submenu_ref Die zum Untermenue gehörende {@link View}.
     * @return {@link IEngineClient ReturnType.CONTINUE}, falls das Untermenue darstellt wurde,
     * oder {@link IEngineClient
     * ReturnType.SKIP}, falls überspringet werden soll.
     */
    public ReturnType onHideMenuCommand(AbstractEngineView view, IPage page, View submenu_ref);

    /**
     * Anzeigen der Galerie mit verschiedener Bildern.
     *
     * @param view   Der {@link AbstractEngineView View}.
     * @param page   Das {@link IPage Pages}.
     * @param images Die Bilder.
     * @return {@link IEngineClient ReturnType.CONTINUE}, falls das Bildergalerie anzeigt wurde,
     * oder {@link IEngineClient
     * ReturnType.SKIP}, falls überspringet werden soll.
     */
    public ReturnType onGalleryCommand(AbstractEngineView view, IPage page, String[] images);

    /**
     * Darstellung des Videos.
     *
     * @param view  Der {@link AbstractEngineView View}.
     * @param page  Das {@link IPage Pages}.
     * @param video Das für die Darstellung des Video benötigte Ereignis.
     * @return {@link IEngineClient ReturnType.CONTINUE}, falls das Bearbeiten des Referenzes
     * korrekt durchgeführt wurde, oder {@link IEngineClient
     * ReturnType.SKIP}, falls diesen Schritt übersprungen werden soll.
     */
    public ReturnType onVideo(AbstractEngineView view, IPage page, String video);

    /**
     * Wechselt zu einem anderen Dokument.
     *
     * @param view    Der {@link AbstractEngineView View}.
     * @param page    Das {@link IPage Pages}.
     * @param documentId Der Identifizierer des Ziel-Dokumentes.
     * @param pageId     Der Identifizierer der Zielseite darin, oder null.
     * @return {@link IEngineClient ReturnType.CONTINUE}, falls das Bearbeiten des Referenzes
     * korrekt durchgeführt wurde, oder {@link IEngineClient
     * ReturnType.SKIP}, falls diesen Schritt übersprungen werden soll.
     */
    public ReturnType onGotoDocument(AbstractEngineView view, IPage page, String documentId, String pageId);

    /**
     * Result of a client callback telling the engine whether to continue with its own handling,
     * skip this step or abort.
     */
    public static enum ReturnType {
        CONTINUE,
        SKIP,
        /**
         * Only returned by default from onPageDataIsMissing in the shown code.
         */
        ABORT;
    }

}
