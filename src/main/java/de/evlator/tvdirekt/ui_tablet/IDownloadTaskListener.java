/*
 * Lets a listener name one magazine to watch and receive its download-task changes.
 */
package de.evlator.tvdirekt.ui_tablet;

import de.evlator.base.kiosk.Magazine;

public interface IDownloadTaskListener {

	public Magazine getMagazineToWatch();
	
	public void onDownloadTaskChanged(Magazine magazine);
	
}
